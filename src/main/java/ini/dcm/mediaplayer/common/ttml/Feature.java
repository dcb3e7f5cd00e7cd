/*
 * Parses a feature element: its value attribute maps to one of three constants, and text that
 * directly follows the start tag is kept.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Feature extends XML {

	protected FeatureValue value;

	protected Text text;

	enum FeatureValue {
		OPTIONAL,
		REQUIRED,
		USE
	}

	private Feature() {
		super();
	}

	public static Feature parseFeature(XmlPullParser parser) throws XmlPullParserException, IOException {
		Feature feature = new Feature();
		feature.readFeature(parser);
		return feature;
	}

	/**
	 * Any value other than optional, required or use leaves value null. The parser is advanced one
	 * event, so text is captured only when it immediately follows the start tag.
	 */
	public void readFeature(XmlPullParser parser) throws XmlPullParserException, IOException {
		String attributeVal = TtmlXmlUtil.findAttributeValue(parser, "value", null);
		if (attributeVal != null) {
			if (attributeVal.equals("optional")) {
				value = FeatureValue.OPTIONAL;
			} else if (attributeVal.equals("required")) {
				value = FeatureValue.REQUIRED;
			} else if (attributeVal.equals("use")) {
				value = FeatureValue.USE;
			}
		}
		readAttributes(parser);
		if (parser.next() == XmlPullParser.TEXT) {
			text = new Text(parser.getText());
		}
	}
}
