/*
 * Decodes TTML documents with TtmlDecoder and checks the resulting Subtitle: event times in
 * microseconds, which cues show at given times, and that malformed documents are rejected.
 */
package ttml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.exoplayer2.text.Subtitle;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TtmlDecoderTest {

  private static Subtitle decode(String xml) throws SubtitleDecoderException {
    byte[] data = xml.getBytes(StandardCharsets.UTF_8);
    // reset is false, so the whole byte array is decoded as one document.
    return new TtmlDecoder().decode(data, data.length, false);
  }

  @Test
  public void cuesFollowTheTimesOfEachParagraph() throws Exception {
    // At frame rate 25, the end 00:00:02:25 is 2 s plus 25 frames, which is 3 s. The second
    // paragraph ends at 4 s + 500 ms = 4.5 s.
    Subtitle subtitle = decode("<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\""
        + " ttp:frameRate=\"25\"><body><div>"
        + "<p begin=\"00:00:01.000\" end=\"00:00:02:25\">Hello</p><p begin=\"4s\" dur=\"500ms\">Bye</p>"
        + "</div></body></tt>");

    // Event times are the sorted begins and ends: 1 s, 3 s, 4 s and 4.5 s, in microseconds.
    assertArrayEquals(new long[] {1_000_000, 3_000_000, 4_000_000, 4_500_000}, eventTimes(subtitle));
    // At 2 s only the first paragraph is active.
    String shown = subtitle.getCues(2_000_000).get(0).text.toString();
    assertTrue(shown, shown.contains("Hello"));
    assertFalse(shown, shown.contains("Bye"));
    assertTrue(subtitle.getCues(4_200_000).get(0).text.toString().contains("Bye"));
    // No event follows 5 s, which is after the last end at 4.5 s, so the index is -1.
    assertEquals(-1, subtitle.getNextEventTimeIndex(5_000_000));
  }

  @Test
  public void documentsWithoutRootOrWithBadTimesAreRejected() {
    // The first document lacks the tt root, and the second has a begin time that cannot be parsed.
    for (String xml : new String[] {"<body><p>x</p></body>", "<tt><body><p begin=\"soon\">x</p></body></tt>"}) {
      try {
        decode(xml);
        fail(xml);
      } catch (SubtitleDecoderException expected) {
        // rejected
      }
    }
  }

  /**
   * Collects event times in index order so they can be compared as one array.
   */
  private static long[] eventTimes(Subtitle subtitle) {
    long[] times = new long[subtitle.getEventTimeCount()];
    for (int i = 0; i < times.length; i++) {
      times[i] = subtitle.getEventTime(i);
    }
    return times;
  }
}
