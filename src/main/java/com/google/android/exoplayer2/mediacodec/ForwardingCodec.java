package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import ini.dcm.mediaplayer.ibis.MediaLog;

/**
 * Passes every call straight to the wrapped codec. Subclasses override the calls they route
 * elsewhere.
 */
class ForwardingCodec implements CodecWrapper {
	protected final CodecWrapper delegate;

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
		MediaLog.a("MediaCodecWrapper", "configure: format=" + format +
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
}
