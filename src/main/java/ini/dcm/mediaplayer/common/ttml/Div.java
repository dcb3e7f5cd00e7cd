/*
 * A div block built straight from the parser. It records its own tag name and reads the element
 * and metadata-namespace attributes. It then gathers metadata, animation and nested div or p
 * children into lists created on first use. Unrecognized tags are skipped without descending, and
 * the constructor returns at the matching end tag or at the end of the document.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Div extends Block {

	protected Vector<Block> blocks;

	public Div(XmlPullParser parser) throws XmlPullParserException, IOException {
		Block block;
		String str;
		Animation animation;
		Metadata metadata;
		blockType = BlockType.DIV;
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
						metadataList.add(metadata);
					} else if (Animation.isAnimationName(name)) {
						if (animations == null) {
							animations = new Vector<>();
						}
						animation = Animation.parseAnimation(parser);
						animations.add(animation);
					} else if (Block.isBlockName(name)) {
						if (blocks == null) {
							blocks = new Vector<>();
						}
						// Nesting is recursive: a child div runs this same constructor and
						// consumes its whole subtree before this loop resumes.
						block = Block.parseBlock(parser);
						blocks.add(block);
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
}
