package ini.dcm.mediaplayer.common.ttml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TTML time expression: clock time (hh:mm:ss, hh:mm:ss.fraction, hh:mm:ss:frames) or offset time
 * (a number with h, m, s, ms, f or t). Frames count at 30 per second and ticks at 1 per second,
 * the TTML defaults.
 */
class TimeExpression {

	private static final Pattern CLOCK = Pattern.compile("^(\\d+):(\\d\\d):(\\d\\d)(?:(\\.\\d+)|:(\\d+))?$");

	private static final Pattern OFFSET = Pattern.compile("^(\\d+(?:\\.\\d+)?)(h|ms|m|s|f|t)$");

	private final long millis;

	private TimeExpression(long millis) {
		this.millis = millis;
	}

	/** Returns null for a null or malformed expression. */
	public static TimeExpression parse(String value) {
		if (value == null) {
			return null;
		}
		value = value.trim();
		Matcher clock = CLOCK.matcher(value);
		if (clock.matches()) {
			double seconds = Long.parseLong(clock.group(1)) * 3600 + Long.parseLong(clock.group(2)) * 60
					+ Long.parseLong(clock.group(3));
			if (clock.group(4) != null) {
				seconds += Double.parseDouble(clock.group(4));
			} else if (clock.group(5) != null) {
				seconds += Long.parseLong(clock.group(5)) / 30.0;
			}
			return new TimeExpression(Math.round(seconds * 1000));
		}
		Matcher offset = OFFSET.matcher(value);
		if (!offset.matches()) {
			return null;
		}
		double count = Double.parseDouble(offset.group(1));
		switch (offset.group(2)) {
			case "h": return new TimeExpression(Math.round(count * 3600000));
			case "m": return new TimeExpression(Math.round(count * 60000));
			case "s": case "t": return new TimeExpression(Math.round(count * 1000));
			case "ms": return new TimeExpression(Math.round(count));
			default: return new TimeExpression(Math.round(count * 1000 / 30));
		}
	}

	public long getMillis() {
		return millis;
	}
}
