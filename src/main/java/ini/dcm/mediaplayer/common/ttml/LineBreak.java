/*
 * Represents a br inline. After the superclass constructor runs, it reads the element and
 * metadata-namespace attributes. It then collects metadata and animation children, ignoring other
 * tags, until its own end tag or the end of the document. Its markup is always a fixed br tag.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class LineBreak extends Inline {

	protected Vector<Metadata> metadataList;

	protected Vector<Animation> animations;

	protected LineBreak(XmlPullParser parser) throws XmlPullParserException, IOException {
		super(parser);
		Animation animation;
		Metadata metadata;
		String str;
		// The start tag name is captured before any advance so the loop can recognize the matching
		// end tag.
		final String parserName = parser.getName();
		readElementAttributes(parser);
		this.metadata = (MetadataAttributes) TtmlXmlUtil.createElement(parser, "http://www.w3.org/ns/ttml#metadata");
		while (true) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name != null) {
					if (Metadata.isMetadataName(name)) {
						if (metadataList == null) {
							metadataList = new Vector<>();
						}
						metadata = Metadata.parseMetadata(parser);
						// Null results from the parsers are dropped rather than stored.
						if (metadataList != null && metadata != null) {
							metadataList.add(metadata);
						}
					} else if (Animation.isAnimationName(name)) {
						if (animations == null) {
							animations = new Vector<>();
						}
						animation = Animation.parseAnimation(parser);
						if (animations != null && animation != null) {
							animations.add(animation);
						}
					}
				}
			}
			else if (event == XmlPullParser.END_TAG && (str = parser.getName()) != null && str.equals(parserName)) {
				return;
			}
			if (event == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
	}

	@Override
	public String getMarkup() {
		return "<br>";
	}
}
