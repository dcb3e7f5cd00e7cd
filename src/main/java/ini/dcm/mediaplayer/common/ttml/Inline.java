/*
 * Base type for the inline content of a TTML paragraph; Text overrides getMarkup to return its
 * characters.
 */
package ini.dcm.mediaplayer.common.ttml;

import org.xmlpull.v1.XmlPullParser;

class Inline extends Element {

	protected MetadataAttributes metadata;

	protected Inline() {
		super();
	}

	protected Inline(XmlPullParser parser) {
		super();
	}

	public String getMarkup() {
		return "";
	}
}
