/*
 * Shared base for timed content elements, holding styling, style, region, timing and
 * time-container values read from the parser's current start tag. Timing expressions are turned
 * into milliseconds on request, and an absent expression counts as zero.
 */
package ini.dcm.mediaplayer.common.ttml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Element extends XML {

	public static int defaultLimit = 7000;

	protected TtmlStylingElement styling;

	protected Style style;

	protected String region;

	protected TimeExpression begin;

	protected TimeExpression duration;

	protected TimeExpression end;

	protected Body.TimeContainer timeContainer;

	/**
	 * A nonzero end is returned as is. Otherwise begin plus duration is returned only when both
	 * are nonzero. For example, begin 1000 and dur 2000 with no end gives 3000, while begin 0 and
	 * dur 2000 gives 0.
	 */
	public long getActiveDuration() {
		long begin = getBeginMillis();
		long duration = getDurationMillis();
		long end = getEndMillis();
		if (end != 0) {
			return end;
		}
		if (begin == 0 || duration == 0) {
			return 0;
		}
		return begin + duration;
	}

	/**
	 * Must be called while the parser sits on the start tag. Attribute names are matched without
	 * namespace, and a timeContainer value other than par or seq leaves the field unchanged.
	 */
	public void readElementAttributes(XmlPullParser parser) throws XmlPullParserException, IOException {
		readAttributes(parser);
		styling = (TtmlStylingElement) TtmlXmlUtil.createElement(parser, "http://www.w3.org/ns/ttml#styling");
		int count = parser.getAttributeCount();
		int i = 0;
		while (i < count) {
			String str = parser.getAttributeName(i);
			if (str != null) {
				if (str.equals("begin")) {
					begin = TimeExpression.parse(parser.getAttributeValue(i));
				} else if (str.equals("dur")) {
					duration = TimeExpression.parse(parser.getAttributeValue(i));
				} else if (str.equals("end")) {
					end = TimeExpression.parse(parser.getAttributeValue(i));
				} else if (str.equals("region")) {
					region = parser.getAttributeValue(i);
				} else if (str.equals("style")) {
					style = Style.parseStyle(parser);
				} else if (str.equals("timeContainer")) {
					str = parser.getAttributeValue(i);
					if (str != null) {
						if (str.equals("par")) {
							timeContainer = Body.TimeContainer.PAR;
						} else if (str.equals("seq")) {
							timeContainer = Body.TimeContainer.SEQ;
						}
					}
				}
			}
			i++;
		}
	}

	public long getBeginMillis() {
		if (begin == null) {
			return (long) 0;
		}
		return begin.getMillis();
	}

	public long getDurationMillis() {
		if (duration == null) {
			return (long) 0;
		}
		return duration.getMillis();
	}

	public long getEndMillis() {
		if (end == null) {
			return (long) 0;
		}
		return end.getMillis();
	}
}
