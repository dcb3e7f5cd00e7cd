/*
 * Builds an agent metadata record from a pull parser positioned on the agent's start tag. It reads
 * the inherited xml attributes and the type attribute, then walks the child events. Each name
 * child becomes a Name, appended in document order to a list created on first use. A child whose
 * tag ends in actor becomes the Actor. Every other event is passed over until the end tag matching
 * the agent's own name, or the end of the document.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Agent extends Metadata {

	protected String type;

	protected Vector<Metadata> names;

	protected Metadata actor;

	public class Name extends Metadata {

		public String type;

		public Text text;

		/**
		 * Reads the attributes and then advances exactly one event. The text is kept only when
		 * that event is text, so a name whose first child is markup gets no text.
		 */
		public Name(XmlPullParser parser) throws XmlPullParserException, IOException {
			this.metadataType = MetaDataType.NAME;
			readAttributes(parser);
			type = TtmlXmlUtil.findAttributeValue(parser, "type", null);
			if (parser.next() == XmlPullParser.TEXT) {
				text = new Text(parser.getText());
			}
		}
	}

	public class Actor extends Metadata {

		public String agent;

		public Actor(XmlPullParser parser) throws XmlPullParserException, IOException {
			this.metadataType = MetaDataType.ACTOR;
			readAttributes(parser);
			agent = TtmlXmlUtil.findAttributeValue(parser, "agent", null);
		}
	}

	public Agent() {
		super();
	}

	public static Agent parseAgent(XmlPullParser parser) throws XmlPullParserException, IOException {
		Agent agent = new Agent();
		agent.readAgent(parser);
		return agent;
	}

	private void readAgent(XmlPullParser parser) throws XmlPullParserException, IOException {
		final String upperName = parser.getName();
		metadataType = MetaDataType.AGENT;
		readAttributes(parser);
		type = TtmlXmlUtil.findAttributeValue(parser, "type", null);
		while (true) {
			String name;
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				name = parser.getName();
				if (name == null) {
					continue;
				}
				if (name.equals("name")) {
					if (names == null) {
						names = new Vector<>();
					}
					Name nameNode = new Name(parser);
					if (names != null) {
						names.add(nameNode);
						continue;
					} else {
						continue;
					}
				} else if (name.endsWith("actor")) {
					actor = new Actor(parser);
					continue;
				} else {
					continue;
				}
			}
			if (event == XmlPullParser.END_TAG && (name = parser.getName()) != null && name.equals(upperName)) {
				return;
			}
			if (event == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}
	}
}
