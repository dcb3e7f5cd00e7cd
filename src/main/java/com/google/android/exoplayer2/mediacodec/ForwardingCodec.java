/*
 * Wraps another CodecWrapper and forwards each overridden call to it unchanged, logging the
 * arguments of configure first. Subclasses override chosen calls and reach the wrapped codec
 * directly through delegate.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import ini.dcm.mediaplayer.ibis.MediaLog;

class ForwardingCodec implements CodecWrapper {
	/**
	 * The wrapped codec that every forwarded call ends in; subclasses call it directly when they
	 * bypass the forwarding.
	 */
	protected final CodecWrapper delegate;

	/**
	 * Keeps the given wrapper as is; a null delegate is not checked and fails on the first
	 * forwarded call.
	 */
	ForwardingCodec(CodecWrapper delegate) {
		this.delegate = delegate;
	}

	@Override
	public MediaCodec getCodec() {
		return delegate.getCodec();
	}

	@Override
	public void configure(MediaFormat format, Surface surface,
			MediaCrypto crypto, int flags) {
		// Flags are logged in hex so the individual bit flags can be read.
		MediaLog.debug("MediaCodecWrapper", "configure: format=" + format +
				" surface=" + surface + " crypto=" + crypto +
				" flags=" + Integer.toHexString(flags));
		delegate.configure(format, surface, crypto, flags);
	}

	@Override
	public void start() {
		delegate.start();
	}

	@Override
	public void release() {
		delegate.release();
	}

	@Override
	public int dequeueInputBuffer(long timeoutUs) {
		return delegate.dequeueInputBuffer(timeoutUs);
	}

	@Override
	public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
		return delegate.dequeueOutputBuffer(info, timeoutUs);
	}

	@Override
	public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) throws MediaCodec.CryptoException {
		delegate.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
	}

	@Override
	public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) throws MediaCodec.CryptoException {
		delegate.queueSecureInputBuffer(index, offset, info, presentationTimeUs, flags);
	}

	@Override
	public void releaseOutputBuffer(int index, long renderTimestampNs) {
		delegate.releaseOutputBuffer(index, renderTimestampNs);
	}

	@Override
	public void releaseOutputBuffer(int index, boolean render) {
		delegate.releaseOutputBuffer(index, render);
	}
}
