package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Paragraph extends Block {

	protected Vector<Inline> inlines;

	/**
	 * Parses a p element up to its end tag: text and br children become inlines in document
	 * order, metadata and set children are kept, and other tags are passed over.
	 */
	public Paragraph(XmlPullParser parser) throws XmlPullParserException, IOException {
		blockType = BlockType.P;
		final String parserName = parser.getName();
		readElementAttributes(parser);
		this.metadata = (MetadataAttributes) TtmlXmlUtil.createElement(parser, "http://www.w3.org/ns/ttml#metadata");
		inlines = new Vector<>();
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.TEXT) {
				inlines.add(new Text(parser.getText()));
			} else if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name == null) {
					continue;
				}
				if (Metadata.isMetadataName(name)) {
					if (metadataList == null) {
						metadataList = new Vector<>();
					}
					metadataList.add(Metadata.parseMetadata(parser));
				} else if (Animation.isAnimationName(name)) {
					if (animations == null) {
						animations = new Vector<>();
					}
					animations.add(Animation.parseAnimation(parser));
				} else if (name.equals("br")) {
					inlines.add(new LineBreak(parser));
				}
			} else if (event == XmlPullParser.END_TAG && parserName != null && parserName.equals(parser.getName())) {
				return;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
	}
}
