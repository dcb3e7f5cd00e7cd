/*
 * Forwards the CodecWrapper calls one to one to a single MediaCodec fixed at construction. No call
 * adds state, checks or reordering, so the caller must itself keep MediaCodec's required order of
 * configure, start, buffer exchange and release.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

/** The innermost CodecWrapper: each call goes to the MediaCodec itself. */
class DirectMediaCodec implements CodecWrapper {
	/**
	 * Set once in the constructor and never replaced, so release ends the use of this wrapper as
	 * well.
	 */
	private final MediaCodec codec;

	DirectMediaCodec(MediaCodec codec) {
		this.codec = codec;
	}

	@Override
	public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
		codec.configure(format, surface, crypto, flags);
	}

	@Override
	public void start() {
		codec.start();
	}

	@Override
	public int dequeueInputBuffer(long timeoutUs) {
		return codec.dequeueInputBuffer(timeoutUs);
	}

	/**
	 * The result is a buffer index, or one of MediaCodec's negative status values; info is filled
	 * only when an index is returned.
	 */
	@Override
	public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
		return codec.dequeueOutputBuffer(info, timeoutUs);
	}

	/**
	 * A CryptoException from the codec passes through unchanged, as nothing here catches it.
	 */
	@Override
	public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) throws MediaCodec.CryptoException {
		codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
	}

	@Override
	public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) throws MediaCodec.CryptoException {
		codec.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
	}

	/**
	 * This overload renders the buffer at the given timestamp, in nanoseconds, as MediaCodec
	 * defines it.
	 */
	@Override
	public void releaseOutputBuffer(int index, long renderTimestampNs) {
		codec.releaseOutputBuffer(index, renderTimestampNs);
	}

	@Override
	public void releaseOutputBuffer(int index, boolean render) {
		codec.releaseOutputBuffer(index, render);
	}

	@Override
	public void release() {
		codec.release();
	}

	/**
	 * Returns the same instance that every other call uses, so callers can reach the codec
	 * directly.
	 */
	@Override
	public MediaCodec getCodec() {
		return codec;
	}
}
