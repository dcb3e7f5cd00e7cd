/*
 * Declares the queries made of a representation's segments: how many there are, when each starts
 * and how long it lasts, which one covers a given time, which are available at a wall-clock time,
 * and the byte range for each one.
 */
package dash.source;

import com.google.android.exoplayer2.source.dash.manifest.RangedUri;

public interface SegmentIndex
{
    long getSegmentCount(long periodDurationUs);

    long getSegmentTimeUs(long segmentNum);
    long getSegmentNumAtTime(long timeUs, long periodDurationUs);
    long getSegmentDuration(long segmentNum, long periodDurationUs);

    long getFirstSegmentNum();
    long getLastSegmentNum(long periodDurationUs, long nowUnixTimeUs);
    long getFirstAvailableTime(long periodDurationUs, long nowUnixTimeUs);

    boolean isExplicit();

    RangedUri getSegmentUrl(long segNum, float playback_speed);
    long getAvailableSegmentCount(long periodDurationUs, long nowUnixTimeUs);
}
