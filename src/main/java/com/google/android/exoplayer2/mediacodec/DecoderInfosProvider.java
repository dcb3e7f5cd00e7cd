package com.google.android.exoplayer2.mediacodec;

import java.util.List;

/** Provides {@link MediaCodecInfo}s that can decode media samples. */
public interface DecoderInfosProvider {

    /**
     * Delegates straight to MediaCodecUtil.getDecoderInfos with the same argument order.
     */
    DecoderInfosProvider DEFAULT = MediaCodecUtil::getDecoderInfos;

    List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean secure, boolean tunneling) throws MediaCodecUtil.DecoderQueryException;
}
