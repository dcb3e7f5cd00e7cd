/*
 * Decorates another codec wrapper and times each dequeue, queue and release call around its
 * delegate. It logs through MediaLog according to flag bits that are read once at construction.
 * The return values and buffer metadata pass through unchanged.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.os.SystemClock;

import ini.dcm.mediaplayer.ibis.MediaLog;
import util.TimeFormat;

class LoggingMediaCodec extends ForwardingCodec  {

    private final boolean logInputDequeue;
    private final boolean logQueueInput;
    private final boolean logOutputDequeue;
    private final boolean logRelease;
    private final boolean logFailures;
    private long lastQueueInputTime;


    /**
     * Bits 0x1000 to 0x8000 each switch on one kind of call.
     */
    LoggingMediaCodec(CodecWrapper codec, int flags) {
        super(codec);
        this.logInputDequeue = (flags & 0x1000) != 0;
        this.logQueueInput = (flags & 0x2000) != 0;
        this.logOutputDequeue = (flags & 0x4000) != 0;
        this.logRelease = (flags & 0x8000) != 0;
        // Also log calls that returned no buffer.
        this.logFailures = (flags & 0x10000) != 0;
        // Unset time value.
        this.lastQueueInputTime = -9223372036854775807L;
    }

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
        // Only the delegate call is timed, so logging cost is excluded. Because the resolution is
        // milliseconds, sub-millisecond calls show took=0.
        long start = SystemClock.elapsedRealtime();
        int ret = this.delegate.dequeueInputBuffer(timeoutUs);
        long end = SystemClock.elapsedRealtime();
        // A non-negative index is always logged when enabled. Negative results are logged only
        // when logFailures is set. For example, ret=-1 with flags 0x1000 logs nothing, but with
        // 0x11000 it is logged.
        if (this.logInputDequeue && (ret >= 0 || this.logFailures)) {
            MediaLog.debug("LoggingMediaCodec", "dequeueInputBuffer: took=" + (end-start) + " ms ret=" + ret);
        }
        return ret;
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        long start = SystemClock.elapsedRealtime();
        int ret = this.delegate.dequeueOutputBuffer(info, timeoutUs);
        long end = SystemClock.elapsedRealtime();
        if (this.logOutputDequeue && (ret >= 0 || this.logFailures)) {
            // The presentation time is printed only for ret >= 0, when the delegate has filled
            // info. Microseconds are divided by 1000, so 2,500,000 µs becomes 2500 ms.
            MediaLog.debug("LoggingMediaCodec", "dequeueOutputBuffer: took=" + (end-start) + " ms ret=" + ret + (ret >= 0 ? " time=" + TimeFormat.ms2clock(info.presentationTimeUs / 1000) : ""));
        }
        return ret;
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) throws MediaCodec.CryptoException {
        long start = SystemClock.elapsedRealtime();
        this.delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        long end = SystemClock.elapsedRealtime();
        if (this.logQueueInput) {
            long queueInputTime = SystemClock.elapsedRealtime();
            MediaLog.debug("LoggingMediaCodec", "queueInputBuffer: pts=" + TimeFormat.ms2clock(presentationTimeUs / 1000) + "took=" + (end-start) + " ms");

            // This is updated only when queue logging is on. It uses a timestamp taken after the
            // delegate returns.
            this.lastQueueInputTime = queueInputTime;
        }
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) throws MediaCodec.CryptoException {
        long start = SystemClock.elapsedRealtime();
        long walltime = System.currentTimeMillis();
        this.delegate.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
        // The wall-clock duration goes to MediaLog on every call, whatever the flags are.
        MediaLog.logWallTime(walltime, System.currentTimeMillis());
        long end = SystemClock.elapsedRealtime();
        if (this.logQueueInput) {
            // The size is the sum of clear and encrypted bytes over all subsamples. For example,
            // (16, 1000) and (16, 500) give 1532.
            int size = 0;
            for (int i = 0; i < info.numSubSamples; ++i) {
                size += info.numBytesOfClearData[i];
                size += info.numBytesOfEncryptedData[i];
            }
            MediaLog.debug("LoggingMediaCodec", "queueSecureInputBuffer: pts=" + TimeFormat.ms2clock(presentationTimeUs / 1000) + " took=" + (end-start) + " ms size=" + size);
        }
    }

    @Override
    public void releaseOutputBuffer(int index, long renderTimestampNs) {
        long start = SystemClock.elapsedRealtime();
        this.delegate.releaseOutputBuffer(index, renderTimestampNs);
        long end = SystemClock.elapsedRealtime();
        if (this.logRelease) {
            // Nanoseconds are divided by 1,000,000, so 33,000,000 becomes 33 ms. The end time is
            // printed beside it as "now".
            MediaLog.debug("LoggingMediaCodec", "releaseOutputBuffer: took=" + (end-start) + " ms renderTime=" + TimeFormat.ms2clock(renderTimestampNs / 1000000) + " now=" + TimeFormat.ms2clock(end));
        }
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        long start = SystemClock.elapsedRealtime();
        this.delegate.releaseOutputBuffer(index, render);
        long end = SystemClock.elapsedRealtime();
        if (this.logRelease) {
            // Only the duration is logged, because this overload carries no timestamp.
            MediaLog.debug("LoggingMediaCodec", "releaseOutputBuffer: took=" + (end-start) + " ms");
        }
    }
}
