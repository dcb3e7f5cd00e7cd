/*
 * Recognizes animation elements by tag name and parses them: set is the only name accepted, and
 * parsing always builds a SetAnimation from the parser.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Animation extends Element {

	protected Animation() {
		super();
	}

	public static boolean isAnimationName(String elemName) {
		if (elemName.equals("set")) {
			return true;
		}
		return false;
	}

	public static Animation parseAnimation(XmlPullParser parser) throws XmlPullParserException, IOException {
		return new SetAnimation(parser);
	}
}
