/*
 * Answers segment queries straight from a ChunkIndex's parallel arrays, numbering segments 0 to
 * length-1 and shifting times by a fixed offset. Lookups add the offset before searching, start
 * times subtract it, and URLs are byte ranges with a null URL. Indexes outside the arrays are not
 * checked here.
 */
package dash.source;

import com.google.android.exoplayer2.C;

import com.google.android.exoplayer2.extractor.ChunkIndex;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;

public final class TimelineSegmentIndex implements SegmentIndex {

  private final ChunkIndex segmentTable;
  private final long timeOffsetUs;

  public TimelineSegmentIndex(ChunkIndex segmentTable, long timeOffsetUs) {
    this.segmentTable = segmentTable;
    this.timeOffsetUs = timeOffsetUs;
  }

  @Override
  public boolean isExplicit() {
    return true;
  }

  @Override
  public RangedUri getSegmentUrl(long segmentIndex, float playback_speed) {
    return new RangedUri(null, segmentTable.offsets[(int) segmentIndex], segmentTable.sizes[(int) segmentIndex]);
  }

  @Override
  public long getFirstSegmentNum() {
    return 0;
  }

  @Override
  public long getSegmentCount(long periodDurationUs) {
    return segmentTable.length;
  }

  @Override
  public long getSegmentNumAtTime(long timeUs, long periodDurationUs) {
    // For example, with an offset of 1000000, a query for 500000 searches for 1500000.
    return segmentTable.getChunkIndex(timeUs + timeOffsetUs);
  }

  @Override
  public long getSegmentTimeUs(long segmentIndex) {
    // This is the inverse of the shift in getSegmentNumAtTime, so a segment's own start time maps
    // back to it.
    return segmentTable.timesUs[(int) segmentIndex] - timeOffsetUs;
  }

  @Override
  public long getSegmentDuration(long segmentIndex, long periodDurationUs) {
    return segmentTable.durationsUs[(int) segmentIndex];
  }

  @Override
  public long getLastSegmentNum(long periodDurationUs, long nowUnixTimeUs) {
    return segmentTable.length - 1;
  }

  @Override
  public long getAvailableSegmentCount(long periodDurationUs, long nowUnixTimeUs) {
    // Availability is not time-bound: the count is always 0 and the first available time is
    // C.TIME_UNSET.
    return 0;
  }

  @Override
  public long getFirstAvailableTime(long periodDurationUs, long nowUnixTimeUs) {
    return C.TIME_UNSET;
  }
}
