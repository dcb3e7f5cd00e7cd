/*
 * Wraps an ExoPlayer in a MediaPlayer-style state machine whose states run from 1 (IDLE) to 9
 * (END), with any other value shown as ERROR, all guarded by stateLock. A caller sets a source
 * with setDataSource or initialize, applies settings, and calls prepare(), which builds or reuses
 * the ExoPlayer and starts a MediaSourceBuilder. The builder's callback enters prepareMediaSource,
 * which picks an HLS, SmoothStreaming, DASH or progressive source and adds DRM, TTML subtitles and
 * client-side ads before handing it to the player's looper. IbisPlayerListener and
 * IbisComponentListener turn player, load, DRM, plugin and renderer callbacks into numbered
 * Messages for eventHandler and statusHandler, and into QoE records. The generation counter,
 * bumped by reset(), makes listeners built before a reset ignore later state and error callbacks.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.media.AudioTrack;
import android.media.DeniedByServerException;
import android.media.MediaDrmException;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.ResolvingDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.common.collect.ImmutableList;

import ini.dcm.mediaplayer.AppSettings;
import ini.dcm.mediaplayer.LoadPerformanceInformation;
import ini.dcm.mediaplayer.MediaClientAds;
import ini.dcm.mediaplayer.MediaServerAds;
import ini.dcm.mediaplayer.NonSilentResponse;
import ini.dcm.mediaplayer.PlayReadyAgent;
import ini.dcm.mediaplayer.PlayerConfiguration;
import ini.dcm.mediaplayer.common.TrackGroups;
import ini.dcm.mediaplayer.common.TrackSelectionManager;
import ini.dcm.mediaplayer.ibis.drm.DrmKeyInfo;
import ini.dcm.mediaplayer.ibis.drm.DrmKeyListener;
import ini.dcm.mediaplayer.ibis.drm.DrmUtil;
import ini.dcm.mediaplayer.ibis.drm.IbisDrmSessionManager2;
import ini.dcm.mediaplayer.ibis.drm.DrmLicenseCallback;
import ini.dcm.mediaplayer.ibis.drm.IbisMediaDrmCallback;
import ini.dcm.mediaplayer.ibis.drm.IbisMediaDrmFactory;
import ini.dcm.mediaplayer.ibis.js.DocomoServerException;
import ini.dcm.mediaplayer.ibis.plugin.Plugin;
import ini.dcm.mediaplayer.ibis.plugin.PluginUtil;
import ini.dcm.mediaplayer.ibis.upstream.IbisDataSourceFactory;
import ini.dcm.mediaplayer.metadata.MetaData;
import ini.dcm.mediaplayer.metadata.MetaDataBundle;
import ini.dcm.mediaplayer.plugin.JavaPlugin;
import ini.dcm.mediaplayer.plugin.JsPlugin;
import ini.dcm.mediaplayer.plugin.NativePlugin;
import ini.dcm.mediaplayer.plugin.NativePluginAdapter;
import ini.dcm.mediaplayer.plugin.PluginException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class IbisPlayer {
  private static final String tag = "IbisPlayer";

  /**
   * Process-wide flag read and written only inside the static synchronized initializeLibraries, so
   * the exception parsers are registered once however many players are built.
   */
  private static boolean initialized;

	private final Handler eventHandler;
	/**
	 * Monitor for playerState, prepared and awaitingPreparation. The constructor points it at the
	 * player itself. A synchronous prepare() or prepareEmptySource() waits on it, and the first
	 * READY or handleError notifies it.
	 */
	private final Object stateLock;

	/**
	 * State code as printed by stateToString: 1 IDLE, 2 INITIALIZED, 3 PREPARING, 4 PREPARED, 5
	 * STARTED, 6 PAUSED, 7 STOPPED, 8 COMPLETED, 9 END; handleError writes 10, which prints as
	 * ERROR. Every public method checks it under stateLock before it acts.
	 */
	private int playerState;
	
	private final String userAgent;

  private final MediaSourceBuilder.Callback mediaSourceBuilderCallback;
	
	/**
	 * Allow only one thread hold and wait for
	 * async initialization API completion such
	 * as prepare.
	 */
	private boolean awaitingPreparation;
  /**
   * Bumped by reset(). Each IbisPlayerListener keeps the value it was built with, and its
   * onPlaybackStateChanged and onPlayerError return early once the two differ, so a source
   * prepared before the reset can no longer change this player's state.
   */
  private volatile int generation;

  private Map<String, String> settings;

  private boolean pluginSessionOpen;

  private int videoWidth;
  private int videoHeight;

  /**
   * prepared turns true on the first READY that arrives while preparing is set; stop() and reset()
   * clear it, so a later synchronous prepare() blocks again until the next READY.
   */
  private boolean prepared;
  private boolean preparing;
  /**
   * seeking is set by a user seek (seekTo with forceExecute false) and cleared through
   * onSeekCompleted; seekOnResume is set by a forced seek and cleared by the next playback-state
   * callback.
   */
  private boolean seeking;
  private boolean seekOnResume;
  /**
   * Set when the URI starts with "http", which also covers "https". It gates the one-second
   * buffering progress loop and the 701/702 info events. Only the constructor sets it to false.
   */
  private boolean networkSource;

	private String uriString;
  /**
   * Request headers from setDataSource, each value wrapped in a one-element list; they reach the
   * builder and, when no sniff result exists, the media source.
   */
  private Map<String, List<String>> requestHeaders;
  private Map<String, String> customHeaders;

  private final CopyOnWriteArrayList<VideoListener> videoListeners;

	/**
	 * Cached ExoPlayer playback state. onPlaybackStateChanged compares the new state with it
	 * before updatePlaybackState overwrites it, and that comparison decides whether any event is
	 * sent.
	 */
	private int playbackState;
  private boolean playing;

  private NonSilentResponse nonSilentResponse = null;
	private String mimeType = null;
	private Context context;
	private IbisMediaSourceBuilder mediaSourceBuilder;
	/**
	 * Set when playback reaches ENDED without looping, so the next start2() first seeks to 0.
	 */
	private boolean replayFromStart;
  /**
   * Playback speed as a factor, 1.0 being normal. setSpeed divides its percent by 100 and getSpeed
   * rounds it back.
   */
  private float speed;
  /**
   * Last value passed to onPresentationHint; seekTo subtracts it from the duration to bound seek
   * targets.
   */
  private long presentationDelay;

  /**
   * TTML side sources queued while IDLE or INITIALIZED; prepareMediaSource merges them with the
   * main source and reset() empties the list.
   */
  private final List<ExternalSourceBundle> externalSources;

  private PlayerConfiguration playerConfiguration;

	private PlayerConfig playerOptions;
  private final HandlerThread handlerThread;
  /**
   * Handler on the dedicated HandlerThread. It receives renderer, media-source, DRM and plugin
   * events, and reset() and release() drop its pending messages.
   */
  private final Handler playbackHandler;
  private final boolean warmUpCodecs;
	private IbisComponentListener componentListener;
  /**
   * Drives the once-a-second buffering progress event; it runs on the looper current when the
   * player was built.
   */
  private final BufferingHandler bufferingHandler;

  private ExoPlayer exoPlayer;
  private Renderer[] renderers;
  private DefaultTrackSelector trackSelector;
  private TrackSelectionManager trackSelectionManager;
  private DrmSessionManager drmSessionManager;
  private IbisMediaDrmFactory mediaDrmFactory;
  private Surface surface;

  private Plugin plugin;
  private IbisPlayerListener playerEventListener;
  private QoEManager qoeManager;

  private Format videoFormat;
  private Format audioFormat;
  private DecoderCounters videoCounters;
  private DecoderCounters audioCounters;

  /**
   * Zero means no session yet. prepare() generates one when it is still 0; setAudioSessionId can
   * preset it while IDLE.
   */
  private int audioSessionId;

  /**
   * Only created on the pre-21 path of obtainAudioSessionId; it is kept open so the session id it
   * owns stays allocated, and release() frees it on that path.
   */
  private AudioTrack audioTrack;

  /**
   * Set when setSpeed runs during an ad; the ad loader's CONTENT_RESUME_REQUESTED event applies
   * the stored speed and clears it.
   */
  private boolean speedPendingAfterAd = false;

  private boolean looping;
  private boolean hdrContent;
  private boolean tunneledPlayback;

  private TransferListener transferListener;
  private DataSource.Factory dataSourceFactory;

  private final CodecInfo audioCodecInfo;
  private final CodecInfo videoCodecInfo;

  /**
   * Bitrate of the last video format reported through info 100104. prepare() and reset() set -1,
   * so the next positive bitrate is always reported.
   */
  private int lastVideoHeight;

  /**
   * Created anew in each prepare() with the configured startup estimate; QoEMonitor reads its
   * estimate and setSpeed passes it the speed.
   */
  private SlidingBandwidthMeter bandwidthMeter;

  private TextOutput cueListener;
  private MetadataOutput metadataListener;
  private VideoListener videoListener;
  private AudioRendererEventListener audioRendererListener;
  private VideoRendererEventListener videoRendererListener;

  private MediaClientAds mediaClientAds;
  private String adsConfigUrl;
  private AdViewProvider adsEventSource;
  private ImaAdsLoader imaAdsLoader;
  private ImaAdsLoader.Builder adsLoaderBuilder;
  /**
   * Computed only in setMediaClientAds from adsConfigUrl, adsEventSource and adsLoaderBuilder.
   * When true, prepareMediaSource wraps the source in an AdsMediaSource.
   */
  private boolean adsReady;
  private MediaClientAds.OnAdEventListener adEventListener;
  private MediaClientAds.OnAdErrorListener adErrorListener;

  private Player.Listener playerListener;
  /**
   * Set by prepareEmptySource when a player listener takes over without a URI; applySeekParameters
   * then returns without touching the player, and updateSourceUri clears it.
   */
  private boolean emptySourcePending;
  /**
   * Looper captured by prepareEmptySource; prepare() builds the ExoPlayer on it when set.
   */
  private Looper playerLooper;

  /**
   * Refreshed on each timeline change from the manifest type. It switches getPosition to
   * window-offset math and makes getDuration return C.TIME_UNSET.
   */
  private boolean isLive = false;
  private boolean timelineInitialized = false;

  /**
   * Read when prepare() builds the IbisDataSourceFactory; a change after that takes effect at the
   * next prepare().
   */
  private int connectTimeoutMs = 8000;
  private int readTimeoutMs = 8000;

  /**
   * Listener set through setVideoListener. The width it receives is already scaled by the pixel
   * aspect ratio, and onRenderedFirstFrame fires only for frames rendered to the surface the
   * player currently holds.
   */
  public interface VideoListener {
    // Called each time there's a change in the size of the video being rendered.
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onRenderedFirstFrame();
  }
	private static final class PlaybackParamsHolder {
		public final PlaybackParams params;

		public PlaybackParamsHolder(PlaybackParams params) {
			this.params = params;
		}
	}

  /**
   * Repeats event 3 once a second while bufferingUpdating is set. Stopping only clears the flag,
   * and the message already queued sees it and does not reschedule. The weak reference lets the
   * player be collected while a message waits.
   */
  public static class BufferingHandler extends Handler {
    static final int PERIODIC_STATUS_UPDATE = 1111;
    private boolean bufferingUpdating = false;
    WeakReference<IbisPlayer> player_ref;
    public BufferingHandler(Looper looper, IbisPlayer player) {
      super(looper);
      player_ref = new WeakReference<>(player);
    }
    private void bufferingUpdateStart() {
      bufferingUpdating = true;
      sendEmptyMessage(PERIODIC_STATUS_UPDATE);
    }
    private void bufferingUpdateStop() {
      bufferingUpdating = false;
    }
    @Override
    public void handleMessage(Message message) {
      switch (message.what) {
        case PERIODIC_STATUS_UPDATE:
          IbisPlayer player = player_ref.get();
          // Example: started at 0 s and stopped at 2.5 s, the messages at 0, 1 and 2 s each report
          // and requeue, and the one at 3 s finds the flag clear and ends the loop.
          if(player != null && bufferingUpdating) {
            player.reportBufferingProgress();
            sendEmptyMessageDelayed(PERIODIC_STATUS_UPDATE, 1000L);
          }
          break;
      }
    }
  }

  /**
   * Routes the builder's outcome back into the player: a result goes to prepareMediaSource, and a
   * failure goes to handleError, which moves to ERROR and wakes a waiting prepare().
   */
  private final class MediaSourceBuilderListener implements MediaSourceBuilder.Callback {
    @Override
    public void onMediaSourceBuildDone(String mimeType, SniffedManifest dataSource, Plugin.HttpRequest httpRequest) {
      prepareMediaSource(mimeType, dataSource, httpRequest);
    }

    @Override
    public void onMediaSourceBuildError(Exception e) {
      handleError(e);
    }
  }

  /**
   * Same as the two-argument constructor with codec warm-up off.
   */
  public IbisPlayer(final Handler eventHandler) {
    this(eventHandler, false);
  }

  /**
   * Starts a dedicated handler thread for playbackHandler; only release() quits it.
   * bufferingHandler reads the player, so it runs on the looper the player is used from: the
   * calling thread's, else the main one.
   */
  public IbisPlayer(final Handler eventHandler, boolean warmUp) {
    // The user agent comes from the AppSettings key "player.userAgent", with a built-in default
    // when that is empty. The new player starts IDLE with a default PlayerConfiguration, speed 1.0
    // and no audio session.
    String ua = AppSettings.getInstance().getString("player.userAgent");
    stateLock = this;
    playerState = 1;

    userAgent = TextUtils.isEmpty(ua) ? "NEO Player" : ua;

    mediaSourceBuilderCallback = new MediaSourceBuilderListener();

    initializeLibraries();
    context = null;
    externalSources = new ArrayList<>();
    this.eventHandler = eventHandler;
    handlerThread = new HandlerThread("NewIbisPlayerHandler");
    handlerThread.start();
    playbackHandler = new Handler(handlerThread.getLooper());
    warmUpCodecs = warmUp;
    bufferingHandler = new BufferingHandler(Util.getCurrentOrMainLooper(), this);

    audioSessionId = 0;

    audioAttributes = AudioAttributes.DEFAULT;
    audioStreamType = 1;

    generation = 0;

    settings = new HashMap<>();

    prepared = false;

    preparing = false;

    awaitingPreparation = false;

    seeking = false;

    seekOnResume = false;

    networkSource = false;
    pluginSessionOpen = false;

    videoWidth = 0;

    videoHeight = 0;

    uriString = null;

    videoListeners = new CopyOnWriteArrayList<>();

    playbackState = Player.STATE_IDLE;

    playing = false;

    nonSilentResponse = null;

    mimeType = null;

    mediaSourceBuilder = null;

    replayFromStart = false;

    speed = 1.0F;

    presentationDelay = 0L;

    // Options are taken from the configuration they belong to, so the two stay paired;
    // setConfiguration and reset() replace both together.
    playerOptions = (playerConfiguration = new PlayerConfiguration()).getPlayerOptions();

    audioCodecInfo = new CodecInfo();

    videoCodecInfo = new CodecInfo();

    lastVideoHeight = -1;
  }

  /**
   * Tears down the QoE side in order: device monitor first, then the QoEMonitor's pending
   * refreshes, then a blocking stop and release of the QoE manager, then the plugin session.
   * Called from handleError, reset() and release().
   */
  private void releaseResources() {
    DeviceStatusMonitor deviceStatusMonitor0 = deviceStatusMonitor;
    if (deviceStatusMonitor0 != null) {
      deviceStatusMonitor0.unregister();
      this.deviceStatusMonitor = null;
    }
    Handler qoeMonitor0 = qoeMonitor;
    if (qoeMonitor0 != null) {
      qoeMonitor0.removeCallbacksAndMessages(null);
      this.qoeMonitor = null;
    }
    QoEManager qoeManager0 = qoeManager;
    if (qoeManager0 != null) {
      qoeManager0.requestStopAndWait();
      qoeManager0.release();
    }
    this.qoeManager = null;
    // The flag is cleared before closeSession runs, so a close that throws is only logged and is
    // not tried again.
    if (pluginSessionOpen) {
      try {
        pluginSessionOpen = false;
        this.plugin.closeSession();
      } catch (Exception e) {
        MediaLog.debug(tag, "error while closing plugin: " + e);
      }
    }
  }

  /**
   * Moves IDLE to INITIALIZED without a URI and stores the status handler; prepareEmptySource and
   * the start and pause notices post to that handler. Any other state throws.
   */
  public void initialize(final Context context, final Handler statusHandler) {
    synchronized (stateLock) {
      if (this.playerState != 1) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
      this.playerState = 2;
    }
    this.context = context;
    this.statusHandler = statusHandler;
  }

  /**
   * Moves IDLE to INITIALIZED with a URI. Headers become one-element lists, so {"X-A": "1"} turns
   * into {"X-A": ["1"]}, and a null map turns into an empty one. Any other state throws.
   */
  public void setDataSource(final Context context, final String uri, final Map<String, String> headers) {
    synchronized (stateLock) {
      if (this.playerState != 1) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
      this.playerState = 2;
    }
    this.context = context;
    this.uriString = uri;
    this.requestHeaders = Collections.unmodifiableMap(toHeaderLists(headers));
    String lowerUri = uriString.toLowerCase();
    if (lowerUri.startsWith("http") || lowerUri.startsWith("https")) {
      networkSource = true;
    }
  }

  /**
   * Swaps the URI without a state check and clears emptySourcePending. A null or empty URI goes to
   * handleError as IllegalContentUriException, which handleError reports with error code -3001,
   * and the call returns false.
   */
  public boolean updateSourceUri(String uri) {
    if (uri != null && !uri.isEmpty()) {
      uriString = uri;
      emptySourcePending = false;
      String lowerUri = uri.toLowerCase();
      if (lowerUri.startsWith("http") || lowerUri.startsWith("https")) {
        networkSource = true;
      }
      return true;
    }
    handleError((Throwable) new MediaServerAds.IllegalContentUriException("uri is null."));
    return false;
  }

  /**
   * Allowed only while IDLE or INITIALIZED, since prepare() hands the plugin to the QoE manager,
   * the DRM callback and the media source builder.
   */
  public void setPlugin(NativePlugin nativePlugin) throws IllegalStateException {
    synchronized (stateLock) {
      if (!isInState(1, 2)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
    }
    this.plugin = new NativePluginAdapter(nativePlugin);
  }

  /**
   * Opens the plugin session at most once. When a JsPlugin fails to open, a JavaPlugin takes its
   * place and is opened instead; if that open also fails, the session stays closed and no
   * exception is thrown. A failure of any other plugin is rethrown as IllegalStateException.
   */
  private void openPluginSession() throws IllegalStateException {
    if (!pluginSessionOpen) {
      Plugin plugin0 = this.plugin;
      if (plugin0 != null) {
        boolean result = true;
        try {
          plugin0.openSession();
          pluginSessionOpen = true;
        } catch (Plugin.Exception pluginException) {
          Plugin plugin1 = this.plugin;
          if (plugin1 instanceof NativePluginAdapter
              && ((NativePluginAdapter) plugin1).getNativePlugin() instanceof JsPlugin) {
            // fall back to the Java plugin and retry.
            NativePlugin javaPlugin = new JavaPlugin(context);
            this.plugin = new NativePluginAdapter(javaPlugin);
            try {
              javaPlugin.openSession();
              pluginSessionOpen = true;
            } catch (PluginException e) {
            }
          } else {
            result = false;
          }
          if (!result) {
            throw new IllegalStateException(pluginException);
          }
        }
      }
    }
  }

  /**
   * Allowed from INITIALIZED or STOPPED; moves the player to PREPARING. With asyncCall false, the
   * call blocks until the player is ready or fails, unless it runs on the player's own looper.
   * With asyncCall true, completion is reported
   * through event 1 or event 100.
   */
  public void prepare(long startPositionMs, boolean asyncCall) {
    // Moves INITIALIZED or STOPPED to PREPARING under the lock. Any other state throws before
    // anything is built.
    synchronized (stateLock) {
      if (!isInState(2, 7)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
      playerState = 3;
    }
    // Lets the first positive video bitrate of this preparation be reported through info 100104.
    lastVideoHeight = -1;
    preparing = true;
    // Detaches the previous listener before a new one is built, so a reused ExoPlayer never
    // reports to two IbisPlayerListeners.
    Player player0 = exoPlayer;
    if (player0 != null) {
      IbisPlayerListener listener0 = playerEventListener;
      if (listener0 != null) {
        player0.removeListener(listener0);
      }
    }
    // Built before getOrCreateQoEManager and createDrmSessionManager, since both hand this
    // listener on to the plugin, the QoE manager and the DRM session manager.
    playerEventListener = new IbisPlayerListener(generation);
    // A missing URI ends the call with IllegalStateException after the move to PREPARING.
    if (TextUtils.isEmpty(uriString)) {
      throw new IllegalStateException();
    }
    getOrCreateQoEManager();
    drmSessionManager = createDrmSessionManager(mediaDrmFactory = createMediaDrmFactory(context, playerOptions), this.userAgent);
    // A configured startup bandwidth of -1 means 800000 bit/s as the meter's first estimate, used
    // until real transfers are measured.
    int initialBitrate = playerOptions.startupBandwidth;
    if (initialBitrate == -1) {
      initialBitrate = 800000;
    }
    // The same meter serves as the player's bandwidth meter and as the transfer listener of chunk
    // data sources, so chunk downloads feed its estimate.
    SlidingBandwidthMeter meter = new SlidingBandwidthMeter.Builder().setInitialBitrateEstimate(initialBitrate).build();
    bandwidthMeter = meter;
    transferListener = meter;
    // The selections read the bandwidth meter that the player is built with below.
    ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(10000, 25000, 25000, 1279, 719, 0.7F);
    // On the first prepare the selector is built from playerOptions: constrainToDisplaySize limits
    // tracks to the physical display size, otherwise the viewport limit is cleared.
    if (exoPlayer == null) {
      DefaultTrackSelector.Parameters.Builder parametersBuilder = new DefaultTrackSelector.Parameters.Builder(context);
      boolean constrainToDisplay = playerOptions.constrainToDisplaySize;
      if (constrainToDisplay) {
        parametersBuilder.setViewportSizeToPhysicalDisplaySize(context, constrainToDisplay);
      } else {
        parametersBuilder.clearViewportSizeConstraints();
      }
      // ABR stays on unless adaptiveEnabled is cleared.
      trackSelector = new DefaultTrackSelector(context, parametersBuilder.setForceHighestSupportedBitrate(!playerOptions.adaptiveEnabled).build(), trackSelectionFactory);
    }
    // A session id is generated only when none was set. On API 21+ the platform generates it;
    // older devices allocate it through a held AudioTrack. A result of -1 is logged and the id
    // stays 0.
    if (this.audioSessionId == 0) {
      int newSessionId;
      if (Util.SDK_INT >= 21) {
        newSessionId = Util.generateAudioSessionIdV21(context);
      } else {
        newSessionId = obtainAudioSessionId(0);
      }
      if (newSessionId != -1) {
        this.audioSessionId = newSessionId;
      } else {
        MediaLog.warn(tag, "failed to create an audio session id.");
      }
    }
    // Tunneling is requested only with a nonzero audio session id on API 21+; with id 0 it is
    // switched off even when tunneledPlayback is set.
    if (Util.SDK_INT >= 21 && tunneledPlayback) {
      trackSelector.setParameters(trackSelector.buildUponParameters().setTunnelingEnabled(this.audioSessionId != 0));
    }
    // A new manager is made each prepare over the same selector and factory; track selection calls
    // go through it.
    trackSelectionManager = new TrackSelectionManager(trackSelector, trackSelectionFactory);
    // Local URIs are opened by DefaultDataSourceFactory and other URIs by IbisDataSourceFactory,
    // which gets the user agent, the content URI, the meter and the current timeouts.
    dataSourceFactory = new DefaultDataSourceFactory(context, transferListener,
        new IbisDataSourceFactory(this.userAgent, Uri.parse(uriString), transferListener, connectTimeoutMs, readTimeoutMs));
    this.componentListener = new IbisComponentListener();
    // Dropping the cached metadata makes getMetaData rebuild it for the new content.
    metaData = null;
    // Extension renderers are off, video joining may take up to 3000 ms, and a failing decoder may
    // fall back to another one.
    RenderersFactory renderersFactory = new DefaultRenderersFactory(context).setExtensionRendererMode(0).setAllowedVideoJoiningTimeMs(3000L)
        .setEnableDecoderFallback(true);
    if (exoPlayer == null) {
      Handler handler0 = this.playbackHandler;
      IbisComponentListener listener1 = this.componentListener;
      // Renderers are created only with the first player and report on playbackHandler to
      // componentListener as video, audio, text and metadata output.
      renderers = renderersFactory.createRenderers(handler0, listener1, listener1, listener1, listener1);
    }
    com.google.android.exoplayer2.util.Log.setLogLevel(playerOptions.logLevel);
    // The builder is created once per reset cycle, holding the URI and headers current at that
    // point.
    if (mediaSourceBuilder == null) {
      mediaSourceBuilder = new IbisMediaSourceBuilder(context, uriString, requestHeaders, mediaSourceBuilderCallback, this.playbackHandler, plugin);
    }
    PlayerConfig options = playerOptions;
    int maxBufferMs = options.maxBufferDurationMs;
    int minBufferMs = options.minBufferDurationMs;
    int bufferForPlaybackMs = options.playbackBufferDurationMs;
    int bufferForPlaybackAfterRebufferMs = options.rebufferDurationMs;
    // Buffer bounds come from playerOptions, and the byte target is 26214400, which is 25 × 1024 ×
    // 1024 bytes, that is 25 MiB.
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(minBufferMs, maxBufferMs,
        bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
        .setTargetBufferBytes(26214400).build();
    // An existing player is reused across prepares, with the renderers, track selector, load control
    // and bandwidth meter of the first prepare.
    Player existingPlayer = exoPlayer;
    if (existingPlayer == null) {
      final Renderer[] renderers0 = renderers;
      ExoPlayer.Builder builder = new ExoPlayer.Builder(context, (h, v, a, t, m) -> renderers0).setTrackSelector(trackSelector)
          .setLoadControl(loadControl).setBandwidthMeter(meter);
      // A looper captured by prepareEmptySource takes priority; otherwise the builder's default
      // looper is used.
      Looper looper = playerLooper;
      if (looper != null) {
        builder.setLooper(looper);
      }
      exoPlayer = builder.build();
    } else {
      // A reused player is stopped so the new source replaces the old one.
      existingPlayer.stop();
    }
    // Message type 10 carries the session id to renderers of track types 1 and 2, that is audio
    // and video.
    int sessionId = this.audioSessionId;
    if (sessionId != 0) {
      sendRendererMessage(1, 10, Integer.valueOf(sessionId));
      sendRendererMessage(2, 10, Integer.valueOf(this.audioSessionId));
    }
    exoPlayer.addListener(playerEventListener);
    Player.Listener listener2 = playerListener;
    if (listener2 != null) {
      exoPlayer.addListener(listener2);
    }
    // Any sniff still running from an earlier prepare() is cancelled before the new build starts.
    mediaSourceBuilder.cancel();
    videoFormat = null;
    // Pushes a surface that was set before the player existed, or that survived a reset, to the
    // video renderers.
    applySurface(surface);
    updatePlaybackState();
    // A negative start position keeps the configured one; 5000 ms becomes 5,000,000 µs in
    // startPositionUs, which setMediaSource converts back.
    if (startPositionMs >= 0L) {
      playerOptions.startPositionUs = Util.msToUs(startPositionMs);
    }
    mediaSourceBuilder.buildMediaSource(this, dataSourceFactory);
    // A synchronous call blocks here until onPlaybackStateChanged marks the player prepared or
    // handleError reports a failure; both notify only while awaitingPreparation is set. prepared
    // is written under this same lock, so a preparation that already finished is seen here and no
    // wait happens. An interrupt ends the wait silently and the method returns. On the player's
    // own looper no wait happens, since the callbacks run on that looper.
    synchronized (stateLock) {
      try {
        if (!asyncCall && !prepared && Looper.myLooper() != exoPlayer.getApplicationLooper()) {
          awaitingPreparation = true;
          MediaLog.debug(tag, "should wait for the preparation done");
          stateLock.wait();
          awaitingPreparation = false;
        }
      } catch (InterruptedException ex) {
      }
    }
  }

  /**
   * Builder callback: chooses the source type by the sniffed MIME type, adds sniff headers, DRM,
   * TTML side sources and ads, tells the QoE manager the manifest URL and container type, and
   * hands the source to the player.
   */
  public void prepareMediaSource(String mimeType0, SniffedManifest dataSource, Plugin.HttpRequest httpRequest) {
    this.mimeType = mimeType0;
    // Without a sniff result the original URI is used, with the caller's headers joined back into
    // single values.
    Uri uri = dataSource != null ? dataSource.uri : Uri.parse(this.uriString);
    // The manifest and every segment are loaded with the headers the sniff was sent with.
    final Map<String, String> sniffHeaders = dataSource != null ? dataSource.dataSpec.httpRequestHeaders : PluginUtil.joinValues(requestHeaders);
    // Every DataSpec opened for this content gets the sniff headers added, both for manifests and
    // for segments.
    final ResolvingDataSource.Resolver addHeaders = spec -> spec.withAdditionalHeaders(sniffHeaders);
    final DataSource.Factory dataSourceFactory = new ResolvingDataSource.Factory(this.dataSourceFactory, addHeaders);
    MediaItem.Builder mediaItemBuilder = new MediaItem.Builder().setUri(uri);
    // The ad tag URI is attached to the MediaItem here and read back when the source is wrapped
    // below.
    if (this.adsReady) {
      Uri adUri = Uri.parse(this.adsConfigUrl);
      mediaItemBuilder.setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(adUri).build());
    }
    MediaItem mediaItem;
    MediaSource mediaSource0;
    // An empty MIME type gets a progressive source, and mimeType becomes "application/common" for
    // metadata.
    if (TextUtils.isEmpty(mimeType0)) {
      mediaItem = mediaItemBuilder.build();
      mediaSource0 = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).setDrmSessionManagerProvider(item -> drmSessionManager).createMediaSource(mediaItem);
      this.mimeType = "application/common";
    } else {
      switch (mimeType0) {
        case "application/vnd.apple.mpegurl": {
          mediaItem = mediaItemBuilder.setMimeType("application/x-mpegURL").build();
          // A retry count of -1 means 3 retries. The same default applies to the other stream
          // types.
          final int minLoadRetries = playerOptions.networkMinRetryCount;
          mediaSource0 = new HlsMediaSource.Factory(dataSourceFactory)
            .setExtractorFactory(new DefaultHlsExtractorFactory())
            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(minLoadRetries != -1 ? minLoadRetries : 3))
            .setDrmSessionManagerProvider(item -> drmSessionManager).createMediaSource(mediaItem);
          break;
        }
        case "application/vnd.ms-sstr+xml": {
          mediaItem = mediaItemBuilder.build();
          // A configured delay of -1 means 10000 ms behind the live edge for SmoothStreaming live
          // streams.
          final long liveEdgeLatencyMs = playerOptions.livePresentationDelayMs;
          final long liveEdgeLatencyLimitMs = liveEdgeLatencyMs == -1L ? 10000L : liveEdgeLatencyMs;
          final int minLoadRetries = playerOptions.networkMinRetryCount;
          // Manifests load through a factory without the transfer listener, so only chunk
          // downloads, which go through dataSourceFactory, feed the bandwidth meter.
          mediaSource0 = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory), new ResolvingDataSource.Factory(createDataSourceFactory(this.userAgent, false), addHeaders))
            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(minLoadRetries == -1 ? 3 : minLoadRetries)).setLivePresentationDelayMs(liveEdgeLatencyLimitMs)
            .setDrmSessionManagerProvider(item -> drmSessionManager).createMediaSource(mediaItem);
          break;
        }
        case "application/dash+xml": {
          mediaItem = mediaItemBuilder.setMimeType("application/dash+xml").build();
          final int minLoadRetries = playerOptions.networkMinRetryCount;
          mediaSource0 = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), new ResolvingDataSource.Factory(createDataSourceFactory(this.userAgent, false), addHeaders))
            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(minLoadRetries != -1 ? minLoadRetries : 3))
            .setDrmSessionManagerProvider(item -> drmSessionManager).createMediaSource(mediaItem);
          break;
        }
        default:
          mediaItem = mediaItemBuilder.build();
          mediaSource0 = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory()).setDrmSessionManagerProvider(item -> drmSessionManager).createMediaSource(mediaItem);
          break;
      }
    }
    // Load events of the main source are delivered on playbackHandler to the current listener,
    // which logs them and feeds QoE.
    mediaSource0.addEventListener(playbackHandler, playerEventListener);
    if (!externalSources.isEmpty()) {
      List<MediaSource> mediaSources = new ArrayList<>(externalSources.size());
      mediaSources.add(mediaSource0);
      for (final ExternalSourceBundle bundle : externalSources) {
        MediaSource contentMediaSource = null;
        // Only TTML side sources become media sources; other MIME types are skipped. Load errors
        // of the subtitle file count as end of stream, so a missing file does not stop playback.
        if ("application/ttml+xml".equals(bundle.mimeType)) {
          // text
          contentMediaSource = new SingleSampleMediaSource.Factory(dataSourceFactory).setTreatLoadErrorsAsEndOfStream(true).setTrackId("ttml").createMediaSource(new MediaItem.Subtitle(bundle.uri, bundle.mimeType, null), C.TIME_UNSET);
        }
        if (contentMediaSource != null) {
          contentMediaSource.addEventListener(playbackHandler, playerEventListener);
          mediaSources.add(contentMediaSource);
        }
      }
      // The merge happens only when at least one side source was accepted, so the main source is
      // never wrapped alone.
      if (mediaSources.size() > 1) {
        mediaSource0 = new MergingMediaSource(mediaSources.toArray(new MediaSource[mediaSources.size()]));
      }
    }
    // wrap ad if necessary
    if (adsReady) {
      // createAdsLoader blocks until the loader exists on the main thread; the wrapped source then
      // plays ads from the ad tag around the content.
      Uri adUri = mediaItem.localConfiguration.adsConfiguration.adTagUri;
      mediaSource0 = new AdsMediaSource(mediaSource0, new DataSpec(adUri), ImmutableList.of(mediaItem.mediaId, uri, adUri),
          new DefaultMediaSourceFactory(dataSourceFactory), createAdsLoader(mediaItem.localConfiguration.adsConfiguration), adsEventSource);
    }
    QoEManager qoe = qoeManager;
    if (qoe != null) {
      // notify the manifest url
      qoe.getData().setManifestUrl(httpRequest.origin);

      // notify the container type
      QoEData.ContainerType containerType;
      if (TextUtils.isEmpty(mimeType0)) {
        containerType = QoEData.ContainerType.unknown;
      } else {
        switch (mimeType0) {
          case "application/vnd.apple.mpegurl":
            containerType = QoEData.ContainerType.HttpLiveStreaming;
            break;
          case "application/vnd.ms-sstr+xml":
            containerType = QoEData.ContainerType.SmoothStreaming;
            break;
          case "application/dash+xml":
            containerType = QoEData.ContainerType.MpegDash;
            break;
          default:
            containerType = QoEData.ContainerType.unknown;
            break;
        }
      }
      qoe.getData().setContainerType(containerType);
    }
    // start playback
    setMediaSource(mediaSource0);
  }

  /**
   * Queues a side source while IDLE or INITIALIZED; the source is merged at the next
   * prepareMediaSource, in the order the calls were made.
   */
  public void addExternalSource(final Uri fileUri, final String mimeType, final Map<String, List<String>> headers) {
    if (!isInState(1, 2)) {
      MediaLog.warn(tag, "Player state is invalid : " +  stateToString());
      throw new IllegalStateException("Player state is invalid : " +  stateToString());
    }
    this.externalSources.add(new ExternalSourceBundle(fileUri, mimeType, headers));
  }

  /**
   * Copies play-when-ready and the playback state from ExoPlayer into the cached fields.
   */
  private void updatePlaybackState() {
		final boolean playing = exoPlayer.getPlayWhenReady();
		final int state = getPlaybackState();
		if (this.playing != playing || this.playbackState != state) {
      this.playing = playing;
			this.playbackState = state;
		}
	}

	/**
	 * Event 3 carries the current window index in arg1 and is sent only while the cached state is
	 * READY or BUFFERING.
	 */
	private void reportBufferingProgress() {
    int state = this.playbackState;
    if (state == Player.STATE_READY || state == Player.STATE_BUFFERING) {
      sendEventMessage(3, getCurrentWindowIndex(), 0);
    }
	}

	/**
	 * Ends a user seek: event 4 always; for network sources also info 702 and the QoE seek end,
	 * after the pending chunk sample is flushed.
	 */
	private void onSeekCompleted() {
    this.seeking = false;
    // notification for the media player task
    sendEmptyMessage(4);

		// notification for network monitor
    if (this.networkSource) {
  		sendEventMessage(200, 702, 0);
      QoEManager qoe = this.qoeManager;
      if (qoe != null) {
        qoe.getData().flushChunkSample();
        qoe.getData().recordSeekEnd();
      }
    }
  }

	/**
	 * Registers exception parsers that ExceptionParser uses in handleError, onLoadError and the
	 * DRM callback to turn throwables into a category and an error code.
	 */
	private static synchronized void initializeLibraries() {
		if (!initialized) {
			initialized = true;
			// exception category parsers
			ExceptionParser.addParser(CoreExceptionParser.getInstance());
			ExceptionParser.addParser(DrmErrorMapper.getInstance());
			ExceptionParser.addParser(msdk.smoothstreaming.ErrorMapper.getInstance());
			ExceptionParser.addParser(dash.source.DashErrorClassifier.getInstance());
		}
	}

  /**
   * Written on the main thread by the posted task and polled by createAdsLoader on the calling
   * thread, hence volatile.
   */
  private volatile boolean adsLoaderCreated;
  /**
   * The loader is released on the main thread, where it was built; the ad fields are cleared at
   * once, so adsReady stays false until setMediaClientAds runs again.
   */
  private void releaseAdsLoader() {
    if (imaAdsLoader != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (imaAdsLoader != null) {
            imaAdsLoader.setPlayer(null);
            imaAdsLoader.release();
            imaAdsLoader = null;
          }
        }
      });
    }
    this.mediaClientAds = null;
    this.adsConfigUrl = null;
    this.adsEventSource = null;
    this.adsLoaderBuilder = null;
    this.adsReady = false;
    this.adEventListener = null;
    this.adErrorListener = null;
  }

  /**
   * Clears the status handler and player listener, so after reset() initialize and
   * setPlayerListener must be called again before an empty-source prepare.
   */
  private void resetAdState() {
    this.statusHandler = null;
    this.playerListener = null;
    this.emptySourcePending = false;
  }

  /**
   * Returns null below API 18. The origin is the DRM_ORIGIN setting, or the app package name when
   * that setting is empty or cannot be read.
   */
  private DrmSessionManager createDrmSessionManager(IbisMediaDrmFactory mediaDrmFactory, String userAgent) {
    if (Util.SDK_INT < 18) {
      return null;
    }

    String origin;
    try {
      origin = playerConfiguration.getString("DRM_ORIGIN");
      if (TextUtils.isEmpty(origin)) {
        origin = this.context.getPackageName();
      }
    } catch (IllegalStateException e) {
      origin = this.context.getPackageName();
    }

    Plugin plugin0 = this.plugin;
    // A streaming plugin gets license requests through PluginDrmCallback; otherwise
    // DrmLicenseCallback uses plain HTTP without the transfer listener, so license traffic does
    // not change the bandwidth estimate.
    IbisMediaDrmCallback mediaDrmCallback = plugin0 != null && plugin0.isStreaming() ? new PluginDrmCallback(this.plugin, origin)
        : new DrmLicenseCallback(createHttpDataSourceFactory(userAgent, (TransferListener) null), origin);
    boolean multiSession = playerOptions.drmMultiSession;
    return new IbisDrmSessionManager2(this.context, mediaDrmFactory, mediaDrmCallback, null, this.playbackHandler, this.playerEventListener, multiSession);
  }

	/**
	 * Builds the ads loader on the main thread at most once per reset cycle, wiring ad errors and
	 * events to the app listeners and QoE, then polls every 100 ms until the task sets
	 * adsLoaderCreated.
	 */
	private ImaAdsLoader createAdsLoader(final MediaItem.AdsConfiguration adsConfig) {
    adsLoaderCreated = false;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (imaAdsLoader == null) {
          imaAdsLoader =
          adsLoaderBuilder.setAdErrorListener(new AdErrorEvent.AdErrorListener() {
            @Override
            public void onAdError(final AdErrorEvent adError) {
              if (adErrorListener != null) {
                // The app error listener receives the ad error code and message; QoE records the
                // same code.
                adErrorListener.onAdError(adError.getError().getErrorCodeNumber(), adError.getError().getMessage());
              }
              if (qoeManager != null)
                qoeManager.getData().setAdError(adError.getError().getErrorCodeNumber());
            }
          }).setAdEventListener(new AdEvent.AdEventListener() {
            @Override
            public void onAdEvent(final AdEvent adEvent) {
              if (adEventListener != null) {
                adEventListener.onAdEvent(MediaClientAds.Event.valueOf(adEvent.getType().toString()));
              }
              switch (adEvent.getType()) {
                case STARTED:
                  if (qoeManager != null)
                    qoeManager.getData().recordAdStart(adEvent.getAd().getAdId(), (int)getAdDuration());
                  break;
                case COMPLETED:
                  if (qoeManager != null)
                    qoeManager.getData().recordAdComplete(adEvent.getAd().getAdId(), (int)getAdDuration());
                  break;
                case SKIPPED:
                  if (qoeManager != null)
                    qoeManager.getData().recordAdSkip(adEvent.getAd().getAdId(), (int)getAdDuration());
                  break;
                case CLICKED:
                  if (qoeManager != null)
                    qoeManager.getData().recordAdClick(adEvent.getAd().getAdId(), (int)getAdDuration());
                  break;
                // A speed change made during an ad was only stored; it is applied now that
                // content resumes.
                case CONTENT_RESUME_REQUESTED:
                  if (speedPendingAfterAd) {
                    speedPendingAfterAd = false;
                    // The stored factor is turned back into a percent, so 1.5 becomes 150 and
                    // setSpeed applies 1.5 again.
                    setSpeed(Math.round(speed * 100));
                  }
                  break;
                default:
                  break;
              }
            }
          }).build();
          // Settings from mediaClientAds are applied once the loader exists, since setAdsDisabled
          // and setSnapbackPattern do nothing without it.
          imaAdsLoader.setPlayer(exoPlayer);
          if (mediaClientAds != null) {
            setAdsDisabled(mediaClientAds.getDisableAdsPlayback());
            setSnapbackPattern(mediaClientAds.getSnapbackPattern());
          }
          if (qoeManager != null)
            imaAdsLoader.setQoEManager(qoeManager);
        }
        adsLoaderCreated = true;
      }
    });
    // An interrupt during the sleep is only logged, and the loop keeps polling until the flag is
    // set.
    while (!adsLoaderCreated){
      try{
        Thread.sleep(100L);
      }catch (Exception e)
      {
        MediaLog.warn(tag, "error while waiting for the ClientSideAdsLoader to be created: " + e);
      }
    }
    return imaAdsLoader;
	}

  /**
   * With wantsTransferListener false the returned factory reports no transfers; the manifest
   * loaders use it that way.
   */
  private DataSource.Factory createDataSourceFactory(String userAgent, boolean wantsTransferListener) {
    TransferListener listener0 = wantsTransferListener ? this.transferListener : null;
    return new DefaultDataSourceFactory(context, listener0, createHttpDataSourceFactory(userAgent, listener0));
  }

  private HttpDataSource.Factory createHttpDataSourceFactory(String userAgent, TransferListener listener) {
    return new DefaultHttpDataSource.Factory().setUserAgent(userAgent).setTransferListener(listener);
  }

  /**
   * Public and static so unprovisionDrm can build the same factory without a player. The software
   * agent's storage path is set only on API 18+, when the configuration asks for it and
   * PlayReadyAgent reports availability; any failure there is logged and the plain factory is
   * returned.
   */
  public static IbisMediaDrmFactory createMediaDrmFactory(Context context, final PlayerConfig playerConfig) {
    IbisMediaDrmFactory factory = new IbisMediaDrmFactory(playerConfig);
    if (Util.SDK_INT >= 18) {
      if (playerConfig.softwarePlayReady && PlayReadyAgent.isAvailable()) {
        try {
          PlayReadyAgent.getInstance(context);
          factory.setDeviceStoreName(PlayReadyAgent.getDrmStoragePath(context));
        } catch (IllegalStateException | IOException | MediaDrmException e) {
          MediaLog.warn(tag, "Cannot use software PlayReady: " + e);
        }
      }
    }

    return factory;
  }

  /**
   * Wraps each value in a one-element list; a null map yields an empty, modifiable HashMap.
   */
  private static Map<String, List<String>> toHeaderLists(final Map<String, String> src) {
    Map<String, List<String>> dst = new HashMap<>();
    if (src != null) {
      for (Map.Entry<String, String> e : src.entrySet()) {
        dst.put(e.getKey(), Arrays.asList(e.getValue()));
      }
    }
    return dst;
  }

  /**
	 * Sends a simple event message to the {@link #eventHandler}.
	 *
	 * @param what
	 *          The event type.
	 * @param arg1
	 *          An argument for the message.
	 * @param arg2
	 *          An argument for the message.
	 */
	private void sendEventMessage(final int what, final int arg1, final int arg2) {
		// Does nothing without an event handler, so a player built with a null handler sends no
		// events.
		if (eventHandler != null) {
			final Message message = eventHandler.obtainMessage(what, arg1, arg2);
			eventHandler.sendMessage(message);
		}
	}

	/**
	 * Sends an event message with an object parameter to the {@link #eventHandler}.
	 *
	 * @param what
	 *          The event type.
	 * @param arg1
	 *          An argument for the message.
	 * @param arg2
	 *          An argument for the message.
	 * @param obj
	 *          The object to be send along with the message, it can be null.
	 */
	private void sendEventMessage(final int what, final int arg1, final int arg2, final Object obj) {
		if (eventHandler != null) {
			eventHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		}
	}

	/**
	 * Sends the payload asynchronously to every renderer of the track type; renderers and
	 * exoPlayer must already exist, so prepare() has to have run.
	 */
	private void sendRendererMessage(final int trackType, final int messageType, final Object message) {
		for (final Renderer renderer : renderers) {
			if (renderer.getTrackType() == trackType) {
				exoPlayer.createMessage(renderer).setType(messageType).setPayload(message).send();
			}
		}
	}

	/**
	 * Sends a simple event message to the {@link #eventHandler}.
	 *
	 * @param what
	 *          The event type.
	 * @param obj
	 *				   Object
	 */
	private void sendEventMessage(final int what, final Object obj) {
		if (eventHandler != null) {
			final Message message = eventHandler.obtainMessage(what, obj);
			eventHandler.sendMessage(message);
		}
	}

  private void sendEmptyMessage(final int what) {
    sendEventMessage(what, 0, 0);
  }

  /**
   * Starts the buffering progress loop only for network sources, on play, when it is not already
   * running; pausing does not stop it.
   */
  private void setPlayWhenReady(boolean playWhenReady) {
    if (networkSource && playWhenReady && !bufferingHandler.bufferingUpdating) {
      bufferingHandler.bufferingUpdateStart();
    }
    exoPlayer.setPlayWhenReady(playWhenReady);
  }

  private int getPlaybackState() {
    return exoPlayer.getPlaybackState();
  }

  // Keeps an AudioTrack alive so that the session id stays allocated.
  private int obtainAudioSessionId(int sessionId) {
    // Reuses the held track when its session matches, otherwise releases it and builds a new track
    // for the requested session, then returns the id that track received.
    AudioTrack track = audioTrack;
    if (track != null && track.getAudioSessionId() != sessionId) {
      audioTrack.release();
      audioTrack = null;
    }
    if (audioTrack == null) {
      audioTrack = new AudioTrack(3, 4000, 4, 2, 2, 0, sessionId);
    }
    return audioTrack.getAudioSessionId();
  }

  /**
   * Any code outside 1 to 9, such as the 10 written by handleError, prints as "ERROR".
   */
  private String stateToString() {
    switch (playerState) {
      case 1:
        return "IDLE";
      case 2:
        return "INITIALIZED";
      case 3:
        return "PREPARING";
      case 4:
        return "PREPARED";
      case 5:
        return "STARTED";
      case 6:
        return "PAUSED";
      case 7:
        return "STOPPED";
      case 8:
        return "COMPLETED";
      case 9:
        return "END";
      default:
        return "ERROR";
    }
  }

  /**
   * return if the current playing content is live or not.
   */
  public boolean isLiveStream() {
    // Refreshed on each timeline change; false until a manifest has been read and after reset().
    return isLive;
  }

	/**
	 * activate tunneled playback, should be ignored if not supported.
	 * @param tunneledPlayback
	 */
	public void setTunneledPlayback(final boolean tunneledPlayback) {
    // Only allowed while IDLE; prepare() reads the flag when it builds the selector parameters.
    if (!isInState(1))
      throw new IllegalStateException("Player state is invalid : " +  stateToString());
    this.tunneledPlayback = tunneledPlayback;
  }

  /**
   * Builds a factory from the given configuration and unprovisions with the same origin rule
   * createDrmSessionManager uses.
   */
  public static void unprovisionDrm(final Context context, final PlayerConfiguration playerCfg) throws DeniedByServerException {
    IbisMediaDrmFactory factory = createMediaDrmFactory(context, playerCfg.getPlayerOptions());
    String origin;
    try {
      origin = playerCfg.getString("DRM_ORIGIN");
      if (TextUtils.isEmpty(origin)) {
        origin = context.getPackageName();
      }
    } catch (IllegalStateException e) {
      origin = context.getPackageName();
    }
    DrmUtil.unprovision(context, factory, origin);
  }

  private void handleError(Exception exception){
    handleError((Throwable) exception);
  }

  /**
   * Moves to ERROR and wakes a waiting prepare() before anything else, so a blocked caller returns
   * even if the steps after it fail. The parsed error drives the log, QoE and event 100.
   */
  private void handleError(Throwable throwable) {
    synchronized (stateLock) {
      playerState = 10;
      if (awaitingPreparation) {
        MediaLog.debug(tag, "notify the error to the waiting thread");
        stateLock.notify();
      }
    }

		ExceptionParser.ParsedException ex = ExceptionParser.parseException(throwable);
    if (throwable instanceof MediaServerAds.IllegalContentUriException) {
      // An invalid content URI is reported with code -3001, whatever code the parser gave.
      ex = new ExceptionParser.ParsedException(ex.category, ex.type, -3001, ex.cause);
    }
		MediaLog.error(tag, "notifying error (" + ex.category  + ", " + ex.errorCode + ":" + Integer.toHexString(ex.errorCode) + " result.reason = " + ex.cause + ")", throwable);
    // For code -2024, a renderer DRM session failure whose cause carries a redirect URL is kept as
    // nonSilentResponse for getNonSilentResponse.
    if (ex.errorCode == -2024 && throwable instanceof ExoPlaybackException) {
      Exception mediaException = ((ExoPlaybackException) throwable).getRendererException();
      if (mediaException instanceof DrmSession.DrmSessionException) {
        Throwable drmException = mediaException.getCause();
        if (drmException instanceof DocomoServerException) {
          final String redirectedUrl = ((DocomoServerException)drmException).getRedirectUrl();
          nonSilentResponse = new NonSilentResponse(redirectedUrl);
        }
      }
    }
    QoEManager qoe = qoeManager;
    if (qoe != null) {
      StringWriter sw = new StringWriter();
      throwable.printStackTrace(new PrintWriter(sw));
      qoe.getData().setError(ex.errorCode, throwable);
      // QoE is stopped and waited for before releaseResources releases it.
      qoe.requestStopAndWait();
    }
    releaseResources();
		// Event 100 carries the category in arg1, the error code in arg2 and the parsed cause as
		// obj.
		sendEventMessage(100, ex.category, ex.errorCode, ex.cause);
  }

	/**
	 * Side source waiting for prepareMediaSource; its headers are kept read-only, and a null map
	 * becomes an empty one.
	 */
	private class ExternalSourceBundle {
		public final Uri uri;
		public final String mimeType;
		public final Map<String, List<String>> headers;

		public ExternalSourceBundle(final Uri uri, final String mimeType, final Map<String, List<String>> headers) {
			this.uri = uri;
			this.mimeType = mimeType;
			this.headers = headers != null ? Collections.unmodifiableMap(headers) : Collections.<String, List<String>>emptyMap();
		}
	}

	/**
	 * One instance per prepare(), tagged with the generation of that call. It receives player,
	 * media-source, DRM, plugin and QoE callbacks; state-change and error callbacks from an older
	 * generation are dropped.
	 */
	private class IbisPlayerListener implements Player.Listener, MediaSourceEventListener, DrmKeyListener, NativePlugin.OnAlertListener, NativePlugin.OnPreAlertListener, NativePlugin.ScriptUpdateRequestListener, QoEManager.ErrorListener {
    private final int generation;

		public IbisPlayerListener(int generation) {
      this.generation = generation;
		}

    /**
     * Swaps the audio and video codes: 1 becomes 2, 2 becomes 1, 3 stays 3, and anything else
     * becomes 0; the result is arg2 of info 100109.
     */
    private int convertTrackTypeToMediaTrackType(int exoType) {
      switch (exoType) {
        case 1:
          return 2;
        case 2:
          return 1;
        case 3:
          return 3;
        default:
          return 0;
      }
    }

    /**
     * Example: a 2048000 bit/s 1280x720 format without language gives "2000K(2048000) video/mp4,
     * video/avc lang=undef [1280x720, 30.0]", since 2048000 / 1024 is 2000.
     */
    private String formatToString(Format f) {
      if (f == null)
        return "no-format";
      return "" +
      /* k */
      (f.bitrate / 1024) + "K(" + f.bitrate + ") " +
      /* codecs */
      f.containerMimeType + ", " + f.sampleMimeType + " " +
      /* language */
      "lang=" + (f.language == null ? "undef" : f.language) +
      /* video */
      (f.width != -1 && f.height != -1 ? " [" + f.width + "x" + f.height + ", " + f.frameRate + "]" : "") +
      /* audio */
      (f.channelCount != -1 && f.sampleRate != -1 ? " [" +
        (f.channelCount == 1 ? "mono" : f.channelCount == 2 ? "stereo" : "" + f.channelCount + "ch") + ", " + f.sampleRate + "Hz]"
        : "");
    }

    /**
     * Codes of 10000 and above print as "custom_" plus the code, other unknown codes as "undef_"
     * plus the code; the two methods below use the same rule.
     */
    private String nameForDataType(int type) {
      switch (type) {
        case 4:
          return "manifest";
        case 2:
          return "mediaInit";
        case 1:
          return "media";
        case 0:
          return "unknown";
        case 3:
          return "drm";
        default:
          return type >= 10000 ? "custom_" + type : "undef_" + type;
      }
    }
    private String nameForTrackType(int type) {
      switch (type) {
        case -1:
          return "unknown";
        case 0:
          return "default";
        case 1:
          return "audio";
        case 2:
          return "video";
        case 3:
          return "text";
        case 5:
          return "metadata";
        default:
          return type >= 10000 ? "custom_" + type : "undef_" + type;
      }
    }
    private String nameForTrackSelectionReason(int reason) {
      switch (reason) {
        case 0:
          return "unknown";
        case 1:
          return "initial";
        case 2:
          return "manual";
        case 3:
          return "adaptive";
        case 4:
          return "trickPlay";
        default:
          return reason >= 10000 ? "custom_" + reason : "undef_" + reason;
      }
    }

    @Override
    public void onAlert(String alertMessage) {
      // Event 300 carries a plain String here, and onPreAlert sends the same event with a
      // QOEMessage, so receivers tell them apart by the object type.
      sendEventMessage(300, alertMessage);
    }
    @Override
		public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
    }

    @Override
    public void onDrmKeyRequest(byte[] keyIdentifier) {
      if (qoeManager != null) {
        qoeManager.getData().setEncodedKey(keyIdentifier);
      }
    }

    @Override
    public void onDrmKeysLoadStarted(UUID mediaDrmUuid) {
      QoEManager qoe = qoeManager;
      if (qoe != null) {
        qoe.getData().resetDrmWatch();
      }
    }

    /**
     * Event 202 carries a map with "license-error" set to null and "license-info" set to the key
     * info; the error path below fills "license-error" instead.
     */
    @Override
    public void onDrmKeysLoaded(final UUID mediaDrmUuid, DrmKeyInfo keyInfo) {
      HashMap<String, Object> map = new HashMap<>();
      map.put("license-error", null);
      map.put("license-info", keyInfo);
      sendEventMessage(202, 0, 0, map);
      QoEManager qoe = qoeManager;
      if (qoe != null) {
        qoe.getData().setDrmInfo(mediaDrmUuid, keyInfo.url, keyInfo.restored);
        qoe.getData().setEncodedIv(keyInfo.body);
      }
    }

    @Override
    public void onDrmSessionManagerError(Exception exception, DrmKeyInfo keyInfo, boolean licensingFailed) {
      // Only licensing failures are reported; other DRM session manager errors are ignored here.
      if (licensingFailed) {
        ExceptionParser.ParsedException ex = ExceptionParser.parseException(exception);
        HashMap<String, Object> map = new HashMap<>();
        map.put("license-error", ex.cause != null ? ex.cause : exception);
        map.put("license-info", keyInfo);
        sendEventMessage(202, ex.category, ex.errorCode, map);
        QoEManager qoe = qoeManager;
        if (qoe != null && keyInfo != null) {
          qoe.getData().setEncodedIv(keyInfo.body);
        }
      }
    }

		public void onExceedingBuffer(int bufSec) {
      // Info 100107 carries the buffer size in seconds in arg2.
      sendEventMessage(200, 100107, bufSec);
		}

    @Override
		public void onLoadCanceled(final int windowIndex, final MediaSource.MediaPeriodId mediaPeriodId,
				final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
          // Logs only. Any exception raised while formatting the line is caught, so logging can
          // never break loading.
          try {
            MediaLog.debug(tag, String.format(Locale.US, "chunk load canceled: w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s", windowIndex,
            mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(), String.valueOf(mediaPeriodId.windowSequenceNumber)) : null,
            nameForDataType(mediaLoadData.dataType), nameForTrackType(mediaLoadData.trackType), nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
            util.TimeFormat.ms2clock(mediaLoadData.mediaStartTimeMs), util.TimeFormat.ms2clock(mediaLoadData.mediaEndTimeMs), loadEventInfo.elapsedRealtimeMs / 1000.0, formatToString(mediaLoadData.trackFormat)));
          } catch (Exception e) {
            MediaLog.warn(tag, "error in printing a log: " + e);
          }
        }

		@Override
	  public void onLoadCompleted(final int windowIndex, final MediaSource.MediaPeriodId mediaPeriodId,
				final LoadEventInfo loadEventInfo, final MediaLoadData mediaLoadData) {
            // extract information for LoadPerformanceInformation
            try {
              // Ratio of the chunk's bit rate, measured over its media duration, to the declared
              // bitrate. Example: 500000 bytes for media 4000 to 8000 ms gives 500000 × 8 × 1000 /
              // 4000 = 1000000 bit/s; against 2000000 that is 0.5, logged as "r=50%".
              double measuredKbps = -1;
              {
                Format format = mediaLoadData.trackFormat;
                if (format != null && format.bitrate != -1 && format.bitrate != 0 &&
                  mediaLoadData.mediaStartTimeMs != C.TIME_UNSET && mediaLoadData.mediaEndTimeMs != C.TIME_UNSET) {
                  // A zero media duration is raised to 1 ms to avoid dividing by zero.
                  long downloadDurationMs = mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs; if (downloadDurationMs == 0) downloadDurationMs = 1;
                  measuredKbps = (double)((loadEventInfo.bytesLoaded * 8L * 1000L) / downloadDurationMs) / format.bitrate;
                }
              }
              // The Kbps figure is bits per millisecond: 500000 bytes over 999 ms gives 4000000 /
              // 1000 = 4000.
              MediaLog.debug(tag, String.format(Locale.US, "chunk load end: w=%d %s %s/%s/%s @[%s~%s] %.3f %dB/%dms(%dKbps) r=%s format:%s", windowIndex,
              mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(), String.valueOf(mediaPeriodId.windowSequenceNumber)) : null,
              nameForDataType(mediaLoadData.dataType), nameForTrackType(mediaLoadData.trackType), nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
              util.TimeFormat.ms2clock(mediaLoadData.mediaStartTimeMs), util.TimeFormat.ms2clock(mediaLoadData.mediaEndTimeMs), loadEventInfo.elapsedRealtimeMs / 1000.0,
              loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs, loadEventInfo.bytesLoaded * 8L / (loadEventInfo.loadDurationMs + 1L), measuredKbps < 0 ? "n/a" : "" + (int)(measuredKbps * 100) + "%",
              formatToString(mediaLoadData.trackFormat)));

              // Without a period id, -1 and an empty sequence string are reported.
              LoadPerformanceInformation lpi = new LoadPerformanceInformation(
                        mediaPeriodId != null ? mediaPeriodId.periodUid.hashCode() : -1L,
                        mediaPeriodId != null ? String.valueOf(mediaPeriodId.windowSequenceNumber) : "",
                        mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                        loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs);
              // Info 100109 carries the converted track type in arg2 and the load figures as obj.
              sendEventMessage(200, 100109,
                  convertTrackTypeToMediaTrackType(mediaLoadData.trackType), lpi);
            } catch (Exception e) {
              MediaLog.warn(tag, "error in printing a log: " + e);
            }
          }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
      // Counts and logs the failure only; errors that stop playback reach onPlayerError.
      QoEManager qoe = qoeManager;
      if (qoe != null) {
        qoe.getData().incrementNetworkErrorCount();
      }
      ExceptionParser.ParsedException ex = ExceptionParser.parseException(error);

      // Example chain: an HttpDataSourceException caused by a SocketTimeoutException logs both
      // class names in order.
      List<String> throwableChain = new ArrayList<>();
      Throwable cursor = error;
      while (cursor != null) {
        throwableChain.add(cursor.getClass().getName());
        cursor = cursor.getCause();
      }

      try {
        MediaLog.debug(tag, String.format(Locale.US, "chunk load err (%d, %d): w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s canceled=%b %s",
        ex.category, ex.errorCode,
        windowIndex, mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(), String.valueOf(mediaPeriodId.windowSequenceNumber)) : null,
          nameForDataType(mediaLoadData.dataType), nameForTrackType(mediaLoadData.trackType), nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
          util.TimeFormat.ms2clock(mediaLoadData.mediaStartTimeMs), util.TimeFormat.ms2clock(mediaLoadData.mediaEndTimeMs), loadEventInfo.elapsedRealtimeMs / 1000.0, formatToString(mediaLoadData.trackFormat),
          wasCanceled, throwableChain.toString()));
      } catch (Exception e) {
        MediaLog.warn(tag, "error in printing a log: " + e);
      }
    }

    @Override
    public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
    LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
      // A quality change is recorded at each media chunk of a video or default track with a known
      // bitrate, stamped with the chunk's media start time.
      int trackType = mediaLoadData.trackType;
      Format format = mediaLoadData.trackFormat;
      QoEManager qoe = qoeManager;
      if (qoe != null) {
        // media chunks of the video or default track
        if (trackType == C.TRACK_TYPE_VIDEO || trackType == C.TRACK_TYPE_DEFAULT) {
          if (mediaLoadData.dataType == C.DATA_TYPE_MEDIA && format != null) {
            if (format.bitrate != -1) {
              qoe.getData().recordQualityChange(mediaLoadData.mediaStartTimeMs, format.bitrate);
            }
          }
        }
      }

      try {
        MediaLog.debug(tag, String.format(Locale.US, "chunk load start: w=%d %s %s/%s/%s @[%s~%s] %.3f format:%s", windowIndex,
            mediaPeriodId != null ? String.format(Locale.US, "(p=%d seq=%s)", mediaPeriodId.periodUid.hashCode(), String.valueOf(mediaPeriodId.windowSequenceNumber)) : null,
            nameForDataType(mediaLoadData.dataType), nameForTrackType(mediaLoadData.trackType), nameForTrackSelectionReason(mediaLoadData.trackSelectionReason),
            util.TimeFormat.ms2clock(mediaLoadData.mediaStartTimeMs), util.TimeFormat.ms2clock(mediaLoadData.mediaEndTimeMs), loadEventInfo.elapsedRealtimeMs / 1000.0, formatToString(mediaLoadData.trackFormat)));
      } catch (Exception e) {
        MediaLog.warn(tag, "error in printing a log: " + e);
      }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
      boolean stateChanged;
      {
        int newState = state;
        // Callbacks from a listener built before the latest reset() are ignored.
        if (IbisPlayer.this.generation != generation) {
          return;
        }

        // Compared before updatePlaybackState overwrites the cached state, so a repeated state
        // sends nothing.
        stateChanged = IbisPlayer.this.playbackState != newState;

        IbisPlayer.this.updatePlaybackState();
				if (IbisPlayer.this.seekOnResume) {
          IbisPlayer.this.seekOnResume = false;
        }
        if (stateChanged && IbisPlayer.this.eventHandler != null) {
          QoEManager qoe = qoeManager;
          switch (newState) {
            case Player.STATE_BUFFERING:
              // Info 701 is sent only after preparation, and only for network sources; QoE
              // restarts its chunk watch.
              if (IbisPlayer.this.prepared && IbisPlayer.this.networkSource) {
                sendEventMessage(200, 701, 0);
                if (qoe != null) {
                  qoe.getData().resetChunkWatch();
                }
              }
              break;
            // Reaching the end sets replayFromStart, so the next start2() restarts from 0. When
            // looping, playback loops instead: it seeks to 0 and resumes at once, without entering
            // COMPLETED or sending the completion event.
            case Player.STATE_ENDED:
              IbisPlayer.this.replayFromStart = true;
              if (IbisPlayer.this.looping) {
                IbisPlayer.this.seekTo(0L, true);
                IbisPlayer.this.replayFromStart = false;
                IbisPlayer.this.exoPlayer.setPlayWhenReady(true);
                break;
              }
              // A user seek that ends at the end reports event 4 before completion. The state
              // becomes COMPLETED (8) and event 2 is sent after QoE has stopped.
              if (IbisPlayer.this.seeking) {
                IbisPlayer.this.onSeekCompleted();
              }
              IbisPlayer.this.bufferingHandler.bufferingUpdateStop();
              IbisPlayer.this.exoPlayer.setPlayWhenReady(false);
              synchronized (stateLock) {
                IbisPlayer.this.playerState = 8;
              }
              if (qoe != null) {
                qoe.getData().recordPlaybackEnd();
                qoe.requestStopAndWait();
              }
              sendEmptyMessage(2);
              break;
            case Player.STATE_READY:
              // First READY of a preparation: marks it prepared, wakes a waiting prepare(), moves
              // to PREPARED (4), selects text tracks and sends event 1.
              if (!IbisPlayer.this.prepared && IbisPlayer.this.preparing) {
                if (IbisPlayer.this.seeking)
                  IbisPlayer.this.seeking = false;
                if (IbisPlayer.this.seekOnResume)
                  IbisPlayer.this.seekOnResume = false;

                synchronized (stateLock) {
                  IbisPlayer.this.prepared = true;
                  IbisPlayer.this.preparing = false;
                  if (awaitingPreparation) {
                    MediaLog.debug(tag, "notify the completion to the waiting thread");
                    stateLock.notify();
                  }
                  final int previousState = playerState;
                  playerState = 4;
                }

                IbisPlayer.this.selectTextTracks();

                // notify prepared
                sendEmptyMessage(1);

                if (qoe != null) {
                  long duration = getDuration();
                  if (duration != C.TIME_UNSET) {
                    qoe.getData().setDuration(duration);
                  }
                  qoe.getData().startBufferTimer();
                  // QoE starts here only when no video decoder name is known yet or no surface is
                  // set; otherwise onRenderedFirstFrame starts it.
                  if (!videoCodecInfo.toMap().containsKey("CODEC_NAME") || surface == null) {
                    qoe.requestStart();
                  }
                }
                if (qoeMonitor != null) {
                  qoeMonitor.start();
                }
                if (networkSource) {
                  // Starts the buffering progress loop for network sources even before playback
                  // begins.
                  bufferingHandler.bufferingUpdateStart();
                }
              } else if (IbisPlayer.this.seeking) {
                IbisPlayer.this.onSeekCompleted();
              } else if (IbisPlayer.this.seekOnResume) {
                IbisPlayer.this.seekOnResume = false;

                // notification for network monitor
                if (IbisPlayer.this.networkSource) {
                  sendEventMessage(200, 702, 0);
                }
              } else if (IbisPlayer.this.networkSource) {
                sendEventMessage(200, 702, 0);
                if (qoe != null) {
                  qoe.getData().flushChunkSample();
                }
              }
              break;
          }
        }
      }
    }

    @Override
    public void onPlayerError(PlaybackException exception) {
      // Errors from an older generation are dropped; current ones go through handleError.
      if (IbisPlayer.this.generation != generation) return;
      IbisPlayer.this.handleError((Throwable) exception);
    }

    @Override
    public void onPreAlert(NativePlugin.QOEHighlyCriticalInfo hcInfo, NativePlugin.QOEViewInfo viewInfo, String errMsg) {
      // forward the preAlert
      sendEventMessage(300, new QOEMessage(hcInfo, viewInfo, errMsg));
    }

    /**
     * Stores the value as given, without unit conversion; seekTo later subtracts it from the
     * duration.
     */
    public void onPresentationHint(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, long presentationDelayUs) {
      MediaLog.debug(tag, "presentation delay " + presentationDelayUs);
      IbisPlayer.this.presentationDelay = presentationDelayUs;
    }

    @Override
    public void onQoEError(Exception ex) {
    }

    @Override
    public void onScriptUpdateRequest(NativePlugin.PluginUpdateInfo pluginUpdateInfo) {
      if (plugin != null) {
        plugin.handleEvent(pluginUpdateInfo);
      }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
      // The manifest may be null before it loads; isLive then keeps its old value.
      Object manifest = IbisPlayer.this.getManifest();
      if (manifest != null) {
        boolean isLive;
        if (manifest instanceof DashManifest) {
          isLive = ((DashManifest) manifest).dynamic;
        } else if (manifest instanceof SsManifest) {
          isLive = ((SsManifest) manifest).isLive;
        } else if (manifest instanceof HlsMediaPlaylist) {
          isLive = !((HlsMediaPlaylist) manifest).hasEndTag;
        } else if (manifest instanceof HlsManifest) {
          HlsManifest hlsManifest = (HlsManifest) manifest;
          isLive = hlsManifest.mediaPlaylist != null && !hlsManifest.mediaPlaylist.hasEndTag;
        } else {
          isLive = false;
        }
        IbisPlayer.this.isLive = isLive;
      }

      // remember the live window offset once, on the first non-empty timeline
      if (!timeline.isEmpty() && !IbisPlayer.this.timelineInitialized && IbisPlayer.this.isLive) {
        IbisPlayer.this.timelineInitialized = true;
        if (timeline.getPeriodCount() > 0) {
          // Uses the last period of the first live timeline: windowOffset becomes minus its
          // position in the window, and periodEndPosition becomes that position, the base that
          // getPosition adjusts from.
          Timeline.Period period = timeline.getPeriod(timeline.getPeriodCount() - 1, new Timeline.Period());
          IbisPlayer.this.windowOffset = - period.getPositionInWindowMs();
          IbisPlayer.this.periodEndPosition = period.getPositionInWindowMs();
        }
      }
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
      MediaLog.debug(tag, "upstream discarded: " + nameForTrackType(mediaLoadData.trackType) +
        ", " + util.TimeFormat.ms2clock(mediaLoadData.mediaStartTimeMs) +
        "~" + util.TimeFormat.ms2clock(mediaLoadData.mediaEndTimeMs));
    }
  }

  /**
   * Object of event 300 for pre-alerts; the charset field holds the error message passed in.
   */
  public class QOEMessage {
    public final NativePlugin.QOEHighlyCriticalInfo alertInfo;
    public final NativePlugin.QOEViewInfo viewInfo;
    public final String charset;
    public QOEMessage(NativePlugin.QOEHighlyCriticalInfo hcInfo, NativePlugin.QOEViewInfo viewInfo, String errMsg) {
      alertInfo = hcInfo;
      this.viewInfo = viewInfo;
      charset = errMsg;
    }
  }

	/**
	 * One instance per prepare(). It keeps the audio and video formats, counters and codec info on
	 * the player, forwards to the app's renderer, cue and metadata listeners, and turns renderer
	 * notices into info events and QoE records.
	 */
	private final class IbisComponentListener implements VideoRendererEventListener, AudioRendererEventListener, TextOutput, MetadataOutput {
    /**
     * Key ids already reported through info 100108, compared by content and shared by audio and
     * video, capped at nine entries.
     */
    private final List<byte[]> usingKeyIdentifiers = new ArrayList<>(10);

		@Override
		public void onAudioDecoderInitialized(final String decoderName, long initializedTimestampMs, long initializationDurationMs) {
      // The decoder name goes into audioCodecInfo, which getAudioCodecInfo returns.
      IbisPlayer.this.audioCodecInfo.setDecoderName(decoderName);
			if (audioRendererListener != null) {
				audioRendererListener.onAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
			}
    }

		@Override
		public void onAudioDisabled(DecoderCounters counters) {
			if (audioRendererListener != null) {
				audioRendererListener.onAudioDisabled(counters);
			}
			// Clearing the format makes rendererFormat and getMetaData see no audio format while
			// the renderer is off.
			IbisPlayer.this.audioFormat = null;
			IbisPlayer.this.audioCounters = null;
    }

		@Override
		public void onAudioEnabled(DecoderCounters counters) {
			IbisPlayer.this.audioCounters = counters;
			if (audioRendererListener != null) {
				audioRendererListener.onAudioEnabled(counters);
			}
    }

		@Override
		public void onAudioInputFormatChanged(final Format format, final DecoderReuseEvaluation decoderReuseEvaluation) {
      IbisPlayer.this.audioFormat = format;
      IbisPlayer.this.audioCodecInfo.setFormat(format);
			if (audioRendererListener != null) {
				audioRendererListener.onAudioInputFormatChanged(format, decoderReuseEvaluation);
			}
    }

    public void onAudioProtectionKeyChange(byte[] keyIdentifier) {
      // Simple method to prevent event from firing multiple times when the same key is used again and again.
      boolean exists = false;
      for (byte[] k : usingKeyIdentifiers) {
        if (Arrays.equals(k, keyIdentifier)) {
          exists = true;
          break;
        }
      }
      if (!exists) {
        if (usingKeyIdentifiers.size() >= 9) usingKeyIdentifiers.remove(0);
        usingKeyIdentifiers.add(keyIdentifier);
        sendEventMessage(200, 100108, 0, keyIdentifier);
      }
    }

		public void onAudioTrackMode(boolean nativePostProcessingEnabled, boolean usingPassthrough) {
      IbisPlayer.this.audioCodecInfo.setAudioTrackMode(nativePostProcessingEnabled, usingPassthrough);
		}

		@Override
		public void onAudioUnderrun(final int bufferSize, final long bufferSizeMs, final long elapsedSinceLastFeedMs) {
			if (audioRendererListener != null) {
				audioRendererListener.onAudioUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
			}
    }

    /**
     * QoE gets the wall-clock time in whole seconds; info 100106 carries the schedule length in
     * arg2.
     */
    public void onConsecutivelyDroppedFrames(long frames, long[] schedule) {
      QoEManager qoe = qoeManager;
      if (qoe != null) {
        qoe.getData().recordDroppedFrames((int)(System.currentTimeMillis()/1000L), frames, schedule);
      }
      sendEventMessage(200, 100106, schedule.length);
    }

		@Override
		public void onCues(List<Cue> cues) {
		}

		@Override
		public void onCues(CueGroup cueGroup) {
			// Only the grouped cue callback is forwarded; the list form does nothing.
			if(cueListener!=null){
				cueListener.onCues(cueGroup);
			}
		}

		@Override
		public void onDroppedFrames(final int count, final long elapsedMs) {
			if (videoRendererListener != null) {
				videoRendererListener.onDroppedFrames(count, elapsedMs);
			}
		}

		@Override
		public void onMetadata(final Metadata metadata) {
      if (metadataListener != null) {
				metadataListener.onMetadata(metadata);
      }
    }

		@Override
		public void onRenderedFirstFrame(Object output, long renderTimeMs) {
			QoEManager qoe = qoeManager;
			if (qoe != null) {
			  // The first rendered frame starts the QoE seek timer and QoE itself, and covers the
			  // case where the READY branch deferred QoE for a video surface.
			  qoe.getData().startSeekTimer();
        qoe.requestStart();
      }
			// The app's listener hears only about frames rendered to the current surface; the
			// renderer listener hears about every frame.
			if (videoListener != null && IbisPlayer.this.surface == (Surface)output) {
				videoListener.onRenderedFirstFrame();
			}
    	if (videoRendererListener != null) {
      	videoRendererListener.onRenderedFirstFrame(output, renderTimeMs);
			}
		}

		public void onTunneledPlaybackEnabled() {
			sendEventMessage(200, 100105, 0);
		}

		@Override
		public void onVideoDecoderInitialized(final String decoderName, long initializedTimestampMs, long initializationDurationMs) {
      IbisPlayer.this.videoCodecInfo.setDecoderName(decoderName);
    	if (videoRendererListener != null) {
				videoRendererListener.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
			}
    }

    public void onVideoDecodingTimes(long arriveDecoder, int readDuration, long outputDuration) {
      QoEManager qoe = qoeManager;
      if (qoe != null) {
        qoe.getData().recordDecodingTimes(arriveDecoder, readDuration, outputDuration);
      }
    }

		@Override
		public void onVideoDisabled(DecoderCounters counters) {
    	if (videoRendererListener != null) {
				videoRendererListener.onVideoDisabled(counters);
			}
			IbisPlayer.this.videoFormat = null;
			IbisPlayer.this.videoCounters = null;
    }

		@Override
		public void onVideoEnabled(DecoderCounters counters) {
			IbisPlayer.this.videoCounters = counters;
    	if (videoRendererListener != null) {
				videoRendererListener.onVideoEnabled(counters);
			}
    }

		@Override
		public void onVideoInputFormatChanged(final Format format) {
      IbisPlayer.this.videoFormat = format;
			// Info 100104 fires only for a positive bitrate that differs from the last one
			// reported; 3000000 followed by 3000000 fires once.
			if (format.bitrate > 0 && IbisPlayer.this.lastVideoHeight != format.bitrate) {
				IbisPlayer.this.lastVideoHeight = format.bitrate;
				sendEventMessage(200, 100104, IbisPlayer.this.lastVideoHeight);
      }
      IbisPlayer.this.videoCodecInfo.setFormat(format);
      if (videoRendererListener != null) {
				videoRendererListener.onVideoInputFormatChanged(format);
			}
    }

		@Override
		public void onVideoInputFormatChanged(final Format format, final DecoderReuseEvaluation decoderReuseEvaluation) {
      IbisPlayer.this.videoFormat = format;
			if (format.bitrate > 0 && IbisPlayer.this.lastVideoHeight != format.bitrate) {
				IbisPlayer.this.lastVideoHeight = format.bitrate;
				sendEventMessage(200, 100104, IbisPlayer.this.lastVideoHeight);
      }
      IbisPlayer.this.videoCodecInfo.setFormat(format);
      if (videoRendererListener != null) {
				videoRendererListener.onVideoInputFormatChanged(format, decoderReuseEvaluation);
			}
    }

    // report how far the video lags behind
    public void onVideoLag(int videoLagMillis) {
      // Info 700 carries the lag in milliseconds in arg2.
      sendEventMessage(200, 700, videoLagMillis);
    }

    public void onVideoProtectionKeyChange(byte[] keyIdentifier) {
      // Simple method to prevent event from firing multiple times when the same key is used again and again.
      boolean exists = false;
      for (byte[] k : usingKeyIdentifiers) {
        if (Arrays.equals(k, keyIdentifier)) {
          exists = true;
          break;
        }
      }
      if (!exists) {
        if (usingKeyIdentifiers.size() >= 9) usingKeyIdentifiers.remove(0);
        usingKeyIdentifiers.add(keyIdentifier);
        sendEventMessage(200, 100108, 0, keyIdentifier);
      }
    }

    public void onVideoRenderingStart() {
      // Info 3 marks the start of video rendering.
      sendEventMessage(200, 3, 0);
    }

		@Override
		public void onVideoSizeChanged(final VideoSize size) {
      // The width is scaled by the pixel aspect ratio and truncated: 720 × 1.5 gives 1080. A ratio
      // of 0 or below leaves it unchanged.
      int width = size.width;
      float pixelRatio = size.pixelWidthHeightRatio;
			if (pixelRatio > 0.0F) {
				width = (int) (width * pixelRatio);
      }

      IbisPlayer.this.videoWidth = width;
      IbisPlayer.this.videoHeight = size.height;
      // Event 5 carries the scaled width and the height; getVideoWidth and getVideoHeight return
      // the same values.
      sendEventMessage(5, width, size.height);
      final QoEManager uc = qoeManager;
      if (uc != null) {
        uc.getData().recordVideoSize(width, size.height);
      }
			if (videoListener != null) {
				videoListener.onVideoSizeChanged(width, size.height, size.unappliedRotationDegrees, size.pixelWidthHeightRatio);
			}
			if (videoRendererListener != null) {
				// The renderer listener gets the scaled width with the original ratio, matching
				// what the app's video listener receives.
				VideoSize scaledSize = new VideoSize(width, size.height, size.unappliedRotationDegrees, size.pixelWidthHeightRatio);
				videoRendererListener.onVideoSizeChanged(scaledSize);
			}
    }
  }

  /**
	 * @return if attributes is for video content
	 */
	private boolean isVideoFormat(Format format) {
    final String mimeType0 = format.sampleMimeType;
		// True only for a sample MIME type starting with "video/", in any letter case.
		return mimeType0 != null && mimeType0.toLowerCase().startsWith("video/");
  }

	/**
	 * @return whether the current ad can be skipped.
	 */
	public boolean isAdSkippable() {
    // False without an ads loader.
    if (this.imaAdsLoader != null)
      return this.imaAdsLoader.isSkippable();
    else {
      return false;
    }
	}

	/**
	 * True when playerState equals any of the given codes; called under stateLock by the public
	 * methods.
	 */
	private boolean isInState(int... states) {
		for (final int state : states) {
			if (state == playerState) {
				return true;
			}
		}
		return false;
  }
  private boolean isNotInState(int... states) {
		return !isInState(states);
  }

	/**
	 * Without a player the surface is only stored for prepare(). With one, it blocks until each
	 * video renderer has the surface, so a caller may release an old surface after this returns;
	 * an interrupt ends the wait and restores the thread's interrupt flag.
	 */
	private void applySurface(final Surface surface) {
		if (exoPlayer == null) {
      IbisPlayer.this.surface = surface;
      return;
    }

		final List<PlayerMessage> list = new ArrayList<>();
		for (final Renderer renderer : renderers) {
			if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
				list.add(exoPlayer.createMessage(renderer).setType(Renderer.MSG_SET_VIDEO_OUTPUT).setPayload(surface).send());
			}
		}
		try {
			for (final PlayerMessage message : list) {
				message.blockUntilDelivered();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		IbisPlayer.this.surface = surface;
	}

	public void setAdsDisabled(boolean disableAds) {
		if (imaAdsLoader != null)
			imaAdsLoader.setDisableAdsPlayback(disableAds);
	}

	/**
	 * Contract of the source sniffer: buildMediaSource starts work and later reports one callback
	 * result; cancel drops any pending work, so a cancelled build must not call back into
	 * prepareMediaSource.
	 */
	public interface MediaSourceBuilder {
		public void buildMediaSource(IbisPlayer client, DataSource.Factory dataSourceFactory);
		public void cancel();
		public interface Callback {
			public void onMediaSourceBuildDone(String mimeType, SniffedManifest dataSource, Plugin.HttpRequest httpRequest);
      public void onMediaSourceBuildError(Exception e);
		}
	}

  public void setSourceUri(String sourceUri, String mimeType){
    // Queued like addExternalSource with no headers, so it has the same state rule and only TTML
    // types take effect.
    addExternalSource(Uri.parse(sourceUri), mimeType, null);
  }

  public void setHdrContent(boolean isHdrContent) throws IllegalStateException {
    MediaLog.debug(tag, "setHdrContent(" + isHdrContent + ")");
    synchronized (stateLock) {
      // Only allowed while INITIALIZED. The flag is stored only when the device reports a
      // particular system feature; otherwise the call is ignored.
      if (playerState != 2)
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      if (context.getPackageManager().hasSystemFeature("com.samsung.feature.hdr_capable")) {
        this.hdrContent = isHdrContent;
      }
    }
  }

  public void prepareEmptySource(boolean asyncCall) {
		// Runs only when no URI is set and a player listener exists. It posts message 0 to the
		// status handler, marks the empty source and captures this thread's looper for the later
		// prepare().
		if (TextUtils.isEmpty(uriString) && playerListener != null) {
			statusHandler.obtainMessage(0, 0, 0, null).sendToTarget();
      emptySourcePending = true;
      playerLooper = Looper.myLooper();

      synchronized (stateLock) {
        try {
          // Since playerLooper was just set to this thread's looper, without a player only a
          // thread with no looper waits; with a player, any thread other than its application
          // looper waits, until the first READY or an error notifies.
          if (!asyncCall && !prepared && (exoPlayer != null ? Looper.myLooper() != exoPlayer.getApplicationLooper() : playerLooper == null)) {
            awaitingPreparation = true;
            MediaLog.debug(tag, "should wait for the preparation done");
            stateLock.wait();
            awaitingPreparation = false;
          }
        } catch (InterruptedException ex) {
        }
      }
    }
  }

  public void setVideoSurface(final Surface surface) {
    synchronized (stateLock) {
      // Any state except ERROR (10) and END (9) accepts a surface.
      if (!isNotInState(10, 9)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
    }
    applySurface(surface);
  }

  public void setVideoSurfaceHolder(final SurfaceHolder surfaceHolder) {
    synchronized (stateLock) {
      if (!isNotInState(10, 9))
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
    }
    if (surfaceHolder == null) {
      // A null holder clears the video output, and the call blocks until the renderers accept it.
      applySurface((Surface) null);
    } else {
      applySurface(surfaceHolder.getSurface());
    }
  }

	public void setAudioRendererListener(final AudioRendererEventListener audioRendererListener) {
		this.audioRendererListener = audioRendererListener;
  }

  public void setAdsLoaderBuilder(final ImaAdsLoader.Builder adsLoaderBuilder) {
    this.adsLoaderBuilder = adsLoaderBuilder;
  }

  public void setPlayerListener(final Player.Listener playerListener) {
    this.playerListener = playerListener;
  }

  /**
   * exoPlayer must exist; prepare() creates it before any source is set. The source is built on
   * the handler thread, and the player takes it on its own thread.
   */
  public void setMediaSource(MediaSource mediaSource) {
    final ExoPlayer player0 = exoPlayer;
    new Handler(player0.getApplicationLooper()).post(() -> {
      // The start position stored by prepare() is passed in milliseconds, and the player prepares
      // on its own looper right after.
      player0.setMediaSource(mediaSource, Util.usToMs(playerOptions.startPositionUs));
      player0.prepare();
    });
  }

	public void setOnAdErrorListener(final MediaClientAds.OnAdErrorListener listener) {
		adErrorListener = listener;
	}

	public void setOnAdEventListener(final MediaClientAds.OnAdEventListener listener) {
		adEventListener = listener;
  }

  public void setSnapbackPattern(MediaClientAds.Snapback snapback) {
    if (this.imaAdsLoader != null) {
      if (snapback.equals(MediaClientAds.Snapback.NONE))
        this.imaAdsLoader.setSnapbackPattern(true);
      else
        this.imaAdsLoader.setSnapbackPattern(false);
    }
  }

  public void setMediaClientAds(final MediaClientAds mediaClientAds) {
    this.mediaClientAds = mediaClientAds;
    // adsReady is computed only here, so setAdsConfigUrl, setAdsEventSource and
    // setAdsLoaderBuilder must all be called before this for ads to play.
    this.adsReady = this.adsConfigUrl != null && this.adsEventSource != null && this.adsLoaderBuilder != null;
  }

  public void setAdsConfigUrl(final String adsConfigUrl) {
    this.adsConfigUrl = adsConfigUrl;
  }

  public void setAdsEventSource(final AdViewProvider adsEventSource) {
    this.adsEventSource = adsEventSource;
  }

  public void setConfiguration(PlayerConfiguration playerConfiguration) throws IllegalArgumentException {
    // A null configuration falls back to a default one; options are replaced together with it and
    // take effect at the next prepare().
    if (playerConfiguration == null)
      playerConfiguration = new PlayerConfiguration();
    this.playerConfiguration = playerConfiguration;
    this.playerOptions = playerConfiguration.getPlayerOptions();
  }

  public void setVideoListener(final VideoListener videoListener) {
		this.videoListener = videoListener;
  }

  public void setMetadataListener(final MetadataOutput metadataListener) {
    this.metadataListener = metadataListener;
  }

  public void setCueListener(final TextOutput cueListener) {
    this.cueListener = cueListener;
  }

  public void setVideoRendererListener(final VideoRendererEventListener videoRendererListener) {
    this.videoRendererListener = videoRendererListener;
  }

  public Map<String, String> getAudioCodecInfo() {
    synchronized (stateLock) {
      // Only allowed while PREPARED, STARTED, PAUSED or COMPLETED and with a player.
      if (!isInState(4, 5, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      } else if (null == exoPlayer) {
        throw new IllegalStateException("Player is invalid : " +  stateToString());
      }
    }
    return audioCodecInfo.toMap();
  }
  public int getRendererIndex(int trackType) {
    // Index of the first renderer with the given track type, or -1 before prepare() or when none
    // matches.
    if (renderers != null) {
      for (int i = 0; i < renderers.length; i++) {
        if (renderers[i].getTrackType() == trackType) return i;
      }
    }
    return -1;
  }
  public TrackGroups.TrackGroupInfo getTrackSelectionInfo(final int rendererIndex, final int trackGroupIndex) {
    // A negative renderer index yields an empty info object built with the flag true, without
    // asking the manager.
    if (rendererIndex >= 0) {
      return trackSelectionManager.getSelectionInfo(rendererIndex, trackGroupIndex);
    } else {
      return new TrackGroups.TrackGroupInfo(new Format[0], true);
    }
  }

  public int getTrackGroupCount(final int rendererIndex) {
    if (rendererIndex >= 0) {
      return trackSelectionManager.getTrackGroupCount(rendererIndex);
    }
    return 0;
  }

  public void clearTrackSelection(int rendererIndex, int trackGroupIndex) {
    // Passing true with null indices clears the override for this group.
    trackSelectionManager.setSelection(true, rendererIndex, trackGroupIndex, null, false);
  }

  public void selectTracks(int rendererIndex, int trackGroupIndex, int[] trackIndices, boolean enableRandomAdaptation) {
    // Any call marks QoE as constant-bitrate; a quality action is recorded only when indices are
    // given.
    trackSelectionManager.setSelection(false, rendererIndex, trackGroupIndex, trackIndices, enableRandomAdaptation);
    QoEManager qoe = qoeManager;
    if (qoe != null) {
      if (trackIndices != null) {
        qoe.getData().recordQualityAction(getPosition());
      }
      qoe.getData().setCbrMode();
    }
  }

  // selects every track of the first text track group
  private void selectTextTracks() {
    // Called on the first READY: selects every format of the first text group, so 3 subtitle
    // formats become indices 0, 1 and 2.
    int rendererIndex = getRendererIndex(3);
    if (getTrackGroupCount(rendererIndex) > 0) {
      Format[] formats = getTrackSelectionInfo(rendererIndex, 0).formats;
      if (formats.length > 0) {
        int[] indices = new int[formats.length];
        for (int i = 0; i < formats.length; i++) {
          indices[i] = i;
        }
        selectTracks(rendererIndex, 0, indices, false);
      }
    }
  }

  public Format getRendererFormat(int index) {
    Renderer[] renderers0 = this.renderers;
    // The index must lie within the renderer array; only MediaCodecRenderers have a format, others
    // give null.
    if (renderers0 != null && renderers0[index] instanceof MediaCodecRenderer) {
      return rendererFormat(renderers0[index]);
    }
    return null;
  }

  /** The input format that the renderer's listener last reported for its track type. */
  private Format rendererFormat(Renderer renderer) {
    // Only video and audio formats are tracked; other track types give null.
    int trackType = renderer.getTrackType();
    return trackType == C.TRACK_TYPE_VIDEO ? videoFormat : trackType == C.TRACK_TYPE_AUDIO ? audioFormat : null;
  }

  public QoEManager getOrCreateQoEManager() {
    // Returns the cached manager, or builds one: plugin listeners are registered and
    // authentication renewed before the session opens. A QoE manager is created only for a
    // NativePluginAdapter plugin, and without one the result is null.
    QoEManager qoeManager0 = qoeManager;
    if (qoeManager0 != null)
      return qoeManager0;
    if (plugin != null && plugin instanceof NativePluginAdapter) {
      NativePlugin npBase = ((NativePluginAdapter)plugin).getNativePlugin();

      // register the player listener for plugin events
      npBase.setEventHandler(playbackHandler);
      npBase.setOnAlertListener(this.playerEventListener);
      npBase.setOnPreAlertListener(this.playerEventListener);
      npBase.setScriptUpdateRequestListener(this.playerEventListener);

      npBase.renewAuthentication();
    }
    openPluginSession();
    if (plugin != null && plugin instanceof NativePluginAdapter) {
      qoeManager = new QoEManager(context, plugin, QoEManager.QoEUtils.buildUserAgent("0a61cecf015fea87a97a25273db24bd7fc95964c Tue, 16 Jul 2024 16:27:41 +0900"), playbackHandler, this.playerEventListener, playerOptions);
      // The title and id custom headers are passed only when at least one of them is present; a
      // missing one is passed as null.
      if (this.customHeaders != null && (this.customHeaders.containsKey("title") || this.customHeaders.containsKey("id")))
        qoeManager.setAppInfo(this.customHeaders.get("title"), this.customHeaders.get("id"));
      QoEData analyzer = qoeManager.getData();
      analyzer.setContentUrl(uriString);

      ((NativePluginAdapter) plugin).getNativePlugin().registerQoeManager(qoeManager);
      qoeManager.refreshConfig();
      analyzer.resetSeekAndBuffer();
      // Setup Headers & quality-configuration
      for (String key : playerConfiguration.keySet()) {
        analyzer.putHeader(key, playerConfiguration.getAsString(key));
        if (key.equals("ABR_ENABLED") && !playerConfiguration.getBoolean("ABR_ENABLED")) {
          analyzer.setCbrMode();
        }
        if (key.equals("MAX_BANDWIDTH") || key.equals("MIN_BANDWIDTH")) {
          analyzer.setCbrMode();
        }
      }
      // Created here but started only on the first READY; releaseResources drops its pending
      // refreshes.
      qoeMonitor = new QoEMonitor(Util.getCurrentOrMainLooper(), qoeManager, this);
    }
    if (qoeManager != null) {
      // The device monitor reports to the QoE manager on that manager's handler until
      // releaseResources unregisters it.
      DeviceStatusMonitor monitor = deviceStatusMonitor = new DeviceStatusMonitor(context);
      QoEManager qoeManager1 = qoeManager;
      monitor.setListener(qoeManager1, qoeManager1.getHandler());
      deviceStatusMonitor.register(null);
    }
    return qoeManager;
  }
  private QoEMonitor qoeMonitor;
  private DeviceStatusMonitor deviceStatusMonitor;
  /**
   * Pushes position, buffered duration and bandwidth estimate to QoE every 250 ms after a 10 ms
   * first delay. It reschedules itself even when its weak references are cleared, until
   * releaseResources removes its messages.
   */
  private static class QoEMonitor extends Handler {
    static final int EVENT_REFRESH = 123;
    final WeakReference<QoEManager> weakQoe;
    final WeakReference<IbisPlayer> weakPlayer;
    QoEMonitor(Looper looper, QoEManager manager, IbisPlayer player) {
      super(looper);
      weakQoe = new WeakReference<>(manager);
      weakPlayer = new WeakReference<>(player);
    }
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
        case EVENT_REFRESH:
          final QoEManager manager = weakQoe.get();
          final IbisPlayer player = weakPlayer.get();
          if (manager != null & player != null) {
            QoEData data = manager.getData();
            long position = player.getPosition();
            // Example: content position 12000 and position 10000 record a buffered duration of
            // 2000; a negative difference is not recorded.
            long bufferDuration = player.getContentPosition() - position;
            if (bufferDuration >= 0)
              data.setBufferedDuration(bufferDuration);
            data.setPosition(position);
            data.setBandwidthEstimate(player.bandwidthMeter.getBitrateEstimate());
          }

          sendMessageDelayed(obtainMessage(EVENT_REFRESH), 250L);
        break;
      }
    }
    void start() {
      sendMessageDelayed(obtainMessage(EVENT_REFRESH), 10L);
    }
  }

  public Map<String, String> getVideoCodecInfo() {
    synchronized (stateLock) {
      if (!isInState(4, 5, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      } else if (null == exoPlayer) {
        throw new IllegalStateException("Player is invalid : " +  stateToString());
      }
    }
    return videoCodecInfo.toMap();
  }

	public void applySeekParameters() throws IllegalStateException {
    // Throws without a player unless an empty source is pending, in which case nothing is set.
    // Modes 1 to 4 map to DEFAULT, CLOSEST_SYNC, PREVIOUS_SYNC and NEXT_SYNC, and any other value
    // to DEFAULT.
    ExoPlayer player0 = exoPlayer;
    if (player0 == null && !emptySourcePending) {
      throw new IllegalStateException("Player is invalid : " + stateToString());
    }
    if (emptySourcePending)
      return;
    int mode = playerOptions.seekParameters;
    switch (mode) {
      case 1:
        player0.setSeekParameters(SeekParameters.DEFAULT);
        break;
      case 2:
        player0.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        break;
      case 3:
        player0.setSeekParameters(SeekParameters.PREVIOUS_SYNC);
        break;
      case 4:
        player0.setSeekParameters(SeekParameters.NEXT_SYNC);
        break;
      default:
        player0.setSeekParameters(SeekParameters.DEFAULT);
        break;
    }
	}

	/**
	 * Skips the current ad.
	 */
	public void skipAd() {
		// Does nothing without an ads loader.
		if (imaAdsLoader != null)
			imaAdsLoader.skipAd();
	}

  public void focusSkipButton() {
    if (imaAdsLoader != null)
      imaAdsLoader.focusSkipButton();
  }

  /**
   * Throws if the player is not in a playable state.
   */
  public void checkPlayableState() {
    synchronized (stateLock) {
      // Unlike start2, STOPPED counts as playable here.
      if (!isInState(4, 5, 7, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
    }
  }

	/**
	 * Starts or resumes playback.
	 */
	public void start2() {
    // Moves PREPARED, PAUSED or COMPLETED to STARTED; a call while STARTED returns at once. It
    // records the resume in QoE, restarts from 0 after completion, and starts playback.
    final int previousState;
    synchronized (stateLock) {
      if (!isInState(4, 5, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
      if (null == exoPlayer) {
        throw new IllegalStateException("Player is invalid : " +  stateToString());
      }
      previousState = playerState;
      if (previousState == 5) {
        return;
      }
      playerState = 5;
    }
    QoEManager qoe = qoeManager;
    if (qoe != null) {
      qoe.getData().recordResume(this.getPosition());
    }
    // A forced seek is used, so QoE does not count it as a user seek.
    if (replayFromStart) {
      seekTo(0L, true);
      replayFromStart = false;
    }
    setPlayWhenReady(true);
    {
      final Handler stateHandler = IbisPlayer.this.statusHandler;
      // Status message 1 with arg1 1 is posted on every start except the first one after PREPARED.
      if (stateHandler != null && previousState != 4) {
        stateHandler.obtainMessage(1, 1, 0, null).sendToTarget();
      }
    }
	}

	/**
	 * Stops playback after playback has been started or paused.
	 */
	public void stop() {
    // Allowed from PREPARED through COMPLETED; when already STOPPED it returns. The player is
    // reset unless its state is 1 or 4; prepared is always cleared so a synchronous prepare()
    // waits again.
    synchronized (stateLock) {
      if (!isInState(4, 5, 7, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
      if (null == exoPlayer) {
        throw new IllegalStateException("Player is invalid : " +  stateToString());
      }
      final int state = playerState;
      if (state == 7) {
        return;
      }
      playerState = 7;
    }
    if (mediaSourceBuilder != null)
      mediaSourceBuilder.cancel();
    // Clearing prepared lets the next synchronous prepare() wait for a new READY.
    prepared = false;
    // ExoPlayer is stopped only when it is neither IDLE nor ENDED.
    final int state = getPlaybackState();
		if (state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
      exoPlayer.stop();
    }
    setPlayWhenReady(false);
	}

  /**
   * Pauses if playback is currently taking place.
   */
  public void pause() {
    // Moves STARTED or COMPLETED to PAUSED; a call while PAUSED returns. Status message 1 with
    // arg1 0 is posted after playback stops.
    synchronized (stateLock) {
      if (!isInState(5, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
      if (null == exoPlayer) {
        throw new IllegalStateException("Player is invalid : " +  stateToString());
      }
      final int state = playerState;
      if (state == 6) {
        return;
      }
      playerState = 6;
    }
    QoEManager qoe = qoeManager;
    if (qoe != null) {
       qoe.getData().recordPause(this.getPosition());
    }
    setPlayWhenReady(false);
    {
      final Handler stateHandler = IbisPlayer.this.statusHandler;
      if (stateHandler != null) {
        stateHandler.obtainMessage(1, 0, 0, null).sendToTarget();
      }
    }
	}

	/**
	 * Set the status listener
	 */
	private Handler statusHandler;

  /**
   * Set to the default audio attributes in the constructor.
   */
  private AudioAttributes audioAttributes;

  private int audioStreamType;

  /**
   * Sends the mode (1 or 2) to the video renderers.
   * @param streamType the requested mode
   */
  public void setAudioStreamType(int streamType) {
    // Allowed from INITIALIZED through COMPLETED. Any value other than 1 becomes 2, so 3 is sent
    // as 2; with no renderers the value is only stored.
    synchronized (stateLock) {
      if (!isInState(2, 4, 3, 5, 6, 7, 8)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
    }
    if (streamType == 1) {
      audioStreamType = 1;
    } else {
      audioStreamType = 2;
    }
    if (renderers != null) {
      for (final Renderer renderer : renderers) {
			  if (renderer.getTrackType() == C.TRACK_TYPE_VIDEO) {
          // Message type 4 goes to video renderers only, carrying the stored mode.
          exoPlayer.createMessage(renderer).setType(4).setPayload(Integer.valueOf(audioStreamType)).send();
        }
      }
    }
  }

  /**
   * @return The audio session identifier, or 0 if not set.
   */
  public int getAudioSessionId() {
    // Zero until prepare() generates an id or setAudioSessionId presets one.
    return this.audioSessionId;
  }

	/**
	 * Sets the left and right volume of the audio renderers.
	 */
	public void setAudioBalance(float leftVolume, float rightVolume) {

		synchronized (stateLock) {
			// ERROR and END throw; without a player the call is logged and ignored. The pair goes
			// as message type 10001 to the audio renderers.
			if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
				throw new IllegalStateException("Player state is invalid : " +  stateToString());
			}
			if (null == exoPlayer) {
				MediaLog.warn(tag, "Player is invalid : " +  stateToString());
				return;
			}
		}
		Pair<Float, Float> params = new Pair<Float, Float>(leftVolume, rightVolume);

		for (final Renderer renderer : renderers) {
			if (renderer.getTrackType() == C.TRACK_TYPE_AUDIO) {
				exoPlayer.createMessage(renderer).setType(10001).setPayload(params).send();
			}
		}
  }

  public void setLooping(boolean looping) {
		synchronized (stateLock) {
			// In END or ERROR the call is logged and ignored; the flag is read when playback
			// reaches ENDED.
			if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
				MediaLog.warn(tag, "Player state is invalid : " +  stateToString());
				return;
      }
    }
    // While set, playback loops at the end instead of completing.
    this.looping = looping;
  }

  public boolean isLooping() {
    return looping;
  }

  /**
	 * Set the playback speed in percent, 100 being normal speed.
	 * This method returns immediately.
	 * @param speedPercent the playback speed in percent.
	 */
	public void setSpeed(int speedPercent) {

		// Before preparation the call is ignored, and the speed is not stored.
		synchronized (stateLock) {
			// do nothing unless the player is prepared
			if (!isInState(4, 5, 6, 8)) {
				return;
			}
			if (null == exoPlayer) {
				throw new IllegalStateException("Player is invalid : " +  stateToString());
			}
    }
    // 150 becomes 1.5, and 50 becomes 0.5.
    speed = speedPercent / 100F;
    // During an ad the speed is only stored; the ad loader's content-resume event applies it.
    if (isPlayingAd()) {
      speedPendingAfterAd = true;
      return;
    }
    SlidingBandwidthMeter bandwidthMeter0 = bandwidthMeter;
    if(bandwidthMeter0 != null) {
      // The meter is given the speed before the player's parameters change; pitch stays at 1.0.
      bandwidthMeter0.setPlaybackSpeed(speed);
    }
    exoPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1.0F));
	}

	/**
	 * Get ad cue points.
	 */
  public List<Float> getAdCuePoints() {
    // Without an ads loader this gives an empty list, and the getters below give -1, 0 or an empty
    // string.
    List<Float> cuePoints = new ArrayList<>();
    if (imaAdsLoader != null) {
      cuePoints = imaAdsLoader.getAdCuePoints();
    }
		return cuePoints;
	}

  public double getAdCurrentTime() {
    double adCurrentTime = -1;
    if (imaAdsLoader != null) {
      adCurrentTime = imaAdsLoader.getCurrentTime();
    }
		return adCurrentTime;
	}

  public double getAdDuration() {
    double adDuration = -1;
    if (imaAdsLoader != null) {
      adDuration = imaAdsLoader.getDuration();
    }
		return adDuration;
  }

  public int getAdPodPosition() {
    int position = -1;
    if (imaAdsLoader != null) {
      position = imaAdsLoader.getAdPosition();
    }
		return position;
  }

  public void setAudioSessionId(final int sessionId) {

		synchronized (stateLock) {
			// Only while IDLE; prepare() uses a nonzero id instead of generating one.
			if (playerState != 1) {
				throw new IllegalStateException("Player state is invalid : " +  stateToString());
			}
    }

		if (this.audioSessionId == sessionId) {
			return;
		}
		this.audioSessionId = sessionId;
  }

  public void setConnectTimeoutMs(int connectTimeoutMs0) {
    // Read only when prepare() builds the data source factory.
    this.connectTimeoutMs = connectTimeoutMs0;
  }

  public void setReadTimeoutMs(int readTimeoutMs0) {
    this.readTimeoutMs = readTimeoutMs0;
  }

  public int getTotalAds() {
    int totalAutoplayAds = 0;
    if (imaAdsLoader != null) {
      totalAutoplayAds = imaAdsLoader.getTotalAds();
    }
    return totalAutoplayAds;
  }

  public double getSkipOffset() {
    double offset = -1;
    if (imaAdsLoader != null) {
      offset = imaAdsLoader.getSkipTimeOffset();
    }
    return offset;
  }

	/**
	 * @return the playback speed in percent.
	 */
	public int getSpeed() {

		synchronized (stateLock) {
			// Needs a player but no particular state; with setSpeed(133) the stored 1.33 gives
			// round(133.0), which is 133.
			if (null == exoPlayer) {
				throw new IllegalStateException("Player is invalid : " +  stateToString());
      }
    }
    return Math.round(speed * 100);
  }

  public int getCurrentWindowIndex() {
    // These three read the player directly and need prepare() to have created it.
    return exoPlayer.getCurrentMediaItemIndex();
  }

  public long getContentPosition() {
    return exoPlayer.getContentPosition();
  }

  public Object getManifest() {
    return exoPlayer.getCurrentManifest();
  }

	/**
	 * @return the buffered position.
	 */
	public long getBufferedPosition() {

		synchronized (stateLock) {
			// In END or ERROR this logs and gives 0, as it also does before a player exists.
			if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
				MediaLog.warn(tag, "Player state is invalid : " +  stateToString());
				return 0L;
			}
		}
		final Player mediaPlayer = exoPlayer;
		if (mediaPlayer != null) {
			return mediaPlayer.getBufferedPosition();
		}
		return 0L;
  }
  public boolean isPlayingNow() {
    synchronized (stateLock) {
			// ERROR throws; true only while STARTED with a player that plays when ready.
			if (!isNotInState(10)) {
				throw new IllegalStateException("Player state is invalid : " +  stateToString());
			}
			if (playerState != 5 || exoPlayer == null || !exoPlayer.getPlayWhenReady()) {
				return false;
			}
		}
		return true;
  }

  public boolean isPlayingAd() {
    // Needs a player; during an ad setSpeed only stores the speed.
    return exoPlayer.isPlayingAd();
  }

  /**
   * Together they turn the live player position into the value getPosition reports; they are set
   * on the first live timeline and adjusted whenever the current period moves within the window.
   */
  private long windowOffset = 0L;
  private long periodEndPosition = 0L;
	/**
	 * @return get the player current position.
	 */
	public long getPosition() {

		synchronized (stateLock) {
			// Off the player's application looper, the read is posted there and this thread blocks
			// on the result; an interrupt or failure gives 0.
			if (!isInState(1, 2, 4, 3, 5, 6, 7, 8)) {
				MediaLog.warn(tag, "Player state is invalid : " +  stateToString());
				return 0L;
			}
		}
		final Player mediaPlayer = exoPlayer;
    if (mediaPlayer != null) {
      // ExoPlayer is read on its application thread only; another thread (MediaPlayer's subtitle
      // timer) waits for the position to be read there.
      if (Looper.myLooper() != mediaPlayer.getApplicationLooper()) {
        FutureTask<Long> position = new FutureTask<>(this::getPosition);
        new Handler(mediaPlayer.getApplicationLooper()).post(position);
        try {
          return position.get();
        } catch (InterruptedException | ExecutionException e) {
          return 0L;
        }
      }
      // When the current period's position in the window moves by d, windowOffset drops by d, so
      // the reported value is the player position plus that period's position in the window.
      // Example: the stored position is 1000 and it becomes 1500, so windowOffset falls by 500 and
      // reported positions rise by 500.
      if (isLive) {
        if (!mediaPlayer.getCurrentTimeline().isEmpty()
          && exoPlayer.getCurrentTimeline().getPeriodCount() > 0
          && exoPlayer.getCurrentPeriodIndex() >= 0) {
            Timeline.Period period = exoPlayer.getCurrentTimeline().getPeriod(exoPlayer.getCurrentPeriodIndex(), new Timeline.Period(), true);
            if (this.periodEndPosition != period.getPositionInWindowMs()) {
              this.windowOffset -= period.getPositionInWindowMs() - this.periodEndPosition;
              this.periodEndPosition = period.getPositionInWindowMs();
            }
          }
          return exoPlayer.getCurrentPosition() - this.windowOffset;
        } else {
          return mediaPlayer.getCurrentPosition();
        }
      }
    return 0L;
  }

	/**
	 * @return the current duration for playback.
	 */
	public long getDuration() {

		synchronized (stateLock) {
			// Outside PREPARED through COMPLETED, and for live content, the duration is
			// C.TIME_UNSET.
			if (!isInState(4, 5, 6, 7, 8)) {
				MediaLog.warn(tag, "Player state is invalid : " +  stateToString());
				return C.TIME_UNSET;
			}
		}
		final Player mediaPlayer = exoPlayer;
		if (mediaPlayer != null) {
      if (isLive) {
        return C.TIME_UNSET;
      } else {
        return mediaPlayer.getDuration();
      }
		}
		return C.TIME_UNSET;
	}

  public void seekTo(long timeInMilliSec, boolean forceExecute) {
    synchronized (stateLock) {
      // A forced seek, as used internally for replay and looping, skips the state check and the
      // QoE seek records.
      if (!forceExecute && !isInState(4, 5, 6, 8)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
      if (null == exoPlayer) {
        throw new IllegalStateException("Player is invalid : " +  stateToString());
      }
    }

    QoEManager _qoeManager = qoeManager;
    if (_qoeManager != null && !forceExecute) {
      long fromPosition = getPosition();
      _qoeManager.getData().recordSeek(fromPosition);
      _qoeManager.getData().startSeek(fromPosition, timeInMilliSec);
    }
    // A forced seek while a user seek is pending is dropped, so that user seek still completes
    // with event 4.
    if (seeking && forceExecute)
      return;
    replayFromStart = false;
    if (forceExecute) {
      seekOnResume = true;
      seeking = false;
    } else {
      seekOnResume = false;
      seeking = true;
    }
    final long duration = exoPlayer.getDuration();
    // keep the target inside the media, excluding the presentation delay
    if (duration != C.TIME_UNSET) {
      // Example: duration 60000 and presentation delay 2000 give a seekable end of 58000, so 70000
      // goes to 58000 and -500 goes to 0. An unknown duration leaves the target unchanged.
      long seekableEnd = duration - presentationDelay;
      timeInMilliSec = Math.min(Math.max(0L, timeInMilliSec), Math.max(0L, seekableEnd));
    }
    exoPlayer.seekTo(timeInMilliSec);
  }

	/**
	 * Set the custom HttpHeaders.
  * This method returns immediately.
  */
	public void setCustomHeaders(Map<String, String> headerMap) {
		synchronized (stateLock) {
			// Allowed while IDLE or INITIALIZED and moves IDLE to INITIALIZED. The title and id
			// entries are read when the QoE manager is created.
			if (!isInState(1, 2)) {
				throw new IllegalStateException("Player state is invalid : " +  stateToString());
			}
			playerState = 2;
		}
		this.customHeaders = headerMap;
  }

  public int getVideoWidth() {
    // Width after scaling by the pixel aspect ratio, as reported with event 5; 0 before the first
    // size change.
    return this.videoWidth;
  }

  public int getVideoHeight() {
    return this.videoHeight;
  }

	/**
	 * clears all audio content properties.
	 */
	public void reset() {
    // Allowed in every state except END. Kept across reset: the player instance with its renderers
    // and track selector, the surface, the audio session id, tunneledPlayback, looping and
    // networkSource. The next prepare() reuses them.
    synchronized (stateLock) {
      // END throws; any other state returns to IDLE.
      if (!isNotInState(9)) {
        throw new IllegalStateException("Player state is invalid : " +  stateToString());
      }
      playerState = 1;
		}
    // Bumped first, so callbacks still arriving from the old listener are dropped while the rest
    // is cleared.
    generation += 1;

    // Prepare
    preparing = false;

    // mediaSourceBuilder
    if (mediaSourceBuilder != null)
      mediaSourceBuilder.cancel();
    mediaSourceBuilder = null;
    externalSources.clear();

    // The configuration returns to defaults, so setConfiguration must be called again before the
    // next prepare().
    playerOptions = (playerConfiguration = new PlayerConfiguration()).getPlayerOptions();

    mediaDrmFactory = null;

    // Playback
    playing = false;
    // The cached state is set to ENDED, not IDLE, after a reset.
    playbackState = Player.STATE_ENDED;
		if (exoPlayer != null) {
      exoPlayer.setPlaybackParameters(PlaybackParameters.DEFAULT);
      exoPlayer.stop();
    }
    uriString = null;
    requestHeaders = null;
    customHeaders = null;
    prepared = false;

    nonSilentResponse = null;
    mimeType = null;
    replayFromStart = false;
    hdrContent = false;

    // Handlers
    playbackHandler.removeCallbacksAndMessages(null);
    // Stops the buffering progress loop along with pending handler work.
    bufferingHandler.removeCallbacksAndMessages(null);

    // plugin
    releaseResources();

    settings.clear();

    speed = 1.0F;
    presentationDelay = 0L;
    this.isLive = false;
    this.timelineInitialized = false;
    this.windowOffset = 0L;
    this.videoCodecInfo.clear();
    this.audioCodecInfo.clear();
    this.lastVideoHeight = -1;
    // The status handler and player listener are dropped and the ads loader released, so all ad
    // setters must be called again.
    resetAdState();
    releaseAdsLoader();
  }

	/**
	 * Releases the player and its resources.
	 */
	public void release() {
    synchronized (stateLock) {
      // A second call returns at once.
      if (playerState == 9) {
        return;
      }
      playerState = 9;
    }

    // The held AudioTrack exists only from the pre-21 session path, so it is released only there.
    if (Util.SDK_INT < 21) {
      AudioTrack track = audioTrack;
			if (null != track) {
				track.release();
				audioTrack = null;
			}
    }
    if (mediaSourceBuilder != null)
      mediaSourceBuilder.cancel();
    mediaSourceBuilder = null;
    playing = false;
    playbackState = Player.STATE_ENDED;
		if (exoPlayer != null) {
      exoPlayer.release();
    }
		if (surface != null) {
			surface = null;
    }
    nonSilentResponse = null;
    mimeType = null;
    replayFromStart = false;
    hdrContent = false;

    playbackHandler.removeCallbacksAndMessages(null);
    bufferingHandler.removeCallbacksAndMessages(null);

    // plugin
    releaseResources();

    settings.clear();
    // The playback thread is quit only after its pending messages were removed and the plugin
    // session closed.
    handlerThread.quit();

    this.videoCodecInfo.clear();
    this.audioCodecInfo.clear();

    resetAdState();
    releaseAdsLoader();
  }

  /**
   * @return all metadata of active track.
   */
  public MetaData getMetaData() {
    // Built once and cached until prepare() drops it; without a player it gives null.
    ExoPlayer player0 = exoPlayer;
    if (player0 == null) return null;
    if (metaData == null) {
      TrackGroupArray ids = player0.getCurrentTrackGroups();
      if (ids != null) {
        metaData = MetaDataBundle.create(this.isLiveStream(), this.getDuration(), ids.length, mediaDrmFactory);
        int ridx = 0;
        for (int i = 0; i < ids.length; i++) {
          final TrackGroup group = ids.get(i);
          if (group == null) continue;
          for (int j = 0; j < group.length; j++) {
            final Format format = group.getFormat(j);
            if (format == null) continue;
            // The first container MIME type is kept unless it is not a video type, in which case a
            // later one replaces it: "audio/mp4" followed by "video/mp4" ends as "video/mp4".
            if (format.containerMimeType != null) { // prefer a container mime-type which contains "video/" prefixed
              if (!metaData.containsKey("mime")) {
                metaData.put("mime", format.containerMimeType);
              } else {
                String containerMime = metaData.getString("mime").toLowerCase();
                if (!containerMime.startsWith("video/")) {
                  metaData.put("mime", format.containerMimeType);
                }
              }
            }
            metaData.addTrackFormat(format);
          }
        }
        metaData.put("ridx", Integer.valueOf(ridx));
      }
      // Adds the last reported video and audio formats of each MediaCodecRenderer.
      for (int i = 0; i < this.renderers.length; ++i) {
        final Renderer renderer = this.renderers[i];
        if (renderer != null && renderer instanceof MediaCodecRenderer) {
          final Format format = rendererFormat(renderer);
          metaData.addRendererFormat(format);
        }
      }
      metaData.complete();
      // finally provide the last resort mimeType if no particular type
      // has been identified so far.
      if (!metaData.containsKey("mime") && mimeType != null) {
        // The MIME type from the sniff, or "application/common", fills in when no track named one.
        metaData.put("mime", mimeType);
      }
    }
    return metaData;
  }
  /**
   * Cached result of getMetaData, set to null by prepare().
   */
  private MetaDataBundle metaData;

  /**
   * @return active metadata.
   */
  public ArrayList<MetaData> getMetaDataList() {
    // One entry per track format, except that a video group contributes only its first format.
    // Example: a 3-format video group and a 2-format audio group give 1 + 2 = 3 entries, each
    // marked adaptive since its group has more than one format.
    TrackGroupArray ids = exoPlayer.getCurrentTrackGroups();
    if (ids == null) return null;
    ArrayList<MetaData> list = new ArrayList<>();
    for (int i = 0; i < ids.length; i++) {
      final TrackGroup trackGroup = ids.get(i);
      if (trackGroup != null) {
        long duration = getDuration();
        for (int j = 0; j < trackGroup.length; j++) {
          final Format trackFormat = trackGroup.getFormat(j);
          if (trackFormat != null) {
            MetaData mdata;
            if (isVideoFormat(trackFormat)) {
              if (j > 0) break;
              mdata = MetaDataBundle.fromFormat(trackFormat, duration, trackGroup.length > 1, mediaDrmFactory);
              list.add(mdata);
              continue;
            }
            mdata = MetaDataBundle.fromFormat(trackFormat, duration, trackGroup.length > 1, mediaDrmFactory);
            list.add(mdata);
          }
        }
      }
    }
    return list;
  }

	/**
	 * return Nonsilent redirect url.
	 */
	public NonSilentResponse getNonSilentResponse(){
		// Set by handleError for DRM failures that carry a redirect URL, and cleared by reset()
		// and release().
		return this.nonSilentResponse;
  }

  public String getTraffickingParameters(){
    String traffickingParameters = "";
    if (imaAdsLoader != null) {
      traffickingParameters = imaAdsLoader.getTraffickingParameters();
    }
    return traffickingParameters;
  }

  /**
   * Sets the video scaling mode of the video renderers (Renderer.MSG_SET_SCALING_MODE); before
   * prepare() there are no renderers to set.
   */
  public void setScalingMode(int mode) {
    // Sends the mode to renderers of track type 2, that is video, and does nothing before
    // prepare() has created renderers.
    if (renderers != null) {
      sendRendererMessage(2, com.google.android.exoplayer2.Renderer.MSG_SET_SCALING_MODE, mode);
    }
  }

}
