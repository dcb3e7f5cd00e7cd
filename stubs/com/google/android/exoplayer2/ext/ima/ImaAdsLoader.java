/*
 * Imitates ExoPlayer's IMA ads loader without the IMA SDK: start reports an empty ad playback
 * state, and the other calls do nothing or return no-ad values.
 */
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import ini.dcm.mediaplayer.ibis.QoEManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer's IMA extension, which is not served, with the ad loader calls the player
 * makes. The ad service is not rebuilt: the loader serves no ads, so the content plays at once
 * and the ad getters answer as with no ad.
 */
public final class ImaAdsLoader implements AdsLoader {

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            return this;
        }

        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            return this;
        }

        /**
         * Listeners set above are dropped, unlike ExoPlayer, which hands them to the IMA SDK.
         */
        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }

    private ImaAdsLoader() {
    }

    @Override
    public void setPlayer(Player player) {
    }

    @Override
    public void release() {
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    /** No ad groups: the ads source goes straight to the content. */
    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
            AdViewProvider adViewProvider, EventListener eventListener) {
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
            IOException exception) {
    }

    public void setQoEManager(QoEManager qoeManager) {
    }

    public void setDisableAdsPlayback(boolean disableAdsPlayback) {
    }

    public void setSnapbackPattern(boolean none) {
    }

    public boolean isSkippable() {
        return false;
    }

    public void skipAd() {
    }

    public void focusSkipButton() {
    }

    public List<Float> getAdCuePoints() {
        return new ArrayList<>();
    }

    public double getCurrentTime() {
        return -1;
    }

    public double getDuration() {
        return -1;
    }

    public int getAdPosition() {
        return -1;
    }

    public int getTotalAds() {
        return 0;
    }

    public double getSkipTimeOffset() {
        return -1;
    }

    public String getTraffickingParameters() {
        return "";
    }
}
