package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Metadata extends XML {

	protected MetaDataType metadataType;

	protected Metadata() {
		super();
	}

	public static boolean isMetadataName(String elemName) {
		return elemName.equals("metadata") || elemName.equals("agent");
	}

	/**
	 * An agent becomes an Agent; any other metadata element keeps its attributes and is consumed
	 * up to its end tag.
	 */
	public static Metadata parseMetadata(XmlPullParser parser) throws XmlPullParserException, IOException {
		if ("agent".equals(parser.getName())) {
			return Agent.parseAgent(parser);
		}
		Metadata metadata = new Metadata();
		metadata.metadataType = MetaDataType.METADATA;
		metadata.readAttributes(parser);
		TtmlXmlUtil.skipToEndTag(parser);
		return metadata;
	}
}
