/*
 * Estimates network bitrate from data-source transfer callbacks. onTransferStart,
 * onBytesTransferred and onTransferEnd accumulate bytes over wall-clock time; overlapping
 * transfers are treated as one sample that closes at each transfer end. Each closed sample goes
 * into a SlidingPercentile, weighted by the square root of its byte count. Once enough time or
 * data has been seen, the 0.5 percentile becomes the estimate, which getBitrateEstimate divides by
 * the playback speed. Shared state is guarded by the object's monitor through synchronized
 * methods.
 */
package ini.dcm.mediaplayer.ibis;

import android.os.Handler;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Clock;

import java.util.ArrayList;
import java.util.List;

public final class SlidingBandwidthMeter implements BandwidthMeter, TransferListener {

    /**
     * Only the initial estimate can be changed; the handler, listener, window weight and clock
     * stay null, null, 2000 and Clock.DEFAULT.
     */
    public static final class Builder {
        private Handler handler;
        private BandwidthMeter.EventListener listener;
        private long initialBitrateEstimate;
        private int slidingWindowMaxWeight;
        private Clock clock;

        public Builder() {
            this.initialBitrateEstimate = 800000L;
            this.slidingWindowMaxWeight = 2000;
            this.clock = Clock.DEFAULT;
        }

        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        public SlidingBandwidthMeter build() {
            return new SlidingBandwidthMeter(handler, listener,
                    initialBitrateEstimate, slidingWindowMaxWeight, clock);
        }
    }

    public static final class Sample {
        public Sample(long bytes, long durationMs) {
            this.bytes = bytes;
            this.durationMs = durationMs;
        }

        public long bytes;
        public long durationMs;
    }

    /**
     * ミリ秒単位の経過時間がこの数値を超えた場合に帯域の計算を行う。
     */
    private static final long ELAPSED_TIME_THRESHOLD = 2000L;

    /**
     * バイト単位のダウンロードバイト数がこの数値を超えた場合に帯域の計算を行う。
     */
    private static final long BYTES_THRESHOLD = 1024 * 512L;

    private final Handler eventHandler;
    private final BandwidthMeter.EventListener listener;
    private final Clock clock;
    /**
     * Snapshot of the percentile's values, taken at the last estimate update and returned by
     * getSamples.
     */
    private List<Sample> samples;

    private SlidingPercentile<Sample> slidingPercentile;
    private long bitrateEstimate;
    /**
     * Number of transfers between start and end; the sample clock runs from the first start of an
     * overlap to the next end.
     */
    private int activeRequests;
    private long sampleStartTimeMs;
    private long sampleBytesRead;
    private long totalBytes;
    /**
     * elapsedMs and totalBytes only grow, so once either passes its threshold, every later sample
     * with nonzero duration updates the estimate.
     */
    private long elapsedMs;

    protected float playbackSpeed;

    public SlidingBandwidthMeter() {
        this(null, null, 800000L, 2000, Clock.DEFAULT);
    }

    /**
     * Constructor. Should only be called by {@link Builder}.
     *
     * @param eventHandler Handler for events. May be null if listener is null.
     * @param listener Listener. May be null if handler is null.
     * @param initialBitrateEstimate The initial bitrate estimate in bits per second.
     * @param slidingWindowMaxWeight The maximum weight for the sliding window.
     * @param clock The clock to use.
     */
    private SlidingBandwidthMeter(
            Handler eventHandler,
            BandwidthMeter.EventListener listener,
            long initialBitrateEstimate,
            int slidingWindowMaxWeight,
            Clock clock) {
        this.eventHandler = eventHandler;
        this.listener = listener;
        this.slidingPercentile = new SlidingPercentile<Sample>(slidingWindowMaxWeight);
        this.clock = clock;
        this.bitrateEstimate = initialBitrateEstimate;

        this.samples = new ArrayList<Sample>();
        this.playbackSpeed = 1.0F;
    }

    private void notifySample(final int elapsedMs,
                              final long bytesTransferred,
                              final long bitrateEstimate) {
        if (eventHandler != null && listener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBandwidthSample(elapsedMs, bytesTransferred,
                            bitrateEstimate);
                }
            });
        }
    }

    /**
     * A value of -1 passes through unchanged. Otherwise, when the speed is positive, the
     * estimate is divided by the speed; for example, 2,000,000 at speed 2.0 gives 1,000,000.
     */
    @Override
    public synchronized long getBitrateEstimate() {
        if (bitrateEstimate == -1L) {
            return bitrateEstimate;
        } else {
            if (playbackSpeed > 0f) {
                return (long)(bitrateEstimate / playbackSpeed);
            } else {
                return bitrateEstimate;
            }
        }
    }

    public synchronized void setPlaybackSpeed(float speed) {
        this.playbackSpeed = speed;
    }

    /**
     * Both registration calls are ignored; sample events reach only the listener passed to the
     * constructor.
     */
    @Override
    public void removeEventListener(BandwidthMeter.EventListener listener) {
        /* stub */
    }

    @Override
    public void addEventListener(Handler handler, BandwidthMeter.EventListener listener) {
        /* stub */
    }

    @Override
    public synchronized void onTransferEnd(DataSource dataSource,
            DataSpec dataSpec, boolean isNetwork) {
        // An end without a matching start fails this check with IllegalStateException.
        Assertions.checkState(activeRequests > 0);

        long nowMs = clock.elapsedRealtime();
        int sampleElapsedTimeMs = (int) (nowMs - sampleStartTimeMs);

        elapsedMs += sampleElapsedTimeMs;
        totalBytes += sampleBytesRead;
        if (sampleElapsedTimeMs > 0) {
            // The rate is computed in long integer arithmetic before becoming a float: 100,000
            // bytes over 400 ms gives 800,000,000 / 400 = 2,000,000 bits per second.
            float bitsPerSecond = sampleBytesRead * 8000 / sampleElapsedTimeMs;

            Sample sample = new Sample(sampleBytesRead, sampleElapsedTimeMs);

            // The weight is the square root of the byte count, so a 100,000-byte sample weighs 316
            // and a 10,000-byte one weighs 100; larger transfers count more, but less than in
            // proportion.
            slidingPercentile.add((int) Math.sqrt(sampleBytesRead), bitsPerSecond, sample);
            if (elapsedMs >= ELAPSED_TIME_THRESHOLD || totalBytes >= BYTES_THRESHOLD) {
                float bitrateEstimateFloat = slidingPercentile.getPercentile(0.5f);
                // A NaN percentile becomes -1, which getBitrateEstimate() returns unchanged.
                bitrateEstimate = Float.isNaN(bitrateEstimateFloat) ? -1L
                        : (long) bitrateEstimateFloat;

                // Refreshing the snapshot only here keeps getSamples aligned with the estimate it
                // explains.
                samples.clear();
                samples.addAll(slidingPercentile.getValues());
            }
        }

        // Sent on every transfer end, including zero-duration ones that added no sample.
        notifySample(sampleElapsedTimeMs, sampleBytesRead, bitrateEstimate);

        // While other transfers are still open, the next sample starts now; otherwise the next
        // onTransferStart sets the start time. Bytes from all overlapping transfers go to
        // whichever sample closes first.
        if (--activeRequests > 0) {
            sampleStartTimeMs = nowMs;
        }
        sampleBytesRead = 0;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource dataSource,
            DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        // Bytes are counted whether or not a transfer is marked active.
        sampleBytesRead += bytesTransferred;
    }

    /**
     * Returns null.
     */
    @Override
    public TransferListener getTransferListener() {
        return null;
    }

    @Override
    public synchronized void onTransferStart(DataSource dataSource,
            DataSpec dataSpec, boolean isNetwork) {
        // Only the first of a set of overlapping transfers sets the sample start.
        if (activeRequests == 0) {
            sampleStartTimeMs = clock.elapsedRealtime();
        }
        activeRequests++;
    }

    @Override
    public void onTransferInitializing(DataSource dataSource,
            DataSpec dataSpec, boolean isNetwork) {
        /* stub */
    }

    /**
     * Returns the samples behind the latest bitrate estimate.
     */
    public synchronized Sample[] getSamples() {
        return samples.toArray(new Sample[samples.size()]);
    }

    /**
     * Returns the total number of bytes transferred.
     */
    public synchronized long getTotalBytes() {
        // Bytes are added only at each transfer end, so a transfer still in progress is not yet
        // counted.
        return totalBytes;
    }
}
