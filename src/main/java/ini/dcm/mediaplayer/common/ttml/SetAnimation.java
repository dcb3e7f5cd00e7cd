package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class SetAnimation extends Animation {

	/** Keeps the set element's timing and styling attributes and consumes it to its end tag. */
	public SetAnimation(XmlPullParser parser) throws XmlPullParserException, IOException {
		super();
		readElementAttributes(parser);
		TtmlXmlUtil.skipToEndTag(parser);
	}
}
