package com.google.android.exoplayer2.mediacodec;

/**
 * Lifecycle states in declaration order, from READY through DONE.
 */
public enum ThreadedMediaCodec2$CodecContext$State {
    READY,
    PENDING,
    PROCESSING,
    DONE
}
