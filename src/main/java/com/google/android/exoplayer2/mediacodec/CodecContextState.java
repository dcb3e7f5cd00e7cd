/*
 * Four states, READY, PENDING, PROCESSING and DONE, for a codec request.
 */
package com.google.android.exoplayer2.mediacodec;

public enum CodecContextState {
    READY,
    PENDING,
    PROCESSING,
    DONE
}
