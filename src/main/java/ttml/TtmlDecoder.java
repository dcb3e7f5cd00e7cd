/*
 * Parses TTML XML into a tree of TtmlNode and TtmlTextNode objects and wraps it in a TtmlSubtitle,
 * keeping the markup and resolving begin, end and dur to microsecond times. decode walks the
 * top-level events. The tt element supplies the root and the frame, subframe and tick rates. Each
 * head or body element goes to parseNode, which recurses through its subtree. parseNodeAttributes
 * copies attributes onto each node and converts times with parseTimeExpression using the rates
 * from tt, so tt must be handled before its children.
 */
package ttml;

import com.google.android.exoplayer2.text.SubtitleDecoderException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.exoplayer2.text.SimpleSubtitleDecoder;
import com.google.android.exoplayer2.text.Subtitle;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A {@link SimpleSubtitleDecoder} for TTML that parses the timing and passes on the visible markup
 * as cue text.
 */
public class TtmlDecoder extends SimpleSubtitleDecoder {
  /**
   * Used when tt declares no rates: 30 frames per second, one subframe per frame and one tick per
   * second.
   */
  private static final FrameAndTickRate DEFAULT_PARAMETERS = new FrameAndTickRate(30.f, 1, 1);

  /**
   * Clock time hh:mm:ss, with at least two hour digits, optionally followed by either a decimal
   * fraction of a second or :ff frames with optional .subframes.
   */
  private static final Pattern CLOCK_TIME_PATTERN = Pattern.compile(""
      + "^([0-9][0-9]+):([0-9][0-9]):([0-9][0-9])"
      + "(?:(\\.[0-9]+)|:([0-9][0-9])(?:\\.([0-9]+))?)?$");
  /**
   * Offset time: a number with an optional fraction, followed by a unit of hours, minutes,
   * seconds, milliseconds, frames or ticks.
   */
  private static final Pattern OFFSET_TIME_PATTERN = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)(h|m|s|ms|f|t)$");

  private final XmlPullParserFactory xmlParserFactory;

  public TtmlDecoder() {
    super("TtmlTimeOnlyDecoder");
    try {
      xmlParserFactory = XmlPullParserFactory.newInstance();
      xmlParserFactory.setNamespaceAware(true);
    } catch (final XmlPullParserException e) {
      throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
    }
  }

  private static int parseInt(final String str) throws SubtitleDecoderException {
    try {
      return Integer.parseInt(str);
    } catch (final NumberFormatException e) {
      throw new SubtitleDecoderException("number format error: " + str, e);
    }

  }

  private static long parseTimeExpression(final String timeExpression, final FrameAndTickRate fps) throws SubtitleDecoderException {
    Matcher matcher = CLOCK_TIME_PATTERN.matcher(timeExpression);
    if (matcher.matches()) {
      // Whole seconds come from the clock fields, so 01:02:03 gives 3723.
      double timeSeconds = Long.parseLong(matcher.group(1)) * 3600 // hours
          + Long.parseLong(matcher.group(2)) * 60 // minutes
          + Long.parseLong(matcher.group(3)); // seconds

      // fraction of second, like ".123"
      String t = matcher.group(4);
      timeSeconds += (t != null) ? Double.parseDouble(t) : 0.f;

      // frames, if present use frameRate else assume 30fps
      t = matcher.group(5);
      // Frames are divided by the frame rate, so at 30 fps, 01:02:03:15 adds 0.5 s.
      timeSeconds += (t != null) ? Long.parseLong(t) / fps.frameRate : 0.f;

      // subframes, if present
      t = matcher.group(6);
      // Subframes are fractions of a frame: with frameRate 30 and subFrameRate 2, a subframe value
      // of 1 adds 1/60 s.
      timeSeconds += (t != null) ? ((double) Long.parseLong(t)) / fps.subFrameRate / fps.frameRate : 0.f;

      // Truncates to whole microseconds, so 3723.5 s becomes 3,723,500,000.
      return (long) (1000000L * timeSeconds);
    }

    matcher = OFFSET_TIME_PATTERN.matcher(timeExpression);
    if (matcher.matches()) {
      double value = Double.parseDouble(matcher.group(1));
      // Seconds fall to the default branch unchanged. For example, 1.5m becomes 90 s, and 45f at
      // 30 fps becomes 1.5 s.
      switch (matcher.group(2)) {
        case "f":
          value /= fps.frameRate;
          break;
        case "t":
          value /= fps.tickRate;
          break;
        case "ms":
          value /= 1000;
          break;
        case "m":
          value *= 60;
          break;
        case "h":
          value *= 3600;
          break;
        default:
      }
      return (long) (1000000L * value);
    }

    // Reached when neither pattern matches, for example on an empty string or an unknown unit.
    throw new SubtitleDecoderException("Malformed time expression: " + timeExpression);
  }

  /**
   * Must be called with the parser on this element's START_TAG. It returns with the parser on the
   * matching END_TAG and leaves the caller to move past it.
   */
  private TtmlNode parseNode(final XmlPullParser parser, final TtmlNode parent, final FrameAndTickRate rates) throws IOException,
      XmlPullParserException, SubtitleDecoderException {
    final String tagName = parser.getName();
    final String prefix = parser.getPrefix();
    final TtmlNode node = new TtmlNode(tagName, prefix);

    parseNodeAttributes(parser, node, parent, rates);

    // Attributes belong to the START_TAG event, so they must be read before this step.
    parser.next();

    // parse children nodes
    int eventType = parser.getEventType();
    while (true) {
      if (eventType == XmlPullParser.START_TAG) {
        // The recursive call consumes the whole child element, so the next() below moves past the
        // child's END_TAG.
        node.addChild(parseNode(parser, node, rates));
      } else if (eventType == XmlPullParser.TEXT) {
        node.addChild(new TtmlTextNode(parser.getText()));
      } else if (eventType == XmlPullParser.END_TAG) {
        // Because children consume their own end tags, an END_TAG seen here is this element's own
        // end.
        break;
      }

      eventType = parser.next();
    }

    return node;
  }

  private FrameAndTickRate parseFrameAndTickRate(final XmlPullParser xmlParser) throws SubtitleDecoderException {
    int frameRate = 30;
    // Each rate is looked up in the TTML parameter namespace on the tt start tag; an absent one
    // keeps its default.
    String frameRateString = xmlParser.getAttributeValue("http://www.w3.org/ns/ttml#parameter", "frameRate");
    if (frameRateString != null) {
      frameRate = parseInt(frameRateString);
    }

    float frameRateMultiplier = 1.0f;
    String frameRateMultiplierString = xmlParser.getAttributeValue("http://www.w3.org/ns/ttml#parameter", "frameRateMultiplier");
    if (frameRateMultiplierString != null) {
      // Expects a numerator and a denominator separated by one space. For example, "1000 1001"
      // turns 30 into about 29.97 frames per second.
      String[] parts = frameRateMultiplierString.split(" ");
      if (parts.length != 2) {
        throw new SubtitleDecoderException("frameRateMultiplier doesn't have 2 parts");
      }
      float numerator = (float) parseInt(parts[0]);
      float denominator = (float) parseInt(parts[1]);
      frameRateMultiplier = numerator / denominator;
    }

    int subFrameRate = DEFAULT_PARAMETERS.subFrameRate;
    String subFrameRateString = xmlParser.getAttributeValue("http://www.w3.org/ns/ttml#parameter", "subFrameRate");
    if (subFrameRateString != null) {
      subFrameRate = parseInt(subFrameRateString);
    }

    int tickRate = DEFAULT_PARAMETERS.tickRate;
    String tickRateString = xmlParser.getAttributeValue("http://www.w3.org/ns/ttml#parameter", "tickRate");
    if (tickRateString != null) {
      tickRate = parseInt(tickRateString);
    }

    return new FrameAndTickRate(frameRate * frameRateMultiplier, subFrameRate, tickRate);
  }

  private static void parseNodeAttributes(final XmlPullParser parser, final TtmlNode node, final TtmlNode parent, final FrameAndTickRate rates)
      throws SubtitleDecoderException, XmlPullParserException {
    // Namespace declarations made on this element are the ones counted between the parent's depth
    // and this depth. Storing them as attributes lets serialization reproduce them.
    int pcount = parser.getNamespaceCount(parser.getDepth() - 1);
    int ccount = parser.getNamespaceCount(parser.getDepth());
    for (int i = pcount; i < ccount; ++i) {
      final String prefix = parser.getNamespacePrefix(i);
      final String uri = parser.getNamespaceUri(i);
      if (prefix == null) {
        // A default namespace is stored as plain xmlns; a prefixed one is stored under prefix
        // xmlns, giving xmlns:prefix.
        node.addAttribute("xmlns", null, uri);
      } else {
        node.addAttribute(prefix, "xmlns", uri);
      }
    }
    final int attrCount = parser.getAttributeCount();
    long start = TtmlNode.TIME_UNSET;
    long dur = TtmlNode.TIME_UNSET;
    long end = TtmlNode.TIME_UNSET;
    for (int i = 0; i < attrCount; ++i) {
      final String name = parser.getAttributeName(i);
      final String prefix = parser.getAttributePrefix(i);
      final String value = parser.getAttributeValue(i);

      // Every attribute, timing ones included, is kept as written for the serialized markup.
      node.addAttribute(name, prefix, value);

      switch (name) {
      case "begin":
        start = parseTimeExpression(value, rates);
        break;
      case "end":
        end = parseTimeExpression(value, rates);
        break;
      case "dur":
        dur = parseTimeExpression(value, rates);
        break;
      default:
        // ignore
        break;
      }
    }

    // adjust relative time offset
    if (parent != null && parent.startTimeUs != TtmlNode.TIME_UNSET) {
      // begin and end are offsets from the parent's start when the parent has one. dur is a
      // length, so it is not shifted.
      if (start != TtmlNode.TIME_UNSET) {
        start += parent.startTimeUs;
      }
      if (end != TtmlNode.TIME_UNSET) {
        end += parent.startTimeUs;
      }
    }

    // Without an end, begin plus dur is used, else the parent's end. For example, parent start 10
    // s, begin 2 s and dur 3 s give 12 s to 15 s. A node without begin keeps an unset start.
    if (end == TtmlNode.TIME_UNSET) {
      if (dur != TtmlNode.TIME_UNSET && start != TtmlNode.TIME_UNSET) {
        end = start + dur;
      } else if (parent != null && parent.endTimeUs != TtmlNode.TIME_UNSET) {
        end = parent.endTimeUs;
      }
    }

    node.setTimes(start, end);
  }

  @Override
  protected Subtitle decode(final byte[] data, final int len, final boolean reset) throws SubtitleDecoderException {
    TtmlNode root = null;
    FrameAndTickRate frameAndTickRate = DEFAULT_PARAMETERS;

    try {
      final XmlPullParser xmlParser = xmlParserFactory.newPullParser();
      xmlParser.setInput(new ByteArrayInputStream(data, 0, len), null);

      int eventType = xmlParser.getEventType();
      // Only tt, head and body start tags are acted on. Text inside any other top-level element is
      // still visited and added to the root.
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          final String tagName = xmlParser.getName();

          if ("tt".equals(tagName)) {
            TtmlNode ttml = new TtmlNode(tagName, xmlParser.getPrefix());
            root = ttml;
            // Rates are read first because tt's own begin or end may be given in frames or ticks.
            frameAndTickRate = parseFrameAndTickRate(xmlParser);

            parseNodeAttributes(xmlParser, ttml, null, frameAndTickRate);

          } else if ("head".equals(tagName) || "body".equals(tagName)) {
            if (root == null) {
              throw new SubtitleDecoderException("no root TT");
            }
            // head and body are parsed with no parent, so their times are not offset from tt's
            // begin.
            root.addChild(parseNode(xmlParser, null, frameAndTickRate));
          }

        } else if (eventType == XmlPullParser.TEXT) {
          if (root != null) {
            // Text directly under tt, such as whitespace between head and body, is kept in order.
            root.addChild(new TtmlTextNode(xmlParser.getText()));
          }
        }

        eventType = xmlParser.next();
      }

      // Input without a tt element fails here rather than producing an empty subtitle.
      if (root == null) {
        throw new SubtitleDecoderException("no root TT");
      }

    } catch (final XmlPullParserException xppe) {
      throw new SubtitleDecoderException("Unable to decode source", xppe);
    } catch (final IOException e) {
      // I/O errors are reported as an unexpected state rather than as a decoding failure.
      throw new IllegalStateException("Unexpected error when reading input.", e);
    }

    return new TtmlSubtitle(root);
  }

  private static final class FrameAndTickRate {
    final float frameRate;
    final int subFrameRate;
    final int tickRate;

    FrameAndTickRate(final float frameRate, final int subFrameRate, final int tickRate) {
      this.frameRate = frameRate;
      this.subFrameRate = subFrameRate;
      this.tickRate = tickRate;
    }
  }
}
