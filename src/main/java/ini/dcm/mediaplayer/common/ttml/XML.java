/*
 * Base for the node classes, reading the xml-namespace lang and space attributes from the parser's
 * current start tag.
 */
package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

class XML {

	enum Space {
		DEFAULT,
		PRESERVE
	}

	protected Language language;

	protected Space space;

	/**
	 * Returns null when no xml:lang attribute was read.
	 */
	public String getLanguage() {
		if (language == null) {
			return null;
		}
		return language.getValue();
	}

	public class Language {
		public String value;

		public Language(String str) {
			value = str;
		}

		public String getValue() {
			// An empty language string is reported as null, so callers see no language in either
			// case.
			if (value != null && value.length() <= 0) {
				return null;
			}
			return value;
		}
	}

	public void readAttributes(XmlPullParser parser) {
		String attributeValue = TtmlXmlUtil.findAttributeValue(parser, "lang", "http://www.w3.org/XML/1998/namespace");
		if (attributeValue != null) {
			language = new Language(attributeValue);
		}
		TtmlXmlUtil.findAttributeValue(parser, "id", "http://www.w3.org/XML/1998/namespace");
		attributeValue = TtmlXmlUtil.findAttributeValue(parser, "space", "http://www.w3.org/XML/1998/namespace");
		// Values other than default or preserve leave space unchanged.
		if (attributeValue != null) {
			if (attributeValue.equals("default")) {
				space = Space.DEFAULT;
			} else if (attributeValue.equals("preserve")) {
				space = Space.PRESERVE;
			}
		}
	}
}
