package ini.dcm.mediaplayer;

import android.view.ViewGroup;

import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.ui.AdViewProvider;

import ini.dcm.mediaplayer.ibis.IbisPlayer;

import java.util.List;

/**
 * Client-side (IMA) ads for a MediaPlayer: the ad tag URL, the view group the ads are drawn in and
 * the app's listeners. attachPlayer hands them to the IbisPlayer together with an IMA ads loader
 * builder; the player's ads loader then reports each IMA ad event and error to the listeners. The ad
 * getters and pauseAd/resumeAd ask that player, so they may be called only while it is attached.
 */
public class MediaClientAds implements AdViewProvider {
  /** The IMA SDK's ad event types (AdEvent.AdEventType), under the same names. */
  public enum Event {
    ALL_ADS_COMPLETED, AD_BREAK_FETCH_ERROR, CLICKED, COMPLETED, CUEPOINTS_CHANGED, CONTENT_PAUSE_REQUESTED,
    CONTENT_RESUME_REQUESTED, FIRST_QUARTILE, LOG, AD_BREAK_READY, MIDPOINT, PAUSED, RESUMED,
    SKIPPABLE_STATE_CHANGED, SKIPPED, STARTED, TAPPED, ICON_TAPPED, ICON_FALLBACK_IMAGE_CLOSED, THIRD_QUARTILE,
    LOADED, AD_PROGRESS, AD_BUFFERING, AD_BREAK_STARTED, AD_BREAK_ENDED, AD_PERIOD_STARTED, AD_PERIOD_ENDED
  }

  /** Which skipped ad breaks play after a seek; NONE is the only pattern offered. */
  public enum Snapback {
    NONE
  }

  public interface OnAdEventListener {
    void onAdEvent(Event event);
  }

  public interface OnAdErrorListener {
    void onAdError(int errorCode, String message);
  }

  private final ViewGroup adViewGroup;
  private final String adTagUrl;
  private final OnAdEventListener adEventListener;
  private final OnAdErrorListener adErrorListener;
  private IbisPlayer player;
  private boolean disableAdsPlayback;

  public MediaClientAds(ViewGroup adViewGroup, String adTagUrl, OnAdEventListener adEventListener, OnAdErrorListener adErrorListener) {
    this.adViewGroup = adViewGroup;
    this.adTagUrl = adTagUrl;
    this.adEventListener = adEventListener;
    this.adErrorListener = adErrorListener;
  }

  /** Must come before IbisPlayer.setMediaClientAds, which checks that the ads are set up. */
  void attachPlayer(IbisPlayer player) {
    this.player = player;
    player.setAdsConfigUrl(adTagUrl);
    player.setAdsEventSource(this);
    player.setAdsLoaderBuilder(new ImaAdsLoader.Builder(adViewGroup.getContext()));
    player.setOnAdEventListener(adEventListener);
    player.setOnAdErrorListener(adErrorListener);
  }

  /** Detaches the listeners from the player. */
  void release() {
    if (player != null) {
      player.setOnAdEventListener(null);
      player.setOnAdErrorListener(null);
      player = null;
    }
  }

  @Override
  public ViewGroup getAdViewGroup() {
    return adViewGroup;
  }

  public boolean getDisableAdsPlayback() {
    return disableAdsPlayback;
  }

  /** The player reads the flag when it makes its ads loader; a loader already made gets it at once. */
  public void setDisableAdsPlayback(boolean disableAdsPlayback) {
    this.disableAdsPlayback = disableAdsPlayback;
    if (player != null) {
      player.setAdsDisabled(disableAdsPlayback);
    }
  }

  /** The ads play in the content's player: pausing the ad pauses that player while an ad plays. */
  public void pauseAd() {
    if (player.isPlayingAd()) {
      player.pause();
    }
  }

  public void resumeAd() {
    if (player.isPlayingAd()) {
      player.start2();
    }
  }

  public boolean isPlayingAd() {
    return player.isPlayingAd();
  }

  public boolean isSkippable() {
    return player.isAdSkippable();
  }

  public double getDuration() {
    return player.getAdDuration();
  }

  public double getCurrentTime() {
    return player.getAdCurrentTime();
  }

  public String getTraffickingParameters() {
    return player.getTraffickingParameters();
  }

  public List<Float> getCuePoints() {
    return player.getAdCuePoints();
  }

  public Snapback getSnapbackPattern() {
    return Snapback.NONE;
  }
}
