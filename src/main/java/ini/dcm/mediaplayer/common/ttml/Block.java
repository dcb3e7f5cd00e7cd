/*
 * Base for the block elements div and p, holding the block kind plus optional metadata and
 * animation lists. parseBlock picks Div or Paragraph from the current tag name and returns null
 * for a null or any other name, so callers test isBlockName first.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Block extends Element {

	protected BlockType blockType;

	public enum BlockType {
		DIV,
		P
	}

	protected MetadataAttributes metadata;

	protected Vector<Metadata> metadataList;

	protected Vector<Animation> animations;

	protected Block() {
		super();
	}

	public static boolean isBlockName(String elemName) {
		if (elemName.equals("div")
			|| elemName.equals("p")) {
			return true;
		}
		return false;
	}

	public static Block parseBlock(XmlPullParser parser) throws XmlPullParserException, IOException {
		String name = parser.getName();
		if (name == null) {
			return null;
		}
		if (name.equals("div")) {
			return new Div(parser);
		}
		if (name.equals("p")) {
			return new Paragraph(parser);
		}
		return null;
	}
}
