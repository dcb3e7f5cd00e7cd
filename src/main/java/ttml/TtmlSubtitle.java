/*
 * Exposes a parsed TTML tree as a subtitle: event times are gathered once at construction, and the
 * tree builds cues on demand.
 */
package ttml;

import com.google.android.exoplayer2.util.Util;

import java.util.List;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.Subtitle;

/**
 * A representation of a subtitle in TTML format.
 */
public class TtmlSubtitle implements Subtitle {
  private final long[] eventTimesUs;
  private final TtmlNode root;

  public TtmlSubtitle(final TtmlNode ttml) {
    root = ttml;
    eventTimesUs = ttml.getEventTimes();
  }

  @Override
  public int getEventTimeCount() {
    return eventTimesUs.length;
  }

  @Override
  public int getNextEventTimeIndex(final long timeUs) {
    // Finds the first event strictly after timeUs. For times 0, 2,000,000 and 5,000,000, timeUs
    // 2,000,000 gives 2; past the last time it gives -1.
    int index = Util.binarySearchCeil(eventTimesUs, timeUs, false, false);
    return (index < eventTimesUs.length ? index : -1);
  }

  @Override
  public long getEventTime(int index) {
    return eventTimesUs[index];
  }

  @Override
  public List<Cue> getCues(final long timeUs) {
    return root.getCues(timeUs);
  }
}
