/*
 * Collects quality-of-experience measurements for one playback: device and content info, the DRM
 * choice, the first error, lists of timed events (stalls, quality changes, representation
 * switches, seeks, user and ad actions, frame drops, video sizes, transactions, network changes)
 * and running totals for downloads and decoding time. Most mutators synchronize on the instance,
 * and the fields are package-private so other code in the package can read them. reset clears the
 * per-interval lists and totals, while session-level state stays. Stopwatches are paired
 * start/stop calls: resetChunkWatch and flushChunkSample, startSeek and recordSeekEnd,
 * resetDrmWatch and setDrmInfo, resetSeekAndBuffer with startSeekTimer and startBufferTimer. Most
 * int timestamps are QoEManager.QoEUtils.now() divided by 1000, or nowSeconds().
 */
package ini.dcm.mediaplayer.ibis;

import android.util.Base64;

import com.google.android.exoplayer2.Format;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QoEData {
    /**
     * Given at construction and never changed.
     */
    final long creationTime;
    SessionInfo sessionInfo = null;
    /**
     * Filled by putHeader, which does not lock, unlike most setters.
     */
    final Map<String, String> headers = new HashMap();
    final ClientInfo clientInfo = new ClientInfo();
    final ContentInfo contentInfo = new ContentInfo();
    String userInfo = null;
    String customCoefficients = null;
    String contentUrl = null;
    ContainerType containerType = ContainerType.unknown;
    NetworkState networkState = null;
    /**
     * resetSeekAndBuffer starts this watch and startBufferTimer stops it.
     */
    final Stopwatch bufferWatch = new Stopwatch();
    /**
     * resetSeekAndBuffer starts this watch and startSeekTimer stops it.
     */
    final Stopwatch seekWatch = new Stopwatch();
    final PauseTimer pauseTimer = new PauseTimer();
    /**
     * Started by resetDrmWatch and stopped by setDrmInfo, so it spans the time until a DRM system
     * is recorded.
     */
    final Stopwatch drmWatch = new Stopwatch();
    /**
     * Null until setPosition is called, and recordDroppedFrames reads null as 0.
     */
    Long position = null;
    Long bandwidthEstimate = null;
    Long bufferedDuration = null;
    /**
     * Started by resetChunkWatch. flushChunkSample turns it into a StallEvent and resets it.
     */
    private final Stopwatch chunkWatch = new Stopwatch();
    final List<StallEvent> stallEvents = new LinkedList();
    final List<RepresentationSwitch> representationSwitches = new LinkedList();
    final List<QualityChange> qualityChanges = new LinkedList();
    final List<ChunkSample> chunkSamples = new LinkedList();
    ManifestInfo manifestInfo = null;
    String manifestUrl = null;
    /**
     * downloadBytes and downloadCount are sums from addDownloadTotals, and maxDownloadTime keeps
     * the largest single download time seen since the last reset.
     */
    long downloadBytes = 0;
    int downloadCount = 0;
    long maxDownloadTime = 0;
    final List<TransactionInfo> transactions = new LinkedList();
    /**
     * Set only by the first setDuration call.
     */
    Long duration = null;
    /**
     * Null until restartStartTimer first creates it. Later calls only refresh its timestamp.
     */
    StartTimer startTimer = null;
    int networkErrorCount = 0;
    /**
     * The from and to positions of the seek in progress, held between startSeek and recordSeekEnd,
     * and 0 otherwise.
     */
    private long seekStart = 0;
    private long seekEnd = 0;
    private final Stopwatch seekStopwatch = new Stopwatch();
    final List<SeekRecord> seeks = new ArrayList();
    int cellId = 0;
    /**
     * Runs only while the network is disconnected, so its elapsed time is the length of an outage.
     */
    private final Stopwatch networkWatch = new Stopwatch();
    final List<NetworkChange> networkChanges = new LinkedList();
    final List<UserAction> userActions = new LinkedList();
    /**
     * Once failed is true, setError stores nothing more, so errorCode and errorStack describe the
     * first error only.
     */
    boolean failed = false;
    int errorCode = 0;
    String errorStack = null;
    int statusCode = 0;
    String statusMessage = null;
    UUID drmUuid = null;
    String licenseUrl = null;
    boolean offline = false;
    /**
     * "ABR" until setCbrMode switches it to "CBR". Nothing in this class switches it back.
     */
    String abrMode = "ABR";
    AdErrorRecord adErrorRecord = null;
    /**
     * Empty strings until setEncodedKey or setEncodedIv receive a non-null array.
     */
    String encodedKey = "";
    String encodedIv = "";
    final List<AdAction> adActions = new LinkedList();
    final List<FrameDrop> frameDrops = new LinkedList();
    final List<VideoSize> videoSizes = new LinkedList();
    /**
     * Decoding statistics since the last reset: the largest output duration, their sum and how
     * many were recorded.
     */
    long maxDecodingTime = 0;
    long decodingTimeSum = 0;
    int decodingCount = 0;
    int eventIndex = 0;

    public enum ContainerType {
        MpegDash,
        SmoothStreaming,
        HttpLiveStreaming,
        unknown
    }

    /**
     * The timestamp is taken when the record is created, so it marks when setAdError ran.
     */
    static class AdErrorRecord {
        int errorCode;
        int timestamp = (int) (QoEManager.QoEUtils.now() / 1000);

        AdErrorRecord(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * Creation and refresh both set timestamp to the current now()/1000.
     */
    static class StartTimer {
        int counter;
        int timestamp = (int) (QoEManager.QoEUtils.now() / 1000);

        public void refresh() {
            this.timestamp = (int) (QoEManager.QoEUtils.now() / 1000);
        }
    }

    public QoEData(long creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Already called under the lock by flushChunkSample, and the synchronized block is re-entrant
     * there.
     */
    private void addDownloadSample(int startTime, long duration) {
        synchronized (this) {
            this.stallEvents.add(new StallEvent(startTime, duration));
        }
    }

    /**
     * Clears the per-interval lists and download totals. networkErrorCount, cellId, networkChanges,
     * failure state and times are kept.
     */
    void reset() {
        this.stallEvents.clear();
        this.representationSwitches.clear();
        this.qualityChanges.clear();
        this.downloadBytes = 0L;
        this.downloadCount = 0;
        this.maxDownloadTime = 0L;
        this.transactions.clear();
        this.seeks.clear();
        this.chunkSamples.clear();
        this.userActions.clear();
        this.adActions.clear();
        this.frameDrops.clear();
        this.videoSizes.clear();
        this.maxDecodingTime = 0L;
        this.decodingTimeSum = 0L;
        this.decodingCount = 0;
        this.adErrorRecord = null;
    }

    public synchronized void setAdError(int errorCode) {
        this.adErrorRecord = new AdErrorRecord(errorCode);
    }

    public synchronized void addChunkSample(int index, int bytes) {
        // The timestamp is the time of recording, not of the chunk's download.
        this.chunkSamples.add(new ChunkSample(index, bytes, QoEManager.QoEUtils.nowSeconds()));
    }

    /**
     * Unlike the other records, the timestamp comes from the caller, and this method does not
     * lock.
     */
    public void addRepresentationSwitch(int index, long timestamp, long[] levels) {
        this.representationSwitches.add(new RepresentationSwitch(index, timestamp, levels));
    }

    public synchronized void setStatus(int code, String message) {
        this.statusCode = code;
        this.statusMessage = message;
    }

    public void setError(int code, Throwable th) {
        // The stack trace is formatted before taking the lock, so the locked section is only the
        // first-error check.
        StringWriter stringWriter = new StringWriter();
        th.printStackTrace(new PrintWriter(stringWriter));
        String stackTrace = stringWriter.toString();
        synchronized (this) {
            // Only the first error is kept. If markFailed ran earlier, a later setError(5, e)
            // leaves errorCode at 0 and errorStack null.
            if (!this.failed) {
                this.failed = true;
                this.errorCode = code;
                this.errorStack = stackTrace;
            }
        }
    }

    public synchronized void recordPause(long position) {
        // Stops the playing-time count. recordResume starts it again.
        this.pauseTimer.pause();
        this.userActions.add(new UserAction(UserAction.Type.pause, position));
    }

    public synchronized void recordQualityChange(long position, int bandwidth) {
        // A change to the same bandwidth as the last recorded one is dropped, so repeats do not add
        // entries.
        if (!this.qualityChanges.isEmpty()) {
            List<QualityChange> list = this.qualityChanges;
            if (list.get(list.size() - 1).bandwidth == bandwidth) {
                return;
            }
        }
        // Only consecutive repeats are dropped, so the bandwidths 800, 800, 1200, 800 are stored
        // as 800, 1200, 800.
        this.qualityChanges.add(new QualityChange(QoEManager.QoEUtils.nowSeconds(), position, bandwidth));
    }

    public synchronized void addDownloadTotals(long bytes, int count, long downloadTime) {
        // Two calls, (1000, 1, 50) then (500, 2, 30), leave 1500 bytes, a count of 3 and a maximum
        // of 50.
        this.downloadBytes += bytes;
        this.downloadCount += count;
        if (downloadTime > this.maxDownloadTime) {
            this.maxDownloadTime = downloadTime;
        }
    }

    public synchronized void startSeek(long from, long to) {
        // A second startSeek before recordSeekEnd overwrites the pending from and to positions.
        this.seekStart = from;
        this.seekEnd = to;
        this.seekStopwatch.start();
    }

    public synchronized void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }

    synchronized void addTransaction(TransactionInfo transactionInfo) {
        this.transactions.add(transactionInfo);
    }

    public synchronized void setManifestInfo(ManifestInfo manifestInfo) {
        // The first manifest info wins, and later calls are ignored.
        if (this.manifestInfo != null) {
            return;
        }
        this.manifestInfo = manifestInfo;
    }

    public synchronized void setNetworkState(NetworkState networkState) {
        this.networkState = networkState;
    }

    public synchronized void setManifestUrl(String url) {
        this.manifestUrl = url;
    }

    public synchronized void recordAdClick(String adId, int position) {
        this.adActions.add(new AdAction(AdAction.Type.clicked, adId, position));
    }

    public void putHeader(String name, String value) {
        this.headers.put(name, value);
    }

    public synchronized void setDrmInfo(UUID uuid, String licenseUrl, boolean offline) {
        // Stopping here makes drmWatch measure from resetDrmWatch to the moment the system and
        // license URL are known.
        this.drmWatch.stop();
        this.drmUuid = uuid;
        this.licenseUrl = licenseUrl;
        this.offline = offline;
    }

    public synchronized void recordNetworkChange(boolean connected, QoEManager.NetworkType networkType) {
        // Repeated disconnects keep the first start time. A connect event without an earlier
        // disconnect records nothing.
        if (!connected && !this.networkWatch.isRunning()) {
            this.networkWatch.start();
        }
        if (connected && this.networkWatch.isRunning()) {
            this.networkWatch.stop();
            // The recorded type is the one reported on reconnecting, and the duration is the
            // outage length.
            this.networkChanges.add(new NetworkChange((int) (QoEManager.QoEUtils.now() / 1000), networkType, this.networkWatch.getElapsed()));
        }
    }

    public synchronized void setEncodedKey(byte[] key) {
        if (key != null) {
            // NO_WRAP leaves the string without line breaks. A null argument keeps
            // the previous value.
            this.encodedKey = Base64.encodeToString(key, Base64.NO_WRAP);
        }
    }

    public synchronized void flushChunkSample() {
        this.chunkWatch.stop();
        // A watch that was never started yields no sample.
        if (!this.chunkWatch.hasStarted()) {
            return;
        }
        // The start time becomes an int via /1000, and the elapsed time is the sample's duration.
        addDownloadSample((int) (this.chunkWatch.getStartTime() / 1000), this.chunkWatch.getElapsed());
        // After the reset the next sample needs another resetChunkWatch.
        this.chunkWatch.reset();
    }

    public synchronized void recordQualityAction(long position) {
        this.userActions.add(new UserAction(UserAction.Type.quality, position));
    }

    public synchronized void setContentUrl(String url) {
        this.contentUrl = url;
    }

    public synchronized void recordAdComplete(String adId, int position) {
        this.adActions.add(new AdAction(AdAction.Type.completed, adId, position));
    }

    public synchronized void setEncodedIv(byte[] iv) {
        if (iv != null) {
            this.encodedIv = Base64.encodeToString(iv, Base64.NO_WRAP);
        }
    }

    public synchronized void resetChunkWatch() {
        this.chunkWatch.start();
    }

    public synchronized void recordResume(long position) {
        this.pauseTimer.resume();
        this.userActions.add(new UserAction(UserAction.Type.resume, position));
    }

    public synchronized void recordAdSkip(String adId, int position) {
        this.adActions.add(new AdAction(AdAction.Type.skipped, adId, position));
    }

    public synchronized void startSeekTimer() {
        // Stops the seekWatch started by resetSeekAndBuffer.
        this.seekWatch.stop();
    }

    public synchronized void recordSeek(long position) {
        this.userActions.add(new UserAction(UserAction.Type.seek, position));
    }

    public synchronized void recordAdStart(String adId, int position) {
        this.adActions.add(new AdAction(AdAction.Type.started, adId, position));
    }

    public synchronized void resetDrmWatch() {
        this.drmWatch.start();
    }

    public synchronized void setBufferedDuration(long duration) {
        this.bufferedDuration = Long.valueOf(duration);
    }

    public synchronized void markFailed() {
        this.failed = true;
    }

    public synchronized void setDuration(long duration) {
        // Only the first duration is kept.
        if (this.duration == null) {
            this.duration = Long.valueOf(duration);
        }
    }

    public synchronized void startBufferTimer() {
        // Stops the bufferWatch started by resetSeekAndBuffer.
        this.bufferWatch.stop();
    }

    public synchronized void setPosition(long position) {
        this.position = Long.valueOf(position);
    }

    public synchronized void resetSeekAndBuffer() {
        this.seekWatch.start();
        this.bufferWatch.start();
    }

    public synchronized void setBandwidthEstimate(long estimate) {
        this.bandwidthEstimate = Long.valueOf(estimate);
    }

    public synchronized void recordSeekEnd() {
        this.seekStopwatch.stop();
        // A stopwatch that was never started is logged instead of recorded.
        if (this.seekStopwatch.hasStarted()) {
            long c = this.seekStopwatch.getElapsed();
            this.seeks.add(new SeekRecord(this.seekStart, this.seekEnd, c));
        } else {
            MediaLog.error("QoEData", "Seeking doesn't have started.");
        }
        // The watch and pending positions are always cleared, so an unmatched end leaves no stale
        // seek behind.
        this.seekStopwatch.reset();
        this.seekStart = 0L;
        this.seekEnd = 0L;
    }

    public synchronized void restartStartTimer() {
        if (this.startTimer == null) {
            this.startTimer = new StartTimer();
        } else {
            this.startTimer.refresh();
        }
    }

    public synchronized void setCbrMode() {
        this.abrMode = "CBR";
    }

    public synchronized void incrementNetworkErrorCount() {
        this.networkErrorCount++;
    }

    /**
     * One run of dropped frames: frames is how many were dropped in a row, schedule their
     * render times; the delay is the span from the first to the last of them.
     */
    public synchronized void recordDroppedFrames(int timestamp, long frames, long[] schedule) {
        // For a schedule of [100, 140, 190] the delay is 190 - 100 = 90. A schedule of one entry
        // or none gives 0.
        long delay = schedule.length > 1 ? schedule[schedule.length - 1] - schedule[0] : 0;
        long position = this.position == null ? 0 : this.position;
        // frames is narrowed to int for the record.
        this.frameDrops.add(new FrameDrop(timestamp, position, delay, (int) frames));
    }

    /** The decoder's output time of one frame counts towards the interval's maximum and mean. */
    public synchronized void recordDecodingTimes(long arriveDecoder, int readDuration, long outputDuration) {
        // Output durations of 10 and 30 leave a maximum of 30, a sum of 40 and a count of 2.
        this.maxDecodingTime = Math.max(this.maxDecodingTime, outputDuration);
        this.decodingTimeSum += outputDuration;
        this.decodingCount++;
    }

    public synchronized void recordVideoSize(int width, int height) {
        this.videoSizes.add(new VideoSize(QoEManager.QoEUtils.nowSeconds(), width, height));
    }

    /** The end of the content stops the playing-time count, as a pause does. */
    public synchronized void recordPlaybackEnd() {
        this.pauseTimer.pause();
    }

    /**
     * One recorded run of dropped frames.
     */
    static class FrameDrop {
        final int timestamp;
        final long position;
        final long delay;
        final int frames;

        FrameDrop(int timestamp, long position, long delay, int frames) {
            this.timestamp = timestamp;
            this.position = position;
            this.delay = delay;
            this.frames = frames;
        }
    }

    /**
     * A new video size, stamped with nowSeconds() when it was recorded.
     */
    static class VideoSize {
        final int timestamp;
        final int width;
        final int height;

        VideoSize(int timestamp, int width, int height) {
            this.timestamp = timestamp;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Built from chunkWatch by flushChunkSample: the start time and elapsed duration of one chunk.
     */
    static class StallEvent {
        final int startTime;
        final long duration;

        StallEvent(int i, long j) {
            this.startTime = i;
            this.duration = j;
        }
    }

    /**
     * The timestamp is taken at construction, so it is the time the action was recorded.
     */
    static class UserAction {
        final Type type;
        final long position;
        final int timestamp;

        enum Type {
            seek,
            pause,
            resume,
            quality,
            seekend
        }

        UserAction(Type type, long position) {
            this.type = type;
            this.position = position;
            this.timestamp = (int) (QoEManager.QoEUtils.now() / 1000);
        }
    }

    static class RepresentationSwitch {
        final int index;
        final long[] levels;
        final long timestamp;

        RepresentationSwitch(int i, long j, long[] jArr) {
            this.index = i;
            this.timestamp = j;
            this.levels = jArr;
        }
    }

    static class QualityChange {
        final int timestamp;
        final int bandwidth;
        final long position;

        /**
         * The arguments come in the order timestamp, position, bandwidth, which differs from the
         * field order.
         */
        QualityChange(int i, long j, int i2) {
            this.timestamp = i;
            this.position = j;
            this.bandwidth = i2;
        }
    }

    static class ManifestInfo {
        final PeriodInfo[] periods;

        ManifestInfo(PeriodInfo[] periodInfoArr) {
            this.periods = periodInfoArr;
        }
    }

    static class SessionInfo {
        final String deviceId;
        final String deviceType;
        final String player;
        final int height;
        final String model;
        final String os;
        final String osVersion;
        final int width;

        /**
         * The arguments come in the order os, osVersion, player, model, deviceId, deviceType,
         * width, height, not the order the fields are declared.
         */
        SessionInfo(String str, String str2, String str3, String str4, String str5, String str6, int i, int i2) {
            this.os = str;
            this.osVersion = str2;
            this.player = str3;
            this.model = str4;
            this.deviceId = str5;
            this.deviceType = str6;
            this.width = i;
            this.height = i2;
        }
    }

    static class ClientInfo {
        String name;
        String value;

        ClientInfo() {
        }
    }

    static class ChunkSample {
        final int bytes;
        final int index;
        final int timestamp;

        /**
         * The arguments come in the order index, bytes, timestamp.
         */
        ChunkSample(int i, int i2, int i3) {
            this.index = i;
            this.bytes = i2;
            this.timestamp = i3;
        }
    }

    static class TrackInfo {
        final Integer bitrate;
        final int id;
        final Format format;

        /**
         * The bitrate is a boxed Integer, so it can be null.
         */
        TrackInfo(int i, Integer num, Format sVar) {
            this.id = i;
            this.bitrate = num;
            this.format = sVar;
        }
    }

    static class SeekRecord {
        final int timestamp;
        final long endPosition;
        final long startPosition;
        final long elapsed;

        /**
         * The timestamp is taken here, when recordSeekEnd builds the record, so it marks the end
         * of the seek.
         */
        SeekRecord(long j, long j2, long j3) {
            this.startPosition = j;
            this.endPosition = j2;
            this.elapsed = j3;
            this.timestamp = (int) (QoEManager.QoEUtils.now() / 1000);
        }
    }

    static class AdAction {
        final String adId;
        final int position;
        final int timestamp;
        final Type type;

        enum Type {
            started,
            completed,
            skipped,
            clicked
        }

        /**
         * The timestamp is taken at construction, so it is the time recordAdStart,
         * recordAdComplete, recordAdSkip or recordAdClick ran.
         */
        AdAction(Type type, String str, int i) {
            this.type = type;
            this.adId = str;
            this.position = i;
            this.timestamp = (int) (QoEManager.QoEUtils.now() / 1000);
        }
    }

    static class ContentInfo {
        String playerName;
        String playerVersion;

        ContentInfo() {
        }
    }

    /**
     * A network state that also carries the URL, host and method, in that constructor order.
     */
    static class NetworkDetail extends NetworkState {
        final String host;
        final String method;
        final String url;

        NetworkDetail(QoEManager.NetworkType networkType, String str, String str2, String str3) {
            super(networkType);
            this.url = str;
            this.host = str2;
            this.method = str3;
        }
    }

    static class NetworkState {
        final QoEManager.NetworkType type;

        NetworkState(QoEManager.NetworkType networkType) {
            this.type = networkType;
        }
    }

    static class NetworkChange {
        final long duration;
        final int timestamp;
        final QoEManager.NetworkType type;

        /**
         * duration is the outage length measured by networkWatch.
         */
        NetworkChange(int i, QoEManager.NetworkType networkType, long j) {
            this.timestamp = i;
            this.type = networkType;
            this.duration = j;
        }
    }

    public static class TransactionInfo {
        final Format format;
        final String name;
        final int type;
        final int tid;
        final int rid;
        final int bitrate;
        final long index;
        final String url;
        final long startTime;
        final long endTime;
        final int size;
        final long timestamp;
        final int error;
        final long duration;

        /**
         * The fourteen arguments are assigned in declaration order, from format through duration.
         */
        TransactionInfo(Format sVar, String str, int i, int i2, int i3, int i4, long j, String str2, long j2, long j3, int i5, long j4, int i6, long j5) {
            this.format = sVar;
            this.name = str;
            this.type = i;
            this.tid = i2;
            this.rid = i3;
            this.bitrate = i4;
            this.index = j;
            this.url = str2;
            this.startTime = j2;
            this.endTime = j3;
            this.size = i5;
            this.timestamp = j4;
            this.error = i6;
            this.duration = j5;
        }

        @Override // java.lang.Object
        public String toString() {
            // timestamp is shown divided by 1000, so 2500 prints as 2.5. startTime and endTime
            // appear as "time=(start+end)", and duration appears as a second "time=" entry.
            return "TransactionInfo(name=" + this.name + ",type=" + this.type + ",tid=" + this.tid + ",rid=" + this.rid + ",bitrate=" + this.bitrate + ",index=" + this.index + ",time=(" + this.startTime + "+" + this.endTime + "),size=" + this.size + ",timestamp=" + (this.timestamp / 1000.0F) + ",error=" + this.error + ",time=" + this.duration + ")";
        }
    }

    static class PeriodInfo {
        final int trackType;
        final int index;
        final String id;
        final String language;
        final TrackInfo[] tracks;

        /**
         * The arguments come in the order index, id, trackType, language, tracks.
         */
        PeriodInfo(int i, String str, int i2, String str2, TrackInfo[] trackInfoArr) {
            this.index = i;
            this.id = str;
            this.trackType = i2;
            this.language = str2;
            this.tracks = trackInfoArr;
        }
    }
}
