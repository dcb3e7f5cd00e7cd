/*
 * Parses the body element. It reads the element and metadata-namespace attributes, then sorts
 * child start tags into metadata, animation and div lists, each created on first use. Every other
 * tag is stepped over without descending into it. Reading stops at the end tag whose name matches
 * the body's own start tag, or at the end of the document, leaving the parser on that event.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Body extends Element {

	protected MetadataAttributes metadata;

	protected Vector<Metadata> metadataList;

	protected Vector<Animation> animations;

	protected Vector<Div> divs;

	enum TimeContainer {
		PAR,
		SEQ
	}

	private Body() {
		super();
	}

	public static Body parseBody(XmlPullParser parser) throws XmlPullParserException, IOException {
		Body body = new Body();
		body.readContent(parser);
		return body;
	}

	private void readContent(XmlPullParser parser) throws XmlPullParserException, IOException {
		int event;
		String name;
		String upperName;
		final String parserName = parser.getName();
		readElementAttributes(parser);
		metadata = (MetadataAttributes) TtmlXmlUtil.createElement(parser, "http://www.w3.org/ns/ttml#metadata");

		boolean isLooping = true;
		while (isLooping) {
			event = parser.next();
			switch (event) {
				case XmlPullParser.START_TAG: {
					name = parser.getName();
					if (name == null) {
						break;
					}
					if (Metadata.isMetadataName(name)) {
						if (metadataList == null) {
							metadataList = new Vector<>();
						}
						// This local holds the parsed child and hides the metadata attributes
						// field only inside this block.
						Metadata metadata = Metadata.parseMetadata(parser);
						metadataList.add(metadata);
						break;
					}
					Animation animation;
					if (Animation.isAnimationName(name)) {
						if (animations == null) {
							animations = new Vector<>();
						}
						animation = Animation.parseAnimation(parser);
						animations.add(animation);
						break;
					}
					if (name.equals("div")) {
						if (divs == null) {
							divs = new Vector<>();
						}
						// The cast holds because parseBlock returns a Div whenever the current
						// name is div.
						Div div = (Div) Block.parseBlock(parser);
						divs.add(div);
						break;
					}
					break;
				}
				case XmlPullParser.END_TAG:
					upperName = parser.getName();
					if (upperName != null && upperName.equals(parserName)) {
						isLooping = false;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					isLooping = false;
					break;
			}
		}
	}
}
