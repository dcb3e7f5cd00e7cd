package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioSink;

import java.io.IOException;
import java.nio.ByteBuffer;

import com.google.android.exoplayer2.decoder.CryptoInfo;

/** Abstracts {@link MediaCodec} operations. */

public interface CodecAdapter {

    /**
     * Immutable bundle of the arguments for MediaCodec.configure, plus the stream Format, a
     * secure-codec flag and the AudioSink. References are stored exactly as passed, with no null
     * checks except where marked Nullable.
     */
    final class Configuration2 {

        /** Information about the {@link MediaCodec} being configured. */
        public final MediaCodecInfo codecInfo;
        /** @see MediaCodec#configure(MediaFormat, Surface, MediaCrypto, int) */
        public final MediaFormat format;
        /** The {@link Format} for which the codec is being configured. */
        public final Format streamFormat;
        /** @see MediaCodec#configure(MediaFormat, Surface, MediaCrypto, int) */
        public final @Nullable Surface surface;
        /** @see MediaCodec#configure(MediaFormat, Surface, MediaCrypto, int) */
        public final @Nullable MediaCrypto crypto;
        /** @see MediaCodec#configure(MediaFormat, Surface, MediaCrypto, int). */
        public final int flags;
        /**
         * Both static factories pass false, so only a direct constructor call can set this to
         * true.
         */
        public final boolean forceSecure;


        /**
         * The names cross over: the mediaFormat argument becomes the field format, and the format
         * argument becomes streamFormat. Swapping the two Format-typed arguments compiles only if
         * the types are also swapped, but keep the order in mind when adding parameters.
         */
        public Configuration2(
                MediaCodecInfo codecInfo,
                MediaFormat mediaFormat,
                Format format,
                @Nullable Surface surface,
                @Nullable MediaCrypto crypto,
                int flags,
                boolean forceSecure,
                AudioSink audioSink) {

            // The field named format holds the MediaFormat handed to configure, not the stream
            // Format.
            this.codecInfo = codecInfo;
            this.format = mediaFormat;
            this.streamFormat = format;
            this.surface = surface;
            this.crypto = crypto;
            this.flags = flags;
            this.forceSecure = forceSecure;
            this.audioSink = audioSink;
        }

        /**
         * This is declared after the constructor but assigned there like the other final fields.
         */
        public final AudioSink audioSink;

        /** Creates a configuration for initializing a default {@link CodecAdapter} instance. */
        public static CodecAdapter.Configuration2 create(
                MediaCodecInfo codecInfo,
                MediaFormat mediaFormat,
                Format format,
                @Nullable Surface surface,
                @Nullable MediaCrypto crypto,
                int flags,
                AudioSink audioSink) {

            // This gives the same result as createDefault: every argument is copied through and
            // forceSecure is false.
            return new CodecAdapter.Configuration2(
                    codecInfo, mediaFormat, format, surface, crypto, flags, false, audioSink);
        }

        /** Creates a configuration for initializing a default {@link CodecAdapter} instance. */
        public static CodecAdapter.Configuration2 createDefault(
                MediaCodecInfo codecInfo,
                MediaFormat mediaFormat,
                Format format,
                @Nullable Surface surface,
                @Nullable MediaCrypto crypto,
                int flags,
                AudioSink audioSink) {

            // This is identical to create. Either entry point yields a configuration with
            // forceSecure false.
            return new CodecAdapter.Configuration2(
                    codecInfo, mediaFormat, format, surface, crypto, flags, false, audioSink);
        }
    }

    /** A listener for rendered frame information. */
    interface OnFrameRenderedListener {

        /**
         * Called when an output frame has been rendered.
         *
         * @param adapter The {@link CodecAdapter} instance the output was rendered to.
         * @param presentationTimeUs The presentation time of the frame.
         * @param nanoTime The render time of the frame.
         */
        void onFrameRendered(CodecAdapter adapter, long presentationTimeUs, long nanoTime);
    }

    /** A factory for {@link CodecAdapter} instances. */
    interface Factory {

        /** Creates a {@link CodecAdapter} instance. */
        CodecAdapter create(Configuration2 configuration, int flags, Object callback) throws IOException;
    }

    /**
     * Dequeues the index of the next available output buffer and populates its metadata.
     *
     * @return index of dequeued buffer, or a negative value
     * @see MediaCodec#dequeueOutputBuffer(MediaCodec.BufferInfo, long).
     */
    int dequeueOutputBuffer(MediaCodec.BufferInfo bufferInfo);

    /**
     * Quees the buffer given its index with the given offset, size, presentation timestamp, and
     * flags.
     *
     * @see MediaCodec#queueInputBuffer(int, int, int, long, int)
     */
    void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);

    /**
     * Queues the buffer given its index with the given crypto info, presentation
     * timestamp, and flags.
     *
     * @see MediaCodec#queueSecureInputBuffer(int, int, MediaCodec.CryptoInfo, long, int)
     */
    void queueSecureInputBuffer(int index, int offset, CryptoInfo info, long presentationTimeUs, int flags);

    /**
     * Releases the buffer given its index back to the underlying codec.
     *
     * @param index index of the buffer to release.
     * @see #releaseOutputBuffer(int, boolean)
     */
    void releaseOutputBuffer(int index, long renderTimeNS);

    /**
     * Releases the buffer given its index back to the underlying codec.
     *
     * @param index index of the buffer to release.
     * @param render See {@link android.media.MediaCodec#releaseOutputBuffer(int, boolean)}.
     * @see #releaseOutputBuffer(int, long)
     */
    void releaseOutputBuffer(int index, boolean render);

    /**
     * Updates the output surface for the underlying Codec instance.
     *
     * @see MediaCodec#setOutputSurface(Surface)
     * @param surface The new output surface for the codec.
     */
    void setOutputSurface(Surface surface);

    /**
     * Sets the callback to be invoked for every rendered frame.
     *
     * @param listener The callback listener that is invoked.
     * @param handler The handler on which the listener should be invoked.
     */
    void setOnFrameRenderedListener(OnFrameRenderedListener listener, Handler handler);

    /**
     * Updates the codec parameters.
     *
     * @param params A {@link Bundle} containing the new parameter values.
     */
    void setParameters(Bundle params);

    /** Starts the Codec instance. */
    void start();

    /** Returns an input buffer by index. */
    ByteBuffer getInputBuffer(int index);

    /** Returns an output buffer by index. */
    ByteBuffer getOutputBuffer(int index);

    /** Returns the output {@link MediaFormat}. */
    MediaFormat getOutputFormat();

    /** Returns the codec buffer count. */
    int getCodecBufferCount();

    /** Returns the wrapped {@link CodecWrapper}. */
    CodecWrapper getWrapper();

    /** Returns the underlying {@link MediaCodec}. */
    MediaCodec getCodec();

    /** Releases the Codec. */
    void release();

    /** Sets the video scaling mode. */
    void setVideoScalingMode(int scalingMode);


    /** Returns whether the codec needs to be reconfigured. */
    public boolean needsReconfiguration();
}
