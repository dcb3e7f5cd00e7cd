/*
 * Parses the head element by reading its inherited xml attributes and then scanning child events.
 * Metadata children and feature children are collected into lists created on first use. Other tags
 * are passed over without descending, and scanning ends at the end tag matching the head's own
 * name or at the end of the document.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Head extends XML {

	protected Vector<Metadata> metadataList;

	protected Vector<Feature> features;

	private Head() {
		super();
	}

	public static Head parseHead(XmlPullParser parser) throws XmlPullParserException, IOException {
		Head head = new Head();
		head.readHead(parser);
		return head;
	}

	public void readHead(XmlPullParser parser) throws XmlPullParserException, IOException {
		final String parserName = parser.getName();
		readAttributes(parser);
		while (true) {
			String name;
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				name = parser.getName();
				if (name != null) {
					Metadata metadata;
					if (Metadata.isMetadataName(name)) {
						if (metadataList == null) {
							metadataList = new Vector<>();
						}
						metadata = Metadata.parseMetadata(parser);
						metadataList.add(metadata);
						continue;
					} else if (name.equals("feature")) {
						if (features == null) {
							features = new Vector<>();
						}
						// parseFeature moves the parser one event past the feature's start tag,
						// and the scan carries on from there.
						Feature feature = Feature.parseFeature(parser);
						if (!(feature == null || features == null)) {
							features.add(feature);
							continue;
						}
					} else {
						continue;
					}
				} else {
					continue;
				}
			}
			if (event == XmlPullParser.END_TAG && (name = parser.getName()) != null && name.equals(parserName)) {
				return;
			}
			if (event == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
	}
}
