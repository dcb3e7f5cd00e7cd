/*
 * Collects the sidx references and ssix subsegments supplied by Mp4SegmentParser and answers
 * SegmentIndex queries from them. A segment number is an index into the reference list, and
 * getSegmentUrl builds its byte range from the subsegment at the same index. An array of reference
 * start times is built lazily under lock for time lookups and is dropped whenever a reference is
 * added. With a URL template, URLs come from the template; otherwise the URL is null and the
 * stored offset is added to the range start.
 */
package dash.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;

import manifest.RangedUri;
import manifest.Representation;
import manifest.SegmentBase;
import manifest.UrlTemplate;

public class SegmentRepresentation extends SegmentBase.MultiSegmentBase implements SegmentIndex {

    private long startTimeUs;
    private String representationId;
    private int qualityIndex;
    private UrlTemplate urlTemplate;
    private boolean hasUrlTemplate;
    /**
     * A cache of each reference's timeUs; null means it must be rebuilt before the next lookup.
     */
    private long[] sampleTimes;

    /**
     * Byte offset added to segment offsets when no URL template is used.
     */
    private long timeOffsetUs;

    private ArrayList<Mp4SegmentParser.SidxReference> sampleRefs;
    private ArrayList<Mp4SegmentParser.Subsegment> fragmentRefs;
    /**
     * Guards sampleTimes between addSample and getSegmentNumAtTime.
     */
    private Object lock;

    public SegmentRepresentation(String representationId, int qualityIndex, long startTimeUs, UrlTemplate urlTemplate) {

        sampleRefs = new ArrayList<>();
        fragmentRefs = new ArrayList<>();
        this.urlTemplate = urlTemplate;
        this.startTimeUs = startTimeUs;
        this.representationId = representationId;
        this.qualityIndex = qualityIndex;
        this.sampleTimes = null;
        this.hasUrlTemplate = urlTemplate != null;
        this.timeOffsetUs = 0;
        lock = new Object();
    }

    /**
     * Out-of-range indexes give 0, as do the other per-index getters below.
     */
    private long getSampleDuration(int idx) {
        if (sampleRefs != null && sampleRefs.size() > idx) {
            return sampleRefs.get(idx).durationTicks;
        }
        return 0;
    }

    private long getRunTimeUs(int idx, float playback_speed) {

        if (fragmentRefs != null && fragmentRefs.size() > idx) {
            // When C.e(playback_speed) holds, the length comes from durationUs; otherwise it comes
            // from sizeBytes.
            if (C.e(playback_speed)) {
                return fragmentRefs.get(idx).durationUs;
            } else {
                return fragmentRefs.get(idx).sizeBytes;
            }
        }
        return 0;
    }

    private int getRunIndex(int idx) {
        if (fragmentRefs != null && fragmentRefs.size() > idx) {
            return fragmentRefs.get(idx).index;
        }
        return 0;
    }

    private long getRunOffset(int idx) {
        if (fragmentRefs != null && fragmentRefs.size() > idx) {
            return fragmentRefs.get(idx).startUs;
        }
        return 0;
    }

    private void buildSampleTimes() {
        sampleTimes = new long[sampleRefs.size()];
        for (int i = 0; i < sampleRefs.size(); i++) {
            sampleTimes[i] = sampleRefs.get(i).timeUs;
        }
    }

    @Override
    public long getSegmentTimeUs(long idx) {
        if (sampleRefs != null && sampleRefs.size() > idx) {
            return sampleRefs.get((int) idx).timeUs;
        }
        return 0;
    }

    @Override
    public long getSegmentNumAtTime(long timeUs, long periodDurationUs) {

        synchronized (lock) {
            if (sampleTimes == null) {
                buildSampleTimes();
            }
            if (sampleRefs == null || sampleTimes == null) return 0;
            // A result of -1 is clamped, so times before the first reference map to segment 0.
            int ret = Util.b(sampleTimes, timeUs, true, true);
            if (ret == -1) ret = 0;
            return ret;
        }
    }

    @Override
    public RangedUri getSegmentUrl(long idx, float playback_speed) {
        // The start time is relative to the representation start, because toTimeUs subtracts
        // startTimeUs.
        long strTime = getSampleTimeUs(idx);
        String url;
        long offset = getRunOffset((int)idx);
        long duration = getRunTimeUs((int)idx, playback_speed);
        int runIndex = getRunIndex((int) idx);
        if (hasUrlTemplate) {
            url = urlTemplate.buildUri(representationId, runIndex, qualityIndex, strTime);
        } else {
            offset += timeOffsetUs;
            url = null;
        }
        // A zero length, including an index with no subsegment, becomes C.LENGTH_UNSET, an
        // unbounded range.
        return new RangedUri(url, offset, duration == 0 ? C.LENGTH_UNSET : duration);
    }

    @Override
    public RangedUri resolveChunk(Representation representation, long chunkIndex) {
        return null;
    }

    /**
     * Only the cache reset is synchronized; the list append itself is not.
     */
    public void addSample(Mp4SegmentParser.SidxReference sample) {
        sampleRefs.add(sample);
        synchronized (lock) {
            sampleTimes = null;
        }
    }

    public void addRun(Mp4SegmentParser.Subsegment run) {
        fragmentRefs.add(run);
    }

    @Override
    public boolean isExplicit() {
        return false;
    }

    @Override
    public long getFirstSegmentNum() {
        return 0;
    }

    @Override
    public long getSegmentCount(long periodDurationUs) {
        // -1 marks an empty index, which getLastSegmentNum and getAvailableSegmentCount treat as
        // unbounded.
        if (sampleRefs != null && sampleRefs.size() > 0) {
            return sampleRefs.size();
        } else {
            return -1L;
        }
    }

    @Override
    public long getSegmentDuration(long idx, long periodDurationUs) {
        return getSampleDuration((int)idx);
    }

    @Override
    public long getLastSegmentNum(long periodDurationUs, long nowUnixTimeUs) {
        // With references, the last number is count minus 1; for example, 5 references give 4.
        long segmentCount = getSegmentCount(periodDurationUs);
        if (segmentCount != -1L) {
            return getFirstSegmentNum() + segmentCount - 1;
        }
        // With no references, the live edge is derived from the inherited presentationTimeOffset
        // and liveEdgeOffsetUs.
        long liveEdgeTimeUs = nowUnixTimeUs - presentationTimeOffset + liveEdgeOffsetUs;
        long liveEdgeSegmentIndex = getSegmentNumAtTime(liveEdgeTimeUs, periodDurationUs);
        return (int) (liveEdgeSegmentIndex - getAvailableSegmentCount(periodDurationUs, nowUnixTimeUs));
    }

    @Override
    public UrlTemplate getUrlTemplate() {
        return null;
    }

    public long getSampleTimeUs(long idx) {
        if (sampleRefs != null && sampleRefs.size() > idx) {
            return sampleRefs.get((int) idx).toTimeUs(startTimeUs);
        }
        return 0;
    }

    @Override
    public long getAvailableSegmentCount(long periodDurationUs, long nowUnixTimeUs) {
        long count = getSegmentCount(periodDurationUs);
        // This applies only when no references exist and the inherited durationUs is set;
        // otherwise the first number, 0, is returned.
        if (count == -1L && durationUs != C.TIME_UNSET) {
            // The index is unbounded but the period has a finite duration. Only consider segments that
            // are available now.
            long nowUs = nowUnixTimeUs - presentationTimeOffset;
            long nowPeriodTimeUs = nowUs - durationUs;
            long firstAvailableSegmentNum =
                    getSegmentNumAtTime(nowPeriodTimeUs, periodDurationUs);
            return Math.max(getFirstSegmentNum(), firstAvailableSegmentNum);
        }
        return getFirstSegmentNum();
    }

    @Override
    public long getFirstAvailableTime(long periodDurationUs, long nowUnixTimeUs) {
        return 0;
    }

    @Override
    public String getCacheKey() {
        return null;
    }

    /**
     * Later sidx boxes overwrite earlier values; getSegmentUrl adds the value only when there is
     * no template.
     */
    public void setTimeOffset(long timeOffset) {
        timeOffsetUs = timeOffset;
    }
}
