package ini.dcm.mediaplayer;

import android.content.Context;
import android.media.MediaDrmException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import ini.dcm.mediaplayer.common.HttpUtil;
import ini.dcm.mediaplayer.common.Subtitle;
import ini.dcm.mediaplayer.common.SubtitleCue;
import ini.dcm.mediaplayer.common.TrackGroups;
import ini.dcm.mediaplayer.ibis.IbisPlayer;
import ini.dcm.mediaplayer.ibis.OnScreenAlertView;
import ini.dcm.mediaplayer.ibis.drm.Config;
import ini.dcm.mediaplayer.ibis.drm.DrmKeyInfo;
import ini.dcm.mediaplayer.ibis.drm.OfflineLicenseUtil;
import ini.dcm.mediaplayer.metadata.MetaData;
import ini.dcm.mediaplayer.plugin.NativePlugin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MediaPlayer {

  private final Object lock = new Object();

  private static final int MEDIA_PREPARED = 0x0001;
  private static final int MEDIA_PLAYBACK_COMPLETE = 0x0002;
  private static final int MEDIA_BUFFERING_UPDATE = 0x0003;
  private static final int MEDIA_SEEK_COMPLETE = 0x0004;
  private static final int MEDIA_SET_VIDEO_SIZE = 0x0005;
  private static final int MEDIA_ERROR = 0x0064;
  private static final int MEDIA_INFO = 0x00C8;
  private static final int MEDIA_QOE_ALERT = 0x012C;
  private static final int MEDIA_TIMED_TEXT = 0x0063;
  private static final int MEDIA_TIMED_TEXT_CUES = 0x0062;
  private static final int MEDIA_LICENSE_RESPONSE = 0x00CA;

  // Renderer track types used by the player
  private static final int TRACK_TYPE_AUDIO = 1;
  private static final int TRACK_TYPE_VIDEO = 2;
  private static final int TRACK_TYPE_TEXT = 3;

  /**
   * Callback when license response is available.
   */
  public static interface OnLicenseAcquiredListener {
    public static class HttpResponse {
      public final int statusCode;
      public final Map<String, List<String>> headers;
      public final byte[] body;

      /**
       * The HTTP Response.
       * Note that both {@code headers} and {@code body} will be newly created object, so any
       * changes on them in this object will not be reflected.
       */
      HttpResponse(int statusCode, Map<String, List<String>> headers, byte[] body) {
        this.statusCode = statusCode;
        // The map is copied but not its value lists, which stay shared with the caller. Null
        // inputs become an empty map and an empty array.
        this.headers = (headers != null) ? new HashMap<>(headers) : new HashMap<>();
        this.body = (body != null) ? body.clone() : new byte[0];
      }
    }

    /**
     * Called to indicate that an attempt to acquire a license has completed.
     * @param requestId request ID
     * @param response the license response, or null if it is not available.
     * @param error the error of the request, if any.
     */
    public void onLicenseAcquired(int requestId, HttpResponse response, Throwable error);
  }

  // WakeLock held while playing
  private PowerManager.WakeLock wakeLock = null;
  private boolean screenOnWhilePlaying;
  private boolean started;

  /**
   * Interface definition of a callback to be invoked indicating
   * buffering status of a media resource being streamed over the network.
   */
  public interface OnBufferingUpdateListener {
    /**
     * Called to update status in streaming media playback.
     */
    void onBufferingUpdate(MediaPlayer mp, int percent);
  }

  /**
   * Interface definition for a callback to be invoked when playback of
   * a media source has completed.
   */
  public interface OnCompletionListener {
    void onCompletion(MediaPlayer mp);
  }

  /**
   * Interface definition for a callback to be invoked when the media
   * source is ready for playback.
   */
  public interface OnPreparedListener {
    void onPrepared(MediaPlayer mp);
  }

  /**
   * Interface definition for a callback to be invoked indicating
   * information during the streaming.
   */
  public interface OnInfoListener {

    /**
     * Called to indicate an info or a warning.
     */
    @Deprecated
    boolean onInfo(MediaPlayer mp, int what, int extra);

    /**
     * Called to indicate an info or a warning, which is associated with an object.
     * If it returns false, {@link #onInfo(MediaPlayer, int, int)} is called as well.
     */
    boolean onInfo(MediaPlayer mp, int what, int extra, Object object);
  }

  /**
   * Interface definition of a callback to be invoked to communicate
   * an error arrived during streaming.
   */
  public interface OnErrorListener {
    /**
     * Called to indicate an error.
     */
    boolean onError(MediaPlayer mp, int what, int extra, Throwable e);
  }

  /**
   * Interface definition of a callback to be invoked to communicate
   * alert info arrived during streaming.
   */
  public interface OnQoEAlertListener {
    void onQoEAlert(MediaPlayer mp, String message);
  }

  /**
   * Interface definition of a callback to be invoked after a seek operation is completed
   */
  public interface OnSeekCompleteListener {
    void onSeekComplete(MediaPlayer mp);
  }

  /**
   * Interface definition of a callback to be invoked when the video size changes.
   */
  public interface OnVideoSizeChangedListener {
    /**
     * Called to indicate that the video size has changed.
     *
     * @param mp the MediaPlayer associated with this callback
     */
    void onVideoSizeChanged(MediaPlayer mp, int width, int height);
  }

  /**
   * Interface definition for a callback to be invoked when a timed text is available for display.
   */
  public interface OnTimedTextListener {
    void onTimedText(MediaPlayer mp, TimedText timedText);
  }

  /**
   * Interface definition for a callback to be invoked when timed text cues are available for display.
   */
  public interface OnTimedTextCuesListener {
    void onTimedTextCues(MediaPlayer mp, List<Cue> cues);
  }

  public static final String MEDIA_MIMETYPE_TEXT_WEBVTT = "text/vtt";

  /**
   * Rescaling mode to fit the video to the surface if necessary while maintaining the aspect ratio.
   *
   * To be used with {@link #setVideoScalingMode}.
   */
  public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
  /**
   * Crop-rescaling mode where the video would be rescaled to fill the entire surface, cropping
   * content if necessary while maintaining the aspect ratio.
   *
   * To set the rescaling mode to this mode, refer to {@link #setVideoScalingMode}.
   */
  public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

  /**
   * Class for MediaPlayer to return each audio/video/subtitle track's metadata.
   *
   * @see MediaPlayer#getTrackInfo
   */
  public static class TrackInfo {
    /**
     * Gets the track type.
     * @return TrackType which indicates if the track is video, audio, timed text.
     */
    public int getTrackType() {
      return mTrackType;
    }

    /**
     * Gets the language of the track.
     * @return the language, "und" when the language of a player track is unknown.
     */
    public String getLanguage() {
      return mLanguage;
    }

    /**
     * Gets the mime type of the track.
     * @return the mime format of the track
     */
    public String getMimeType() {
      return mMime;
    }

    /**
     * Gets the name of the track.
     * @return the name of the track, "unknown" if it has none.
     */
    public String getName() {
      return mName;
    }

    public int getChannelCount() {
      return channelCount;
    }

    public TrackRepresentation[] getRepresentations() {
      return representations;
    }

    /**
     * Track types returned by {@link #getTrackType()}.
     */
    public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    /**
     * These public values are not the private TRACK_TYPE_* renderer values: audio and video are
     * swapped. getTrackList translates between the two sets.
     */
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

    private final int mRedndererIndex;
    private final int mTrackIndex;

    final int mTrackType;
    String mMime;
    String mName;
    final String mLanguage;


    final TrackRepresentation[] representations;

    final int channelCount;

    private TrackInfo(int redndererIndex, int trackIndex, int trackType, String mime, String language, String name,  int channelCount, int[] bitrates, int[] widths, int[] heights) {
      this.mRedndererIndex = redndererIndex;
      this.mTrackIndex = trackIndex;
      this.mTrackType = trackType;
      this.mMime = mime;
      // A missing name becomes "unknown"; getName never returns null.
      this.mName = (name == null) ? "unknown" : name;
      this.mLanguage = language;
      // widths and heights must be at least as long as bitrates, or the loop throws. Null bitrates
      // give an empty representation array.
      if (bitrates != null) {
        representations = new TrackRepresentation[bitrates.length];
        for (int i = 0; i < bitrates.length; i++) {
          representations[i] = new TrackRepresentation(bitrates[i], widths[i], heights[i]);
        }
      } else {
        representations = new TrackRepresentation[0];
      }
      this.channelCount = channelCount;
    }

    @Override
    public String toString() {
      String trackType;
      switch(mTrackType) {
        case MEDIA_TRACK_TYPE_VIDEO:
          trackType = "video";
          break;
        case MEDIA_TRACK_TYPE_AUDIO:
          trackType = "audio";
          break;
        case MEDIA_TRACK_TYPE_TIMEDTEXT:
          trackType = "timedtext";
          break;
        case MEDIA_TRACK_TYPE_UNKNOWN:
          trackType = "unknown";
          break;
        default:
          trackType = "unknown(" + mTrackType + ")";
      }
      final StringBuilder out = new StringBuilder();
      out.append("TrackInfo(")
          .append("type=" + trackType)
          .append(",mime=").append(mMime)
          .append(",lang=").append(mLanguage);
      return out.toString();
    }
  }

  public static class TrackRepresentation {

    private final int bitrate;

    private final int width;
    private final int height;

    public TrackRepresentation(int bitrate, int width, int height) {
        this.bitrate = bitrate;
      this.width = width;
      this.height = height;
    }

      public int getBitrate() {
          return bitrate;
      }

      public int getHeight() {
      return height;
    }

    public int getWidth() {
      return width;
    }
  }

  private class SubtitleTrack {
    private final TrackInfo trackInfo;
    private final Subtitle subtitle;
    private final int index;
    private boolean selected = false;
    private String lastText = null;

    SubtitleTrack(TrackInfo trackInfo, Subtitle subtitle, int index) {
      this.trackInfo = trackInfo;
      this.subtitle = subtitle;
      this.index = index;
    }
  }

  private class TimedTextLoader extends TimerTask {
    class SubtitleSource {
      final Uri uri;
      final String mimeType;
      final String language;

      public SubtitleSource(Uri uri,String mimeType, String language) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.language = language;
      }
    }

    private List<SubtitleSource> pendingSources = new ArrayList<>();
    private List<SubtitleTrack> subtitleTracks = new ArrayList<>();
    private int state = 0;
    private int channelIndex;

    private int getErrorCode(Exception e) {
      int errorCode = Integer.MIN_VALUE;
      try {
        // The exception is rethrown so the catch clauses can map it to a code by type.
        // MalformedURLException and UnknownHostException are IOException subclasses and must stay
        // above the IOException clause. Any other type yields Integer.MIN_VALUE.
        throw e;
      }
      catch (MalformedURLException ex) {
        errorCode = MEDIA_ERROR_MALFORMED;
      }
      catch (UnknownHostException ex) {
        // bad network
        errorCode = -1002;
      }
      catch (IOException ex) {
        errorCode = MediaPlayer.MEDIA_ERROR_IO;
      }
      catch (IllegalArgumentException ex) {
        errorCode = MEDIA_ERROR_MALFORMED;
      }
      catch (Exception ex) {
        ;
      }
      return errorCode;
    }

    private Subtitle loadSubtitle(final Uri uri, String mimeType) throws IOException {
      String scheme = uri.getScheme();
      byte[] bytes = null;

      if (scheme == null || scheme.equals("file")) {
        bytes = HttpUtil.readBytes(uri);
      }
      else if (scheme.equals("http") || scheme.equals("https")) {
        final HttpUtil.Response response = HttpUtil.request(uri);

        // Integer division keeps only the status class: 200 to 299 give 2, while 304 gives 3 and
        // 404 gives 4. Any non-2xx response is turned into an IOException.
        if (response.statusCode()/100 != 2) {
          throw new IOException("HTTP error " + response.statusCode());
        }
        String[] values = response.headerValues("Content-Type");

        // A Content-Type from the server overrides the mime type passed by the caller.
        if (values.length > 0) {
          mimeType = values[0];
        }
        bytes = response.body();
      }
      // Schemes other than none, file, http and https leave bytes null and end up here as an
      // IOException.
      if (bytes == null) {
        throw new IOException("path not found" + uri.toString());
      }
      Subtitle.Builder builder = new Subtitle.Builder();

      if (mimeType != null) {
        final Subtitle.Format format = Subtitle.Format.fromMimeType(mimeType);

        // An unrecognized mime type falls back to auto-detection. A null mime type leaves the
        // builder's format unchanged.
        builder.format = (format != Subtitle.Format.INVALID) ? format : Subtitle.Format.AUTO_DETECT;
      }
      Subtitle subtitle = new Subtitle(bytes, builder);

      // An unparseable subtitle returns null rather than throwing. run() reports that as
      // MEDIA_INFO_UNSUPPORTED_SUBTITLE.
      return subtitle.isValid() ? subtitle : null;
    }

    private void addCues(SubtitleSource source, Subtitle subtitle) {
      String[] names = subtitle.getTrackNames();

      for (int i = 0; i < names.length; i++) {
        String name = names[i];
        String language = source.language;

        // An empty or null source language falls back to the subtitle's own track name.
        if (TextUtils.isEmpty(language)) {
          language = name;
        }
        // the language also serves as the track name
        TrackInfo info = new TrackInfo(-1, i, TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, source.mimeType, language, language, -1, new int[]{0}, new int[]{-1}, new int[]{-1});
        subtitleTracks.add(new SubtitleTrack(info, subtitle, i));
      }
    }

    TimedTextLoader() {
    }

    /**
     * Returns the loaded subtitle tracks, or an empty list if there are none.
     */
    List<TrackInfo> getTrackInfos() {
      final List<TrackInfo> trackInfos = new ArrayList<>();

      if (subtitleTracks != null) {
        // Copies under the loader's monitor so that run(), which adds tracks on the timer thread,
        // cannot change the list during the copy.
        synchronized(TimedTextLoader.this) {
          for (int i = 0; i < subtitleTracks.size(); i++) {
            trackInfos.add(subtitleTracks.get(i).trackInfo);
          }
        }
      }
      return trackInfos;
    }

    /**
     * channelIndex is read by run() under this monitor, so it is written under it too.
     */
    synchronized void setChannelIndex(int channelIndex) {
      this.channelIndex = channelIndex;
    }

    /**
     * Selects or deselects a subtitle track. All other subtitle tracks are deselected.
     *
     * @param index position within the timed text track list to select.
     * @param select true if the subtitle track should be selected
     */
    synchronized void selectSubtitleTrack(int index, boolean select) {
      for (int i = 0; i < subtitleTracks.size(); i++) {
        final SubtitleTrack track = subtitleTracks.get(i);

        if (i == index) {
          track.selected = select;
          if (!select) {
            track.lastText = null; // clear last text for next select.
          }
        }
        else {
          track.lastText = null;
          track.selected = false;
        }
      }
      // State 2 is what lets run() post text. Until a track has been selected or deselected once,
      // loaded subtitles are never rendered.
      state = 2;
    }

    /* add new subtitle source */
    public synchronized void addSource(Uri uri, String mimeType) {
      pendingSources.add(new SubtitleSource(uri, mimeType, null));
    }

    /**
     * Called when timer ticked. Loads pending subtitles and posts the text of the selected tracks.
     */
    @Override
    public void run() {
      /* Loads subtitle */
      synchronized(TimedTextLoader.this) {
        boolean added = false;

        // All pending sources are consumed on each tick, whether they succeed or fail. A failed
        // source is reported through MEDIA_INFO and never retried.
        for (SubtitleSource e : pendingSources) {
          try {
            Subtitle subtitle = loadSubtitle(e.uri, e.mimeType);
            if (subtitle != null) {
              addCues(e, subtitle);
              added = true;
            }
            else {
              postMessage(MEDIA_INFO, MEDIA_INFO_UNSUPPORTED_SUBTITLE, 0, null);
            }
          }
          catch (Exception ex) {
            MediaLog.w(TAG, "failed to load timed text: " + ex, ex);
            if (ex instanceof SocketTimeoutException) {
              postMessage(MEDIA_INFO, MEDIA_INFO_SUBTITLE_TIMED_OUT, getErrorCode(ex), e.uri.toString());
            }
            else {
              postMessage(MEDIA_INFO, MEDIA_INFO_TIMEDTEXT_ERROR, getErrorCode(ex), e.uri.toString());
            }
          }
        }
        // The list is cleared only after the loop, so sources added by addSource wait on this
        // monitor until loading ends.
        pendingSources.clear();

        if (added) {
          // channelIndex stays 0 unless addTimedTextSource(Context, ...) set it from
          // timedTextTrackCount. The first loaded track is therefore auto-selected only when no
          // text tracks were counted at preparation, or when the path overload added the source.
          if (channelIndex == 0) {
            final List<TrackInfo> trackInfos = getTrackInfos();

            if (trackInfos != null && trackInfos.size() > 0) {
              selectSubtitleTrack(0, true);
            }
          }

          postEvent(MediaPlayer.MEDIA_INFO, MediaPlayer.MEDIA_INFO_TIMEDTEXT_TRACK_CHANGED);
        }
      }

      if (timedTextListener != null) {
        try {
          // Select subtitle samples to be rendered.
          final long timeUs = getCurrentPosition();

          synchronized(TimedTextLoader.this) {
            // Nothing is rendered until selectSubtitleTrack has run at least once, because that is
            // what sets state to 2.
            if (state == 2 &&
                subtitleTracks.size() > 0) {
              for (int i = 0; i < subtitleTracks.size(); i++) {
                final SubtitleTrack track = subtitleTracks.get(i);

                if (track.selected) {
                  final SubtitleCue cue = track.subtitle.getCue(0, timeUs);
                  final String styles = track.subtitle.getStyles();

                  // When no cue covers the position, nothing is posted and lastText is kept. A
                  // later cue with the same text is therefore not re-sent.
                  if (cue != null) {
                    final String text = cue.getText();

                    // A cue that spans many 100 ms ticks is posted only once. A new message goes
                    // out only when the text differs from the last one sent for this track.
                    if (mimeTypeChanged(text, track.lastText)) {
                      final TimedText timedText = new TimedText(text, cue.getStartTime(), cue.getEndTime(), styles);

                      postMessage(MEDIA_TIMED_TEXT, 0, 0, timedText);
                      track.lastText = text;
                    }
                  }
                }
              }
            }
          }
        }
        catch (IllegalStateException ex) {
          MediaLog.w(TAG, "getCurrentPosition throws " + ex.toString());
        }
      }
    }

    /**
     * Null-safe inequality: two nulls count as unchanged, exactly one null counts as changed, and
     * otherwise the strings are compared with equals.
     */
    private boolean mimeTypeChanged(String cur, String last) {
      boolean changed;

      if (cur == null && last == null) {
        changed = false;
      }
      else if ((cur == null && last != null) ||
               (cur != null && last == null)) {
        changed = true;
      }
      else {
        changed = !cur.equals(last);
      }
      return changed;
    }
  }

  /**
   * Content type of the media.
   */
  public static final String MEDIA_MIMETYPE_TEXT_SUBRIP = "application/x-subrip";
  public static final String MEDIA_MIMETYPE_TEXT_TTML = "application/ttml+xml";
  public static final String MEDIA_MIMETYPE_TEXT_NTTML = "application/nttml+xml";

  /**
   * Default constructor.
   * <p>When done with the MediaPlayer, you should call release(), to
   * free the resources.</p>
   */
  public MediaPlayer() {
    Bootstrap.initialize();
    MediaLog.traceExit(String.format(Locale.US, "Version: %s", "0a61cecf015fea87a97a25273db24bd7fc95964c Tue, 16 Jul 2024 16:27:41 +0900"));

    Looper looper;

    // Events are delivered on the constructing thread's looper when it has one, otherwise on the
    // main looper.
    if ((looper = Looper.myLooper()) != null) {
      eventHandler = new EventHandler(this, looper);
    }
    else if ((looper = Looper.getMainLooper()) != null) {
      eventHandler = new EventHandler(this, looper);
    }
    else {
      eventHandler = null;
    }
    // mainHandler is always the main looper, because the alert view must be touched there.
    mainHandler = new Handler(Looper.getMainLooper());
    timer = new Timer();

    initPlayer();
    MediaLog.traceEntry("<void>");
  }


  private void initPlayer() {
    // The player posts its events to eventHandler, so they reach the listeners on the same looper
    // as this class's own messages.
    player = new IbisPlayer(eventHandler);
    player.setVideoListener(new IbisPlayer.VideoListener() {
      @Override
      public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

      }

      @Override
      public void onRenderedFirstFrame() {

      }
    });
    player.setAudioRendererListener(new AudioRendererEventListener() {
    });
    player.setVideoRendererListener(new VideoRendererEventListener() {
    });
    player.setCueListener(new TextOutput() {
      @Override
      public void onCues(List<com.google.android.exoplayer2.text.Cue> cues) {
      }

      @Override
      public void onCues(CueGroup cues) {
        // Posted rather than called directly, so cue callbacks run on the event looper like every
        // other callback.
        postMessage(MEDIA_TIMED_TEXT_CUES, 0, 0, cues.cues);
      }
    });

    player.setMetadataListener(new MetadataOutput() {
      @Override
      public void onMetadata(Metadata metadata) {
      }
    });
  }

  /**
   * Send a message through eventhanlder with same looper.
   * @param what Message code
   * @param arg1 Argument1
   */
  private void postEvent(int what, int arg1) {
    postMessage(what, arg1, 0, null);
  }

  /**
   * Send a message through eventhandler with same looper.
   * @param what Message code
   * @param arg1 Argument1
   * @param arg2 Argument2
   * @param obj Object to pass with the message
   */
  private void postMessage(int what, int arg1, int arg2, Object obj) {
    final Message m = eventHandler.obtainMessage(what, arg1, arg2, obj);

    eventHandler.sendMessage(m);
  }

  /**
   * Runs the runnable on the main looper and blocks the caller until it has finished. The caller
   * holds lock the whole time, so at most one such hand-off is in flight at once.
   */
  private void runOnMainThread(final Runnable runnable) {
    synchronized (lock) {
      Looper myLooper = Looper.myLooper();

      // Posting and then waiting from the main thread would block the looper that has to run the
      // runnable, so on the main thread it runs inline instead.
      if (myLooper == null || myLooper != Looper.getMainLooper()) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            synchronized (lock) {
              runnable.run();
              lock.notify();
            }
          }
        });
        try {
          // wait() releases lock, which lets the posted runnable enter its synchronized block. It
          // returns once that runnable calls notify().
          lock.wait();
        }
        catch (InterruptedException e) {
        }
      }
      else {
        runnable.run();
      }
    }
  }

  // Acquires or releases the wake lock and updates the keep-screen-on state.
  private void setWakeLockHeld(boolean isHeld) {
    // WakeLock is reference-counted by default. Checking isHeld keeps repeated start() calls from
    // stacking acquisitions and keeps release() from being called on a lock that is not held.
    if (wakeLock != null) {
      if (isHeld && !wakeLock.isHeld()) {
        wakeLock.acquire();
      }
      else if (!isHeld && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
    // started is updated even without a wake lock, because keep-screen-on depends on it.
    started = isHeld;
    updateKeepScreenOn();
  }

  /**
   * TTML is left out on purpose, because callers send it to the player before this check.
   */
  private static boolean isTimedTextMimeType(String mimeType) {
    return (mimeType != null) &&
           (mimeType.equals(MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP) ||
            mimeType.equals(MediaPlayer.MEDIA_MIMETYPE_TEXT_WEBVTT) ||
            mimeType.equals(MediaPlayer.MEDIA_MIMETYPE_TEXT_NTTML));
  }

  /**
   * Acquire license from the given license URL.
   * @param context application context
   * @param contentUri content URI to be played
   * @param licenseUrl license URL corresponding to the content uri
   * @param listener license acquired listener, or null
   */
  public static void acquireLicense(Context context, UUID drmScheme, String contentUri, String licenseUrl, String licenseHeaders, String videoId, OnLicenseAcquiredListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "context: %s, uuid: %s, contentUri: %s, licenseUrl: %s, licenseHeaders: %s, customData: %s, listener: %s", context, drmScheme, contentUri, licenseUrl, licenseHeaders, videoId, listener));
    // videoId is passed through as the customData argument.
    acquireLicense(context, drmScheme, contentUri, licenseUrl, licenseHeaders, videoId, listener, null, null);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Acquire license from the given license URL.
   * @param context application context
   * @param contentUri content URI to be played
   * @param licenseUrl license URL corresponding to the content uri
   * @param listener license acquired listener, or null
   * @param playerConfiguration Player configuration options
   */
  public static void acquireLicense(Context context, UUID drmScheme, String contentUri, String licenseUrl, String licenseHeaders, String videoId, OnLicenseAcquiredListener listener, PlayerConfiguration playerConfiguration) {
    acquireLicense(context, drmScheme, contentUri, licenseUrl, licenseHeaders, videoId, listener, playerConfiguration, null);
  }

  /**
   * Acquire license from the given license URL.
   * @param context application context
   * @param drmScheme
   * @param contentUri content URI to be played
   * @param licenseUrl license URL corresponding to the content uri
   * @param licenseHeaders headers
   * @param customData customData
   * @param listener license acquired listener, or null
   * @param playerConfiguration Player configuration options
   * @param plugin
   */
  public static void acquireLicense(Context context, UUID drmScheme, String contentUri, String licenseUrl, String licenseHeaders, String customData, OnLicenseAcquiredListener listener, PlayerConfiguration playerConfiguration, NativePlugin plugin) {
    MediaLog.traceExit(String.format(Locale.US, "context: %s, uuid: %s, contentUri: %s, licenseUrl: %s, licenseHeaders: %s, customData: %s, listener: %s, configuration: %s", context, drmScheme, contentUri, licenseUrl, licenseHeaders, customData, listener, playerConfiguration, plugin));
    // MediaDrm exists only from API level 18.
    if (Build.VERSION.SDK_INT < 18) {
      throw new UnsupportedOperationException("Unsupported Version");
    }

    Looper myLooper = Looper.myLooper();
    Looper mainLooper = Looper.getMainLooper();

    if (myLooper == null && mainLooper == null) {
      throw new IllegalStateException("No looper thread");
    }
    // Prefers the calling thread's looper and falls back to the main looper. A thread with neither
    // is rejected above.
    Handler handler = (myLooper != null) ? new Handler(myLooper) : new Handler(mainLooper);

    // A null configuration is replaced with defaults before the manager starts.
    if (playerConfiguration == null) {
      playerConfiguration = new PlayerConfiguration();
    }
    new AcquireLicenseManager(context, drmScheme, contentUri, licenseUrl, licenseHeaders, customData, listener, handler, playerConfiguration, plugin).start();
    MediaLog.traceEntry("<void>");
  }

  /**
   * Returns the instance of the PlayReadyAgent for managing PlayReady keys.
   *
   * @param context an Android Context
   * @return the instance of the PlayReadyAgent
   * @throws MediaDrmException when PlayReady solution can't initialized
   * @throws IOException when init data is invalid, or other IO error
   */
  public static PlayReadyAgent getPlayReadyAgent(Context context) throws IllegalStateException, IOException, MediaDrmException, UnsatisfiedLinkError {
    MediaLog.traceExit(String.format(Locale.US, "context: %s", context));
    MediaLog.traceEntry(String.format(Locale.US, "%s", PlayReadyAgent.getInstance(context)));
    return PlayReadyAgent.getInstance(context);
  }

  /**
   * Used only to label info codes in the debug log.
   */
  private static String infoCodeToString(int infoCode) {
    switch (infoCode) {
      case MEDIA_INFO_TIMEDTEXT_TRACK_CHANGED:
        return "TIMEDTEXT_TRACK_CHANGED";
      case 100000:
        return "CUSTOM_BASE";
      case MEDIA_INFO_VIDEO_RENDERING_START:
        return "VIDEO_RENDERING_START";
      case MEDIA_INFO_VIDEO_TRACK_LAGGING:
        return "VIDEO_TRACK_LAGGING";
      case MEDIA_INFO_BUFFERING_START:
        return "BUFFERING_START";
      case MEDIA_INFO_BUFFERING_END:
        return "BUFFERING_END";
      case MEDIA_INFO_UNKNOWN:
        return "UNKNOWN";
      case MEDIA_INFO_NOT_SEEKABLE:
        return "NOT_SEEKABLE";
      case 800:
        return "BAD_INTERLEAVING";
      case 802:
        return "METADATA_UPDATE";
      case MEDIA_INFO_TIMEDTEXT_ERROR:
        return "TIMEDTEXT_ERROR";
      case 100103:
        return "CURRENT_STREAMING_BANDWIDTH";
      case MEDIA_INFO_CURRENT_PLAYING_BANDWIDTH:
        return "CURRENT_PLAYING_BANDWIDTH";
      case MEDIA_INFO_TUNNELED_VIDEO_PLAYBACK_ENABLED:
        return "TUNNELED_VIDEO_PLAYBACK_ENABLED";
      case MEDIA_INFO_VIDEO_FRAME_DROP:
        return "VIDEO_FRAME_DROP";
      case MEDIA_INFO_VIDEO_BUFFER_OVERFLOW:
        return "VIDEO_BUFFER_OVERFLOW";
      case MEDIA_INFO_KEY_CHANGE:
        return "KEY_CHANGE";
      case MEDIA_INFO_LOAD_COMPLETE:
        return "MEDIA_INFO_LOAD_COMPLETE";
      default:
        return "undef";
    }
  }

  private static String translateDrmKey(String name) {
    // Maps the public key name to the internal setting name. Other names are used unchanged.
    // getDrmConfig and setDrmConfig share this mapping.
    switch (name) {
      case "SUPPORTED_MEDIA_DRM_SCHEME":
        return "player.supportedMediaDrmScheme";
      default:
        return name;
    }
  }

  private void clearAlertView() {
    if (alertView != null) {
      runOnMainThread(new Runnable() {

        @Override
        public void run() {
          alertView.clearAlert();
        }
      });
    }
    // Drops every pending main-thread post, including a not-yet-run view creation from
    // showAlertView. Clearing the container stops the next prepare from creating a view until
    // setAlertView is called again.
    mainHandler.removeCallbacksAndMessages(null);
    alertContainer  = null;
  }

  private List<TrackInfo> getTrackList(int trackType) {
    int rendererIndex = player.getRendererIndex(trackType);
    // -1 means the player has no renderer of this type, which gives an empty list.
    if (rendererIndex == -1) {
      return new ArrayList<>();
    }
    int groupCount = player.getTrackGroupCount(rendererIndex);
    List<TrackInfo> trackInfos = new ArrayList<>(groupCount);
    for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
      TrackGroups.TrackGroupInfo trackGroup = player.getTrackSelectionInfo(rendererIndex, groupIndex);
      // Unavailable groups are skipped, so list positions can differ from group indices.
      // mTrackIndex keeps the real group index for the player calls.
      if (!trackGroup.available) {
        MediaLog.d(TAG, "hiding unavailable track: t=" + trackType + " index=" + groupIndex);
        continue;
      }

      Format[] formats = trackGroup.formats;
      Format active = player.getRendererFormat(rendererIndex);
      Format maxFormat = null;
      int realChannelCount = -1;

      // The format with the largest bitrate supplies the mime, language and name of the track.
      for (Format fmt : formats) {
        if (maxFormat == null || maxFormat.bitrate < fmt.bitrate)
          maxFormat = fmt;
        if (trackType == TRACK_TYPE_AUDIO) {
          // Channel count is the largest channelCount among the formats, ignoring -1. It stays -1
          // when no format gives one.
          if (fmt.channelCount != -1 && realChannelCount < fmt.channelCount)
            realChannelCount = fmt.channelCount;
        }
      }
      // For audio, a known channelCount from the active renderer's format wins over the value
      // computed from the group.
      if (trackType == TRACK_TYPE_AUDIO && active != null) {
        if (active.channelCount != -1) {
          MediaLog.d(TAG, "current channel=" + realChannelCount + ", real-channel=" + active.channelCount);
          realChannelCount = active.channelCount;
        }
      }

      int[] bitrates = new int[formats.length];
      int[] rwidths = new int[formats.length];
      int[] rheights = new int[formats.length];

      for (int i = 0; i < formats.length; i++) {
        bitrates[i] = formats[i].bitrate;
        rwidths[i] = formats[i].width;
        rheights[i] = formats[i].height;

        // For video, a representation whose bitrate matches the active format borrows that format's
        // width and height where its own are -1.
        if (trackType == TRACK_TYPE_VIDEO && active != null && formats[i].bitrate == active.bitrate) {
          if (formats[i].width == -1 && active.width != -1) {
            MediaLog.d(TAG, "real-width=" + active.width);
            rwidths[i] = active.width;
          }
          if (formats[i].height == -1 && active.height != -1) {
            MediaLog.d(TAG, "real-height=" + active.height);
            rheights[i] = active.height;
          }
        }
      }
      // Renderer track types and public TrackInfo types use different numbers. Renderer audio is 1
      // and video is 2, while TrackInfo uses 1 for video and 2 for audio, so this switch must
      // translate them and never copy them across. Any other type stays 0, which is
      // MEDIA_TRACK_TYPE_UNKNOWN.
      int renderedTrackType = 0;

      switch (trackType) {
        case TRACK_TYPE_VIDEO:
          renderedTrackType = TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
          break;
        case TRACK_TYPE_AUDIO:
          renderedTrackType = TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
          break;
        case TRACK_TYPE_TEXT:
          renderedTrackType = TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
          break;
      }
      // A missing mime becomes "", a missing language becomes "und", and a missing name falls back
      // to the language field's raw value.
      trackInfos.add(new TrackInfo(rendererIndex, groupIndex, renderedTrackType, (maxFormat.sampleMimeType != null) ? maxFormat.sampleMimeType : "", (maxFormat.language != null) ? maxFormat.language : "und", (maxFormat.id != null) ? maxFormat.id : maxFormat.language, realChannelCount, bitrates, rwidths, rheights));
    }
    return trackInfos;
  }

  private TrackInfo[] collectTrackInfo() {
    final List<TrackInfo> trackInfos = new ArrayList<>();

    // Fixed order of video, then audio, then text. Public track indices depend on it.
    trackInfos.addAll(getTrackList(TRACK_TYPE_VIDEO));
    trackInfos.addAll(getTrackList(TRACK_TYPE_AUDIO));
    trackInfos.addAll(getTrackList(TRACK_TYPE_TEXT));
    return trackInfos.toArray(new TrackInfo[trackInfos.size()]);
  }



  private void showAlertView() {
    if (alertContainer != null && context != null) {
      final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      // The view must be built and attached on the main thread. This post is not waited for, so
      // alertView can still be null when the first QoE message arrives.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          // Held so that runOnMainThread callers and the QoE handler see either no view or a fully
          // attached one.
          synchronized (lock) {
            alertView = new OnScreenAlertView(context);
            alertView.setLayoutParams(params);
            alertContainer.addView(alertView);
            alertView.setVisibility(View.INVISIBLE);
          }
        }
      });
    }
    else {
      // Without a container or context, no alert view is created and QoE view messages are
      // dropped.
      alertView = null;
    }
  }

  private void checkPlayerState() {
    if (player == null) {
      throw new IllegalStateException("Player is in an invalid state.");
    }
  }

  private void stopTimedTextLoading() {
    if (timedTextLoader != null) {
      // cancel() stops future runs but leaves the task in the timer queue; purge() removes it.
      timedTextLoader.cancel();
      timedTextLoader = null;

      if (timer != null) {
        timer.purge();
      }
    }
  }

  private void startTimedTextLoading() {
    // A cancelled TimerTask cannot be scheduled again, so a fresh loader is created each time.
    // After release() the timer is null and this does nothing.
    if (timer != null && timedTextLoader == null) {
      timedTextLoader = new TimedTextLoader();

      // The first run is immediate, then it runs every 100 ms on the timer thread.
      timer.schedule(timedTextLoader, 0, 100);
    }
  }

  /**
   * Keeps the screen on through the surface holder while playing, if requested.
   */
  private void updateKeepScreenOn() {
    if (surfaceHolder != null) {
      // The screen is kept on only while both the caller's request and the playing flag are true.
      surfaceHolder.setKeepScreenOn(screenOnWhilePlaying && started);
    }
  }

  /**
   * Removes the license of the content.
   * @param context application context
   * @param contentUri the content URI
   */
  public static void removeLicense(Context context, String contentUri) {
    MediaLog.traceExit(String.format(Locale.US, "context: %s contentUri: %s", context, contentUri));
    new OfflineLicenseUtil(context).removeLicense(contentUri);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Removes all the content DRM information and clears all provisioning from the device.
   *
   * @param context application context
   * @param config DRM configuration
   * @return {@code true} if success, {@code false} otherwise.
   */
  public static boolean revokeProvisioning(Context context, PlayerConfiguration config) {
    try {
      IbisPlayer.unprovisionDrm(context, config);
      new OfflineLicenseUtil(context).clearAllLicenses();
      return true;
    }
    catch (Exception e) {
      MediaLog.e(TAG, "revoke provisioning failed.", e);
      return false;
    }
  }

  /**
   * Sets a TimedText source.
   *
   * @param context application context
   * @param uri the URI of the timedtext source
   * @param mimeType the mime type of the timedtext source
   * @throws IllegalArgumentException if the mime type is not supported.
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void addTimedTextSource(Context context, Uri uri, String mimeType)
      throws IOException, IllegalArgumentException, IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "context: %s, uri: %s, mimeType: %s", context, uri, mimeType));
    checkPlayerState();
    // TTML is handed to the player itself. Only SubRip, WebVTT and NTTML go through the
    // timer-driven loader.
    if (MEDIA_MIMETYPE_TEXT_TTML.equals(mimeType)) {
      player.addExternalSource(uri, mimeType, null);
    }
    else {
      // The loader path is accepted only while the player passes validateStoppedState, and only
      // for the mime types listed in isTimedTextMimeType.
      player.checkPlayableState();
      if (!isTimedTextMimeType(mimeType)) {
        throw new IllegalArgumentException("Illegal mimeType for timed text source: " + mimeType);
      }
      startTimedTextLoading();
      // startTimedTextLoading must run first so the loader exists. The count of text tracks found
      // at preparation decides whether run() auto-selects the first loaded subtitle.
      timedTextLoader.setChannelIndex(timedTextTrackCount);
      timedTextLoader.addSource(uri, mimeType);
      MediaLog.traceEntry("");
    }
  }

  /**
   * Sets a TimedText source.
   *
   * @param path file path or The URI of TimedText source
   * @param mimeType the mime type of the timedtext source
   * @throws IllegalArgumentException if the mime type is not supported or the path is not a file.
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void addTimedTextSource(String path, String mimeType)
      throws IOException, IllegalArgumentException, IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "path: %s, mimeType: %s", path, mimeType));
    checkPlayerState();
    if (MEDIA_MIMETYPE_TEXT_TTML.equals(mimeType)) {
      player.setSourceUri(path, mimeType);
    }
    else {
      player.checkPlayableState();
      if (!isTimedTextMimeType(mimeType)) {
        throw new IllegalArgumentException("Illegal mimeType for timed text source: " + mimeType);
      }

      Uri uri = Uri.parse(path);

      // Only a local path, with no scheme, an empty scheme or file in any letter case, is
      // accepted. Remote URIs must use the Context overload.
      if ((uri.getScheme() == null) || uri.getScheme().length() == 0 || uri.getScheme().toLowerCase(Locale.US).equals("file")) {
        startTimedTextLoading();
        timedTextLoader.addSource(uri, mimeType);
        MediaLog.traceEntry("<void>");
      }
      else {
        throw new IllegalArgumentException("invalid path " + path);
      }
    }
  }

  /**
   * Deselects a specific index of audio, video,or subtitle track to be displayed.
   *
   * @see #getTrackInfo
   */
  public void deselectTrack(int index) throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "index: %d", index));
    checkPlayerState();
    final TrackInfo[] trackInfos = collectTrackInfo();
    final TimedTextLoader loader = timedTextLoader;

    if (loader == null) {
      throw new IllegalStateException("Invalid state");
    }
    final List<TrackInfo> ttTrackInfos = loader.getTrackInfos();

    // Same index space as selectTrack: player tracks first, then the loader's tracks.
    if ((index >= trackInfos.length && index - trackInfos.length >= ttTrackInfos.size()) ||
        index < 0) {
      throw new IllegalArgumentException("Invalid select index : " + index);
    }
    // For player tracks, only timed-text entries are disabled. Audio and video indices pass
    // validation but change nothing.
    if (index < trackInfos.length) {
      if (trackInfos[index].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
        player.clearTrackSelection(trackInfos[index].mRedndererIndex, trackInfos[index].mTrackIndex);
      }
    }
    else {
      timedTextLoader.selectSubtitleTrack(index - trackInfos.length, false);
    }
    MediaLog.traceEntry("<void>");
  }

  /**
   * Enable the tunneled video playback.
   * @throws IllegalStateException if tunneled playback is not supported on this Android version.
   **/
  public void enableTunneledVideoPlayback() throws IllegalStateException {
    MediaLog.traceExit("");

    // Tunneled playback needs API level 21 or newer.
    if (Build.VERSION.SDK_INT <= 20) {
      throw new IllegalStateException("Tunneled playback not supported");
    }
    player.setTunneledPlayback(true);
    MediaLog.traceEntry("<void>");
  }

  @Override
  protected void finalize() {
  }

  /**
   * Returns information about the current audio codec.
   */
  public Map<String, String> getAudioCodecInfo() {
    MediaLog.traceExit("");
    checkPlayerState();
    MediaLog.traceEntry(String.format(Locale.US, "%s", player.getAudioCodecInfo()));
    return player.getAudioCodecInfo();
  }

  /**
   * Returns the audio session ID.
   *
   * @see #setAudioSessionId
   * @return the audio session ID.
   */
  public int getAudioSessionId() {
    MediaLog.traceExit("");
    if (player == null) {
      MediaLog.traceEntry("0");
      return 0;
    }
    MediaLog.traceEntry(String.format("%s", player.getAudioSessionId()));
    return player.getAudioSessionId();
  }

  /**
   * Returns the current date of the player, or null if there is no player.
   */
  public Date getCurrentDate() {
    MediaLog.traceExit("");
    
    if (player != null) {

      MediaLog.traceEntry(String.format(Locale.US, "%s", new Date(player.getPosition())));
      return new Date(player.getPosition());
    }
    MediaLog.traceEntry("null");
    return null;
  }

  
  /**
   * Gets the current playback position.
   *
   * @return the current position in milliseconds
   */
  public int getCurrentPosition() {
		if (player == null) {
			return 0;
		} else {
			// The position is cast to int, with the same 32-bit limit as getDuration.
			return (int) player.getPosition();
		}
  }

  /**
   * Returns the value of a DRM configuration entry.
   *
   * @return Value corresponding to key.
   */
  public String getDrmConfig(String key) {
    MediaLog.traceExit(String.format(Locale.US, "name: %s", key));
    MediaLog.traceEntry(String.format(Locale.US, "%s", AppSettings.getInstance().getValue(translateDrmKey(key))));
    return AppSettings.getInstance().getValue(translateDrmKey(key));
  }

  /**
   * Gets the duration of the file.
   *
   * @return the duration in milliseconds, -1 if no duration is available.
   */
  public int getDuration() {
    MediaLog.traceExit("");
    if (player != null) {
      long duration = player.getDuration();

      MediaLog.traceEntry(String.format(Locale.US, "%d", duration));
      // Long.MIN_VALUE + 1 is mapped to -1, the documented "no duration" value. Other values are
      // cast to int, which keeps only the low 32 bits, so durations must stay below
      // Integer.MAX_VALUE ms (about 24.8 days) to come out right.
      return (duration != -9223372036854775807L) ? (int) duration : -1;
    }
    MediaLog.traceEntry("-1");
    return -1;
  }

  /** 
   * Returns Media information
   * 
   * @return MetaData 
   */
  public MetaData getMediaMetaData() throws IllegalStateException {
    MediaLog.traceExit("");
    if (player == null) {
      MediaLog.traceEntry("null");
      return null;
    }
    MediaLog.traceEntry(String.format(Locale.US, "%s", player.getMetaData()));
    return player.getMetaData();
  }

  /**
   * Returns details of error response
   * @return error response
   */
  public NonSilentResponse getNonSilentResponse() {
    MediaLog.traceExit("");
    if (player == null) {
      MediaLog.traceEntry("null");
      return null;
    }
    MediaLog.traceEntry(String.format(Locale.US, "%s", player.getNonSilentResponse()));
    return player.getNonSilentResponse();
  }

  /**
   * Gets the current playback speed.
   *
   * @return the current playback speed
   */
  public int getSpeed() throws IllegalStateException {
    MediaLog.traceExit("");
    checkPlayerState();
    MediaLog.traceEntry(String.format(Locale.US, "%s", player.getSpeed()));
    return player.getSpeed();
  }

  /**
   * Returns a list of track information.
   *
   * @return List of track info, including the tracks added by addTimedTextSource.
   * @throws IllegalStateException if it is called in an invalid state.
   */
  public TrackInfo[] getTrackInfo() throws IllegalStateException {
    MediaLog.traceExit("");
    checkPlayerState();
    // The loader exists only after setDataSource, setMediaServerAds or addTimedTextSource. After
    // reset or an error it is null again and this throws.
    if (timedTextLoader == null) {
      throw new IllegalStateException("Invalid state");
    }
    TrackInfo[] trackInfos;

    List<TrackInfo> trackInfoList = new ArrayList<>();

    for (TrackInfo trackInfo : trackInfos = collectTrackInfo()) {
      trackInfoList.add(trackInfo);
    }
    // Loader tracks are appended after the player tracks. selectTrack and deselectTrack rely on
    // this same order.
    trackInfoList.addAll(timedTextLoader.getTrackInfos());
    MediaLog.traceEntry(String.format(Locale.US, "%s", trackInfoList));
    return trackInfoList.toArray(trackInfos = new TrackInfo[trackInfoList.size()]);
  }

  /**
   * Returns information about the current video codec.
   */
  public Map<String, String> getVideoCodecInfo() {
    MediaLog.traceExit("");
    checkPlayerState();
    MediaLog.traceEntry(String.format(Locale.US, "%s", player.getVideoCodecInfo()));
    return player.getVideoCodecInfo();
  }

  /**
   * Gets the video height.
   *
   * @see #getVideoWidth
   * @return the video height, or 0 if there is no player
   */
  public int getVideoHeight() {
    MediaLog.traceExit("");
    if (player != null) {
      MediaLog.traceEntry(String.format(Locale.US, "%d", player.getVideoHeight()));
      return player.getVideoHeight();
    }
    MediaLog.traceEntry(String.format(Locale.US, "0"));
    return 0;
  }

  /**
   * Gets the video width.
   *
   * @see #getVideoHeight
   * @return the video width, or 0 if there is no player
   */
  public int getVideoWidth() {
    MediaLog.traceExit("");
    if (player != null) {
      MediaLog.traceEntry(String.format(Locale.US, "%d", player.getVideoWidth()));
      return player.getVideoWidth();
    }
    MediaLog.traceEntry(String.format(Locale.US, "0"));
    return 0;
  }
  
  /**
   * Returns live status of stream
   * 
   * @return true or false
   */
  public boolean isLive() throws IllegalStateException {
    MediaLog.traceExit("");

    MediaLog.traceEntry(String.format(Locale.US, "%s", player.isLiveStream()));
    return  player.isLiveStream();
  }

  /**
   * Checks whether the MediaPlayer is looping or non-looping.
   *
   * @return true if the MediaPlayer is currently looping, false otherwise
   */
  public boolean isLooping() {
    MediaLog.traceExit("");
    if (player != null) {
      MediaLog.traceEntry(String.format(Locale.US, "%s", player.isLooping()));
      return player.isLooping();
    }
    MediaLog.traceEntry("false");
    return false;
  }

  /**
   * Checks the playing status of the playback.
   *
   * @return true if playing, false otherwise
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public boolean isPlaying() {
    MediaLog.traceExit("");
    checkPlayerState();
    MediaLog.traceEntry(String.format(Locale.US, "%s", player.isPlayingNow()));
    return player.isPlayingNow();
  }

  /**
   * Pauses playback after the MediaPlayer is started.
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void pause() throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, ""));
    checkPlayerState();
    setWakeLockHeld(false);
    player.pause();
    MediaLog.traceEntry("<void>");
  }

  /**
   * Prepares the data source for playback.
   *
   * @throws IOException if it is called in an invalid state.
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void prepare() throws IOException, IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, ""));
    checkPlayerState();
    showAlertView();

    // With server ads set, preparation goes through the ads path, and neither prepare nor
    // finishPrepare is called here.
    if (serverAds != null) {
      player.prepareEmptySource(false);
      MediaLog.traceEntry("<void>");
    }
    else {
      player.prepare(-1, false);
      player.applySeekParameters();
      MediaLog.traceEntry("<void>");
    }
  }

  /**
   * Prepares the data source for playback asynchronously.
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void prepareAsync() throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, ""));
    prepareAsync(-1, null);
    MediaLog.traceEntry("<void>");

  }

  /**
   * Prepares the data source for playback asynchronously.
   *
   * @param startPos Start position
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void prepareAsync(int startPos) throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "startTime: %s", startPos));
    prepareAsync(startPos, null);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Prepares the data source for playback asynchronously.
   *
   * @param startPos Start position
   * @param playerConfiguration Player configuration options
   *
   * @throws IllegalStateException if it is called in an invlid state
   * @throws IllegalArgumentException if the playback configuration for the media is not valid
   */
  public void prepareAsync(final int startPos, PlayerConfiguration playerConfiguration) throws IllegalStateException, IllegalArgumentException {
    MediaLog.traceExit(String.format(Locale.US, "startTime: %s, playerConfiguration: %s", startPos, playerConfiguration));
    checkPlayerState();
    showAlertView();

    // Applied before either prepare path, so both see the configuration.
    player.setConfiguration(playerConfiguration);

    if (serverAds != null) {
      player.prepareEmptySource(true);
      MediaLog.traceEntry("<void>");
    }
    else {
      player.prepare(startPos, true);
      player.applySeekParameters();
      MediaLog.traceEntry("<void>");
    }
  }

  /**
   * Prepares the data source for playback asynchronously.
   *
   * @param playerConfiguration Player configuration options
   *
   * @throws IllegalStateException if it is called in an invlid state
   * @throws IllegalArgumentException if the playback configuration for the media is not valid
   */
  public void prepareAsync(final PlayerConfiguration playerConfiguration) throws IllegalStateException, IllegalArgumentException {
    MediaLog.traceExit(String.format(Locale.US, "playerConfiguration: %s", playerConfiguration));
    prepareAsync(-1, playerConfiguration);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Releases resources associated with this MediaPlayer object.
   */
  public void release() {
    MediaLog.traceExit("");
    if (player != null) {
      player.release();
    }
    if (clientAds != null) {
      clientAds.release();
    }
    if (serverAds != null) {
      serverAds.release();
    }
    // The wake lock and keep-screen-on are cleared before the alert view and subtitle loading are
    // torn down.
    setWakeLockHeld(false);
    updateKeepScreenOn();
    clearAlertView();
    stopTimedTextLoading();

    // The timer is nulled, so later startTimedTextLoading calls do nothing and no new subtitle
    // tasks are scheduled.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
    MediaLog.traceEntry("<void>");
  }

  /**
   * Resets the MediaPlayer to its uninitialized state.
   */
  public void reset() {
    MediaLog.traceExit("");

    if (player != null) {
      player.reset();
    }
    if (clientAds != null) {
      clientAds.release();
    }
    if (serverAds != null) {
      serverAds.release();
    }
    setWakeLockHeld(false);
    stopTimedTextLoading();
    // Zeroing the text-track count means a source added before the next preparation is
    // auto-selected once loaded.
    timedTextTrackCount = 0;
    audioTrackCount = 0;
    videoTrackCount = 0;
    // Drops undelivered events, so callbacks from the previous source do not reach listeners after
    // the reset.
    if (eventHandler != null) {
      eventHandler.removeCallbacksAndMessages(null);
    }
    clearAlertView();
    MediaLog.traceEntry("<void>");
  }

  /**
   * Seeks to specified time position.
   *
   * @param msec the offset in milliseconds from the start to seek to
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void seekTo(int msec) throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "msec: %d", msec));
    checkPlayerState();

    player.seekTo(msec, false);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Selects a specific index of audio, video, or subtitle track to be displayed.
   *
   * @param index the index of the track to be selected. The valid range of the
   * index is 0..total number of track.
   * @param representations the representations to select, or null for all of them.
   *
   * @throws IllegalStateException if it is called in an invalid state
   *
   * @see #getTrackInfo
   */
  public void selectTrack(int index, int[] representations) throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "index: %d, representations: %s", index, Arrays.asList(new int[][]{representations})));
    checkPlayerState();

    final TrackInfo[] trackInfos = collectTrackInfo();
    final TimedTextLoader loader = timedTextLoader;

    if (loader == null) {
      throw new IllegalStateException("Invalid state");
    }
    final List<TrackInfo> ttTrackInfos = loader.getTrackInfos();

    // Indices span the player tracks from collectTrackInfo followed by the loader's tracks.
    // Example: 2 video, 3 audio and 1 text from the player plus 2 loaded subtitles gives 0..5 for
    // the player and 6..7 for the loader. Index 7 therefore means loader position 1, and 8 or
    // above is rejected.
    if ((index >= trackInfos.length && index - trackInfos.length >= ttTrackInfos.size()) ||
        index < 0) {
      throw new IllegalArgumentException("Invalid select index : " + index);
    }
    if (index < trackInfos.length) {
      int[] formatsToSelect = representations;
      boolean renderNow = true;

      // With no representations given, every representation of the track is selected and applied
      // at once (renderNow true). With an explicit list, renderNow is false.
      if (formatsToSelect == null) {
        formatsToSelect = new int[trackInfos[index].getRepresentations().length];
        for (int i = 0; i < formatsToSelect.length; i++) {
          formatsToSelect[i] = i;
        }
      }
      else {
        renderNow = false;
      }

      if (ttTrackInfos.size() > 0 &&
          trackInfos[index].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
        // selectSubtitleTrack(0, false) clears every loader track: position 0 is set to false and
        // all other positions are always cleared. A player text track and a loaded subtitle
        // therefore never render together.
        timedTextLoader.selectSubtitleTrack(0, false);
      }
      player.selectTracks(trackInfos[index].mRedndererIndex, trackInfos[index].mTrackIndex, formatsToSelect, renderNow);
    }
    else {
      // Selecting a loaded subtitle first disables every player text track, so only one subtitle
      // source renders.
      for (int i = 0; i < trackInfos.length; i++) {
        if (trackInfos[i].getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
          player.clearTrackSelection(trackInfos[i].mRedndererIndex, trackInfos[i].mTrackIndex);
        }
      }
      timedTextLoader.selectSubtitleTrack(index - trackInfos.length, true);
    }
    MediaLog.traceEntry("<void>");
  }

  /**
   * Set the alert view container for showing the alert of QoE (Quality of Experience).
   * <p>
   * This setup API should be called before {@link #prepareAsync} or {@link #prepare} for
   * allowing alerting messages on the viewGroup at the time of playback.
   *
   * @param container added view container for showing alert message when the QoE setting is enable.
   */
  public void setAlertView(ViewGroup container) throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "viewGroup: %s", container));
    checkPlayerState();
    alertContainer = container;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Set the audio session ID.
   *
   * @param sessionId the audio session ID.
   *
   * @throws IllegalStateException if it is called in an invalid state
   *
   * @see #getAudioSessionId
   */
  public void setAudioSessionId(int sessionId) {
    MediaLog.traceExit(String.format(Locale.US, "sessionId: %d", sessionId));
    checkPlayerState();
    player.setAudioSessionId(sessionId);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Set informations for the content that will be played for QoE measurement.
   *
   * @param contentInfo correct information should be included.
   */
  public void setContentInfo(Map<String, String> contentInfo) {
    MediaLog.traceExit(String.format(Locale.US, "contentInfo: %s", contentInfo.toString()));
    checkPlayerState();
    player.setCustomHeaders(contentInfo);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Sets the data source as a content Uri.
   *
   * @param context context to use when resolving the Uri
   * @param uri the content URI to play
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void setDataSource(Context context, Uri uri)
      throws IOException, IllegalArgumentException, IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "context: %s, uri: %s", context, uri));
    setDataSource(context, uri, null);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Sets the data source as a content Uri.
   *
   * @param context context to use when resolving the Uri
   * @param uri the content URI to play
   * @param headers the headers to be sent with the request, or null
   * @throws IllegalArgumentException if the Uri is null
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void setDataSource(Context context, Uri uri, Map<String,String> headers)
      throws IOException, IllegalArgumentException, IllegalStateException {
    if (uri == null) {
      throw new IllegalArgumentException("uri is null.");
    }
    MediaLog.traceExit(String.format(Locale.US, "context: %s, uri: %s, headers: %s", context, uri.toString(), (headers != null) ? headers.toString() : null));
    checkPlayerState();

    Config.initUserAgent(context);
    // Starting the loader here lets getTrackInfo and selectTrack work once a source is set.
    startTimedTextLoading();

    // Kept for showAlertView, which needs a context to build the alert view.
    this.context = context;
    player.setDataSource(context, uri.toString(), headers);
    MediaLog.traceEntry("<void>");

  }

  /**
   * Sets the {@link SurfaceHolder} to use for displaying the video
   * portion of the media.
   *
   * @param surfaceHolder SurfaceHolder
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void setDisplay(SurfaceHolder surfaceHolder) {
    MediaLog.traceExit(String.format(Locale.US, "surfaceHolder: %s", surfaceHolder));
    checkPlayerState();

    this.surfaceHolder = surfaceHolder;
    player.setVideoSurfaceHolder(surfaceHolder);

    updateKeepScreenOn();
    MediaLog.traceEntry("<void>");
  }

  /**
   * Sets the value of a DRM configuration entry.
   */
  public void setDrmConfig(String name, String value) {
    MediaLog.traceExit(String.format(Locale.US, "name: %s, value: %s", name, value));
    AppSettings.getInstance().setValue(translateDrmKey(name), value);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Set HDR content flag
   * @param hdrContents true | false
   */
  public void setHdrContent(boolean hdrContents) throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "isHdrContent: %s", hdrContents));
    if (player == null)
      return;
    player.setHdrContent(hdrContents);
    MediaLog.traceEntry("<void>");
  }

  public void setHttpDataConnectTimeout(int msec) {
    // Any negative value means 8000 ms. Zero is passed through as given.
    if (msec < 0) {
      msec = 8000;
    }
    player.setConnectTimeoutMs(msec);
  }

  public void setHttpDataSourceReadTimeout(int msec) {
    // Any negative value means 8000 ms. Zero is passed through as given.
    if (msec < 0) {
      msec = 8000;
    }
    player.setReadTimeoutMs(msec);
  }

  /**
   * Sets the player to be looping or non-looping.
   *
   * @param looping whether to loop the media from beginning to end
   */
  public void setLooping(boolean looping) {
    MediaLog.traceExit(String.format("looping: %s", looping));

    if (player != null) {
      player.setLooping(looping);
    }
    MediaLog.traceEntry("<void>");

  }


  /**
   * Set the MediaClientAds instance for providing ad features on the client side.
   *
   * @param mediaClientAds instance to adds player class.
   */
  public void setMediaClientAds(MediaClientAds mediaClientAds) {
    MediaLog.traceExit(String.format(Locale.US, "mediaClientAds: ", mediaClientAds));
    if (player != null) {
      clientAds = mediaClientAds;
      clientAds.attachPlayer(player);
      player.setMediaClientAds(clientAds);
    }
    MediaLog.traceEntry("<void>");
  }

  /**
   * Sets the MediaServerAds instance for providing ad features on the server side.
   *
   * @param mediaServerAds instance to adds player class.
   * @throws IllegalArgumentException if mediaServerAds is null
   */
  public void setMediaServerAds(MediaServerAds mediaServerAds) throws IllegalArgumentException, IllegalStateException {
    if (mediaServerAds == null) {
      throw new IllegalArgumentException("mediaServerAds is null.");
    }
    MediaLog.traceExit(String.format(Locale.US, "mediaServerAds: ", mediaServerAds));
    serverAds = mediaServerAds;
    // The ads object's context replaces any context stored by setDataSource.
    context = mediaServerAds.getContext();
    if (player != null) {
      serverAds.attachPlayer(player);
      player.initialize(context, serverAds.getEventHandler());
    }

    Config.initUserAgent(context);
    startTimedTextLoading();
    MediaLog.traceEntry("<void>");
  }

  /**
   * Sets the native plugin.
   * @param nativePlugin Plugin according to platform
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void setNativePlugin(NativePlugin nativePlugin) throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "plugin: %s", nativePlugin));
    checkPlayerState();
    player.setPlugin(nativePlugin);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Register a callback to be invoked when the status of a network
   * stream's buffer has changed.
   *
   * @param listener the callback that will be run
   */
  private OnBufferingUpdateListener bufferingUpdateListener;
  public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    bufferingUpdateListener = listener;
    MediaLog.traceEntry("");
  }

  /**
   * Register a callback to be invoked when the end of a media source
   * has been reached during playback.
   *
   * @param listener the callback that will be run
   */
   private OnCompletionListener completionListener;

  public void setOnCompletionListener(OnCompletionListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    completionListener = listener;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Register a callback to be invoked when an error has happened.
   *
   * @param listener the callback that will be run
   */
  private OnErrorListener errorListener;
  public void setOnErrorListener(OnErrorListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    errorListener = listener;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Register a callback to be invoked for message indicating
   * information during the streaming.
   *
   * @param listener the callback that will be run
   */
  private OnInfoListener infoListener;
  public void setOnInfoListener(OnInfoListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    infoListener = listener;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Register a callback to be invoked when the license invocation completed.
   *
   * @param listener the callback that will be run
   */
  private OnLicenseAcquiredListener licenseAcquiredListener;
  public void setOnLicenseAcquiredListener(OnLicenseAcquiredListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    licenseAcquiredListener = listener;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Register a callback to be invoked when the media source is ready
   * for playback.
   *
   * @param listener the callback that will be run
   */
  private OnPreparedListener preparedListener;
  public void setOnPreparedListener(OnPreparedListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    preparedListener = listener;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Register a callback to be invoked when the QoE alert messages are received.
   *
   * @param listener the callback that will be run
   */
  private OnQoEAlertListener qoeAlertListener;
  public void setOnQoEAlertListener(OnQoEAlertListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    qoeAlertListener = listener;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Register a callback to be invoked when a seek operation has been completed.
   *
   * @param listener the callback that will be run
   */
  private OnSeekCompleteListener seekCompleteListener;
  public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    seekCompleteListener = listener;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Sets the callback to be invoked when timed text cues are available for display.
   *
   * @param listener the callback that will be run
   */
  OnTimedTextCuesListener timedTextCuesListener;
  public void setOnTimedTextCuesListener(OnTimedTextCuesListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    timedTextCuesListener = listener;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Sets the callback to be invoked when a TimedText is available for display.
   *
   * @param listener the callback that will be run
   */
  private OnTimedTextListener timedTextListener;
  public void setOnTimedTextListener(OnTimedTextListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    timedTextListener = listener;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Register a callback to be invoked when the video size is known or updated.
   *
   * @param listener the callback that will be run
   */
  private OnVideoSizeChangedListener videoSizeChangedListener;
  public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    MediaLog.traceExit(String.format(Locale.US, "listener: %s", listener));
    videoSizeChangedListener = listener;
    MediaLog.traceEntry("<void>");
  }

  /**
   * Control whether we should use the attached SurfaceHolder to keep the
   * screen on while video playback is occurring.
   *
   * @param screenOn Supply true to keep the screen on, false to allow it
   * to turn off.
   */
  public void setScreenOnWhilePlaying(boolean screenOn) {
    MediaLog.traceExit(String.format(Locale.US, "screenOn: %s", screenOn));
    // Only a real change refreshes the surface holder.
    if (screenOnWhilePlaying != screenOn) {
        screenOnWhilePlaying = screenOn;
        updateKeepScreenOn();
    }
    MediaLog.traceEntry("<void>");
  }

  /**
   * Sets the playback speed.
   *
   * @param speed the playback speed
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void setSpeed(int speed) throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, "speed: %d", speed));
    checkPlayerState();
    player.setSpeed(speed);
    MediaLog.traceEntry("<void>");
  }

  /**
   * Sets the {@link android.view.Surface} to be used as the sink for the video
   * portion of the media.
   *
   * @param surface The {@link android.view.Surface} to be used for the
   * video portion of the media.
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void setSurface(Surface surface) {
    MediaLog.traceExit(String.format(Locale.US, "surface: %s", surface));
    checkPlayerState();

    // Drawing to a raw Surface drops the holder, so keep-screen-on no longer applies until
    // setDisplay is called again.
    surfaceHolder = null;
    player.setVideoSurface(surface);
    MediaLog.traceEntry("<void");
  }

  /**
   * Sets video scaling mode. Other modes are ignored.
   * @param mode The mode to use. Either {@link #VIDEO_SCALING_MODE_SCALE_TO_FIT} or
   * {@link #VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING}.
   */
  public void setVideoScalingMode(int mode) {
    MediaLog.traceExit(String.format(Locale.US, "mode: %d", mode));
    checkPlayerState();

    // Any other mode value is ignored without an error.
    if (mode == VIDEO_SCALING_MODE_SCALE_TO_FIT ||
        mode == VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
      player.setScalingMode(mode);
    }
    MediaLog.traceEntry("<void>");
  }

  /**
   * Sets the player's volume.
   *
   * @param leftVolume left volume scalar
   * @param rightVolume right volume scalar
   */
  public void setVolume(float leftVolume, float rightVolume) {
    MediaLog.traceExit(String.format(Locale.US, "leftVolume: %s, rightVolume: %s", leftVolume, rightVolume));
    if (player != null) {
      player.setAudioBalance(leftVolume, rightVolume);
    }
    MediaLog.traceEntry("<void>");

  }

  /**
   * Starts or resumes playback.
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void start() throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, ""));
    checkPlayerState();
    setWakeLockHeld(true);
    player.start2();
    MediaLog.traceEntry("<void>");
  }

  /**
   * Stops playback.
   *
   * @throws IllegalStateException if it is called in an invalid state
   */
  public void stop() throws IllegalStateException {
    MediaLog.traceExit(String.format(Locale.US, ""));
    checkPlayerState();
    setWakeLockHeld(false);
    player.stop();
    MediaLog.traceEntry("<void>");
  }

  private final class EventHandler extends Handler {
    private MediaPlayer player;

    public EventHandler(MediaPlayer player, Looper looper) {
      super(looper);
      this.player = player;
    }

    /**
     * Called to communicate error.
     */
    private void handleError(int what, int extra, Throwable e) {
      // Logs the error, offers it to the error listener, and then drops the wake lock whether or
      // not the listener handled it.
      boolean error_was_handled = false;

      MediaLog.e(TAG, "Error (" + what + "," + extra + "," + Integer.toHexString(extra) + ")");

      if (errorListener != null) {
        MediaLog.logApiCall(String.format(Locale.US, "onError(%s, %s, %s, %s)", player, what, extra, e));
        error_was_handled = errorListener.onError(player, what, extra, e);
      }

      // Unhandled errors complete the playback
      if (completionListener != null && !error_was_handled) {
        completionListener.onCompletion(player);
      }

      // Release lock on stop or error
      setWakeLockHeld(false);
    }

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == MEDIA_INFO) {
        MediaLog.d(TAG, "Info (" + msg.arg1 + " " + infoCodeToString(msg.arg1) + "," + msg.arg2 + "," + msg.obj + ")");

        if (infoListener != null) {
          MediaLog.logApiCall(String.format(Locale.US, "onInfo(%s, %s, %s, %s)", player, msg.arg1, msg.arg2, msg.obj));
          // The four-argument onInfo is tried first. The deprecated three-argument form is called
          // only when it returns false.
          if (!infoListener.onInfo(player, msg.arg1, msg.arg2, msg.obj)) {
            MediaLog.logApiCall(String.format(Locale.US, "onInfo(%s, %s, %s)", player, msg.arg1, msg.arg2));
            infoListener.onInfo(player, msg.arg1, msg.arg2);
          }
        }
      }
      else {
        switch (msg.what) {
          case 0:
            // no-op message
            break;

          case MEDIA_BUFFERING_UPDATE:
            MediaLog.d(TAG, "MEDIA_BUFFERING_UPDATE event, " + msg.arg1);
            if (bufferingUpdateListener != null) {
              MediaLog.logApiCall(String.format(Locale.US, "onBufferingUpdate(%s, %s)", player, msg.arg1));
              bufferingUpdateListener.onBufferingUpdate(player, msg.arg1);
            }
            break;

          case MEDIA_ERROR:
            handleError(msg.arg1, msg.arg2, (Throwable)msg.obj);
            // The loader is stopped after any error. timedTextLoader is then null, so
            // getTrackInfo, selectTrack and deselectTrack throw until a new source starts it
            // again.
            stopTimedTextLoading();
            break;

          case MEDIA_PLAYBACK_COMPLETE:
            MediaLog.d(TAG, "MEDIA_PLAYBACK_COMPLETE event");
            if (completionListener != null) {
              MediaLog.logApiCall(String.format(Locale.US, "onCompletion(%s)", player));
              completionListener.onCompletion(player);
            }
            setWakeLockHeld(false);
            break;

          case MEDIA_PREPARED:
            MediaLog.d(TAG, "MEDIA_PREPARED event");

            int vt = 0, at = 0, tt = 0;

            try {
              // getTrackInfo throws IllegalStateException when no loader exists. The counts then
              // stay 0 and onPrepared is still delivered.
              for (TrackInfo trackInfo : getTrackInfo()) {
                vt += (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_VIDEO) ? 1 : 0;
                at += (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) ? 1 : 0;
                tt += (trackInfo.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) ? 1 : 0;
              }
            }
            catch (IllegalStateException ex) {
              MediaLog.w(TAG, "MediaPlayer already released.", ex);
            }
            videoTrackCount = vt;
            audioTrackCount = at;
            // timedTextTrackCount is later passed to setChannelIndex by
            // addTimedTextSource(Context, ...), which decides whether the first loaded subtitle is
            // auto-selected.
            timedTextTrackCount = tt;

            if (preparedListener != null) {
              MediaLog.logApiCall(String.format(Locale.US, "onPrepared(%s)", player));
              preparedListener.onPrepared(player);
            }
            break;

          case MEDIA_SEEK_COMPLETE:
            MediaLog.d(TAG, "MEDIA_SEEK_COMPLETE event");
            if (seekCompleteListener != null) {
              MediaLog.logApiCall(String.format(Locale.US, "onSeekComplete(%s)", player));
              seekCompleteListener.onSeekComplete(player);
            }
            return;

          case MEDIA_SET_VIDEO_SIZE:
            MediaLog.d(TAG, "MEDIA_SET_VIDEO_SIZE event, " + msg.arg1 + ", " + msg.arg2);
            if (videoSizeChangedListener != null) {
              MediaLog.logApiCall(String.format(Locale.US, "onVideoSizeChanged(%s, %s, %s)", player, msg.arg1, msg.arg2));
              videoSizeChangedListener.onVideoSizeChanged(player, msg.arg1, msg.arg2);
            }
            return;

          case MEDIA_QOE_ALERT:
            MediaLog.d(TAG, "MEDIA_QOE_ALERT event");
            if (qoeAlertListener != null) {
              // QoE messages are handled only when a QoE listener is set. A String goes to the
              // listener. A QOEMessage is drawn on the alert view without calling the listener.
              if (msg.obj instanceof String) {
                MediaLog.logApiCall(String.format(Locale.US, "onQoEAlert(%s, %s)", player, msg.obj));
                qoeAlertListener.onQoEAlert(player, (String)msg.obj);
              }
              else if (msg.obj instanceof IbisPlayer.QOEMessage) {
                IbisPlayer.QOEMessage qoeMessage = (IbisPlayer.QOEMessage)msg.obj;

                MediaLog.i(TAG, "QoE:AlertInfo: " + qoeMessage.alertInfo);
                MediaLog.i(TAG, "QoE:ViewInfo:  " + qoeMessage.viewInfo);

                // alertView is created on the main thread under the same lock, so reading it here
                // also takes the lock.
                synchronized (lock) {
                  if (alertView != null) {
                    alertView.showAlert(qoeMessage.alertInfo, qoeMessage.viewInfo, qoeMessage.charset, 10000);
                  }
                }
              }
            }
            break;

          case MEDIA_TIMED_TEXT:
            if (timedTextListener == null) {
              return;
            }
            // A null object is delivered as an empty TimedText, which tells the listener to clear
            // what it shows.
            if (msg.obj == null) {
              timedTextListener.onTimedText(player, new TimedText(""));
            }
            else {
              TimedText timedText;

              if (msg.obj instanceof TimedText) {
                timedText = (TimedText) msg.obj;
              }
              else if (msg.obj instanceof Parcel) {
                // The Parcel is recycled right after its contents are read, so it must not be used
                // after this point.
                timedText = new TimedText((Parcel) msg.obj);
                ((Parcel) msg.obj).recycle();
              }
              else {
                MediaLog.w(TAG, "Illegal object type for the timed text: " + msg.obj.getClass().getSimpleName());
                return;
              }
              MediaLog.d(TAG,"onTimedText(@" + timedText.getStartTime() + " [" + timedText.getText() + "])");
              MediaLog.logApiCall(String.format(Locale.US, "onTimedText(%s, %s)", player, timedText));
              timedTextListener.onTimedText(player, timedText);
            }
            return;

          case MEDIA_TIMED_TEXT_CUES:
            OnTimedTextCuesListener listener = timedTextCuesListener;

            if (listener == null) {
              return;
            }
            if (msg.obj == null) {
              listener.onTimedTextCues(player, new ArrayList<>());
            }
            else {
              // The cue listener in initPlayer posts this object, so it must be a list of ExoPlayer
              // text cues or null here.
              List<com.google.android.exoplayer2.text.Cue> aList = (List<com.google.android.exoplayer2.text.Cue>)msg.obj;
              List<Cue> cues = new ArrayList<>(aList.size());

              for (com.google.android.exoplayer2.text.Cue nativeCue : aList) {
                cues.add(Cue.fromNative(nativeCue));
              }
              MediaLog.logApiCall(String.format(Locale.US, "onTimedTextCues(%s, %s)", player, cues));
              timedTextCuesListener.onTimedTextCues(player, cues);
            }
            return;

          case MEDIA_LICENSE_RESPONSE:
            MediaLog.d(TAG, "MEDIA_LICENSE_RESPONSE event");
            if (licenseAcquiredListener != null) {
              // The object must be a HashMap with "license-info" and "license-error" entries. arg2
              // carries the request ID given to the listener.
              Object object = ((HashMap)msg.obj).get("license-info");
              Throwable throwable = (Throwable)((HashMap)msg.obj).get("license-error");

              // Anything that is not a DrmKeyInfo, including null, is reported with a null response
              // and whatever error was stored.
              if (object != null && object instanceof DrmKeyInfo) {
                OnLicenseAcquiredListener.HttpResponse response = new OnLicenseAcquiredListener.HttpResponse(((DrmKeyInfo)object).statusCode, ((DrmKeyInfo)object).headers, ((DrmKeyInfo)object).body);
                MediaLog.logApiCall(String.format(Locale.US, "onLicenseAcquired(%s, %s, %s)", msg.arg2, response, throwable));
                licenseAcquiredListener.onLicenseAcquired(msg.arg2, response, throwable);
              }
              else {
                licenseAcquiredListener.onLicenseAcquired(msg.arg2, null, throwable);
                MediaLog.d(TAG, "key response is null or not valid");
              }
            }
            break;

          default:
            MediaLog.e(TAG, "Unknown message type " + msg.what);
            return;
        }
      }
    }
  }

  private static final String TAG = "MediaPlayer";

  public static final int MEDIA_ERROR_IO = -1004;
  public static final int MEDIA_ERROR_MALFORMED = -1007;
  public static final int MEDIA_ERROR_UNKNOWN = 1;
  public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
  public static final int MEDIA_INFO_BUFFERING_END = 702;
  public static final int MEDIA_INFO_BUFFERING_START = 701;
  public static final int MEDIA_INFO_CURRENT_PLAYING_BANDWIDTH = 100104;
  public static final int MEDIA_INFO_TIMEDTEXT_ERROR = 100201;
  public static final int MEDIA_INFO_KEY_CHANGE = 100108;
  public static final int MEDIA_INFO_LOAD_COMPLETE = 100109;
  public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
  public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;
  public static final int MEDIA_INFO_TIMEDTEXT_TRACK_CHANGED = 100001;
  public static final int MEDIA_INFO_TUNNELED_VIDEO_PLAYBACK_ENABLED = 100105;
  public static final int MEDIA_INFO_UNKNOWN = 1;
  public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;
  public static final int MEDIA_INFO_VIDEO_BUFFER_OVERFLOW = 100107;
  public static final int MEDIA_INFO_VIDEO_FRAME_DROP = 100106;
  public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
  public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

  private Handler mainHandler;
  private Timer timer;
  private IbisPlayer player;
  private EventHandler eventHandler;
  private Context context;
  private int audioTrackCount;
  private MediaClientAds clientAds;
  private MediaServerAds serverAds;
  private int timedTextTrackCount;
  private int videoTrackCount;
  private OnScreenAlertView alertView;
  private ViewGroup alertContainer;
  private TimedTextLoader timedTextLoader = null;
  private SurfaceHolder surfaceHolder;
}
