package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

class Style {

	/** The style ids an element refers to, from its style attribute. */
	protected String[] ids;

	public static Style parseStyle(XmlPullParser parser) {
		String value = TtmlXmlUtil.findAttributeValue(parser, "style", null);
		if (value == null) {
			return null;
		}
		Style style = new Style();
		style.ids = value.trim().split("\\s+");
		return style;
	}
}
