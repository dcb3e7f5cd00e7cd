/*
 * Builds the codec call chain: a DirectMediaCodec around the platform codec, then optional
 * wrappers chosen by flag bits. Each wrapper takes the previous one as its delegate, so calls pass
 * from the outermost wrapper inward.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

public interface CodecWrapper {

    void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags);

    void start();

    public int dequeueInputBuffer(long timeoutUs);

    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs);

    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) throws MediaCodec.CryptoException;

    public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) throws MediaCodec.CryptoException;

    public void releaseOutputBuffer(int index, long renderTimestampNs);

    public void releaseOutputBuffer(int index, boolean render);

    void release();

    MediaCodec getCodec();

    static class WrapperFactory {
        static CodecWrapper create(MediaCodec codec, int flags, Object debugInfo) throws IOException {

            // The direct wrapper is always the innermost layer. For example, flags 0x2001 give
            // LoggingMediaCodec, then ThreadedMediaCodec, then DirectMediaCodec.
            CodecWrapper wrap = new DirectMediaCodec(codec);

            // Bit 0x1 selects the threaded wrapper.
            if ((flags & 1) == 1 ) {
                wrap = new ThreadedMediaCodec(wrap, flags, debugInfo);
            }

            // Bits 0x1000-0x8000 enable logging.
            if ((flags & 0xf000) != 0) {
                 // Logging wraps last, so its timings include the threaded layer. A value with
                 // only bit 0x10000 set adds no logging wrapper.
                 wrap = new LoggingMediaCodec(wrap, flags);
            }
            return wrap;
        }
    }

}
