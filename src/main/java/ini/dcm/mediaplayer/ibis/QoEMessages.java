/*
 * Four static builders turn QoEData into JSON reports. PlaybackStarted and LicenseAcquired carry
 * the session context: device, network, headers as configurations, licence, app and content info.
 * PlaybackUpdated copies each recorded event list into an array and then calls reset on the data.
 * PlaybackEnded carries position and playing time, plus the error details on failure. Private
 * helpers convert parts of QoEData into the qoe model types, and several of them return null when
 * their source is absent. Every builder advances eventIndex, so reports are numbered in the order
 * they are built.
 */
package ini.dcm.mediaplayer.ibis;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

import ini.dcm.mediaplayer.ibis.qoe.AdError;
import ini.dcm.mediaplayer.ibis.qoe.AdEvent;
import ini.dcm.mediaplayer.ibis.qoe.AppInfo;
import ini.dcm.mediaplayer.ibis.qoe.BufferingInfo;
import ini.dcm.mediaplayer.ibis.qoe.Carrier;
import ini.dcm.mediaplayer.ibis.qoe.Configuration;
import ini.dcm.mediaplayer.ibis.qoe.ContentInfo;
import ini.dcm.mediaplayer.ibis.qoe.DeviceInfo;
import ini.dcm.mediaplayer.ibis.qoe.Fragment;
import ini.dcm.mediaplayer.ibis.qoe.FrameDropped;
import ini.dcm.mediaplayer.ibis.qoe.LicenseAcquired;
import ini.dcm.mediaplayer.ibis.qoe.LicenseInfo;
import ini.dcm.mediaplayer.ibis.qoe.NetworkChanged;
import ini.dcm.mediaplayer.ibis.qoe.NetworkInfo;
import ini.dcm.mediaplayer.ibis.qoe.PlaybackEnded;
import ini.dcm.mediaplayer.ibis.qoe.PlaybackStarted;
import ini.dcm.mediaplayer.ibis.qoe.PlaybackUpdated;
import ini.dcm.mediaplayer.ibis.qoe.QualityChanged;
import ini.dcm.mediaplayer.ibis.qoe.RepresentationInfo;
import ini.dcm.mediaplayer.ibis.qoe.SeekCompleted;
import ini.dcm.mediaplayer.ibis.qoe.Track;
import ini.dcm.mediaplayer.ibis.qoe.TrackChanged;
import ini.dcm.mediaplayer.ibis.qoe.Types;
import ini.dcm.mediaplayer.ibis.qoe.UserEvent;
import ini.dcm.mediaplayer.ibis.qoe.VideoSizeChanged;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the QoE reports from the collected QoEData. The caller holds the data's lock. Each report
 * carries the session id and the next event index; PlaybackUpdated starts a new interval.
 */
class QoEMessages {

    /**
     * The session-start report; the only field of data it changes is eventIndex.
     */
    static JSONObject createPlaybackStarted(QoEData data) throws JSONException {
        // A failed session is still reported here, with failure as its status.
        Types.PlayerStatusType status = data.failed ? Types.PlayerStatusType.failure : Types.PlayerStatusType.success;
        // A redirect URL is sent only when a manifest URL is known and differs from the content
        // URL: content fetched at URL A with manifest URL B reports B, and B equal to A reports
        // null.
        String redirectUrl = data.manifestUrl != null && !data.manifestUrl.equals(data.contentUrl) ? data.manifestUrl : null;
        // eventIndex is read and advanced before the JSON is built, so it moves on even if
        // toJsonObject throws; a null duration is sent as 0.
        PlaybackStarted event = new PlaybackStarted(QoEManager.QoEUtils.nowSeconds(), data.eventIndex++, status,
                deviceInfo(data), networkInfo(data), data.contentUrl, redirectUrl, configurations(data), licenseInfo(data),
                data.bufferWatch.getElapsed(), data.seekWatch.getElapsed(),
                data.duration == null ? 0 : data.duration, tracks(data), data.userInfo,
                appInfo(data), contentInfo(data), null);
        return withSession(data, event.toJsonObject());
    }

    /**
     * The periodic report: each list collected since the last reset is copied, in iteration order,
     * into an array of model objects, one per entry.
     */
    static JSONObject createPlaybackUpdated(QoEData data) throws JSONException {
        NetworkChanged[] networkChanged = new NetworkChanged[data.networkChanges.size()];
        int i = 0;
        for (QoEData.NetworkChange change : data.networkChanges) {
            networkChanged[i++] = new NetworkChanged(change.timestamp, QoEManager.QoEUtils.toTypesNetworkType(change.type), change.duration);
        }
        QualityChanged[] qualityChanged = new QualityChanged[data.qualityChanges.size()];
        i = 0;
        for (QoEData.QualityChange change : data.qualityChanges) {
            qualityChanged[i++] = new QualityChanged(change.timestamp, change.position, change.bandwidth);
        }
        FrameDropped[] frameDropped = new FrameDropped[data.frameDrops.size()];
        i = 0;
        for (QoEData.FrameDrop drop : data.frameDrops) {
            frameDropped[i++] = new FrameDropped(drop.timestamp, drop.position, drop.delay, drop.frames);
        }
        BufferingInfo[] bufferings = new BufferingInfo[data.stallEvents.size()];
        i = 0;
        for (QoEData.StallEvent stall : data.stallEvents) {
            bufferings[i++] = new BufferingInfo(stall.startTime, stall.duration);
        }
        VideoSizeChanged[] videoSizes = new VideoSizeChanged[data.videoSizes.size()];
        i = 0;
        for (QoEData.VideoSize size : data.videoSizes) {
            videoSizes[i++] = new VideoSizeChanged(size.timestamp, size.width, size.height);
        }
        UserEvent[] userEvents = new UserEvent[data.userActions.size()];
        i = 0;
        for (QoEData.UserAction action : data.userActions) {
            userEvents[i++] = new UserEvent(action.type.name(), action.position, action.timestamp);
        }
        SeekCompleted[] seeks = new SeekCompleted[data.seeks.size()];
        i = 0;
        for (QoEData.SeekRecord seek : data.seeks) {
            seeks[i++] = new SeekCompleted(seek.startPosition, seek.endPosition, seek.elapsed, seek.timestamp);
        }
        Fragment[] fragments = new Fragment[data.transactions.size()];
        i = 0;
        for (QoEData.TransactionInfo transaction : data.transactions) {
            fragments[i++] = fragment(data, transaction);
        }
        // Unlike the other lists, an empty ad action list is sent as null rather than as an empty
        // array.
        AdEvent[] adEvents = null;
        if (!data.adActions.isEmpty()) {
            adEvents = new AdEvent[data.adActions.size()];
            i = 0;
            for (QoEData.AdAction action : data.adActions) {
                adEvents[i++] = new AdEvent(action.type.name(), action.adId, action.position, action.timestamp);
            }
        }
        // Only the single recorded ad error, if there is one, is sent.
        AdError adError = data.adErrorRecord == null ? null : new AdError(data.adErrorRecord.errorCode, data.adErrorRecord.timestamp);
        // Integer mean with a guard for no samples: a sum of 100 over 3 decodes gives 33, and zero
        // decodes give 0.
        long avgDecodingTime = data.decodingCount == 0 ? 0 : data.decodingTimeSum / data.decodingCount;
        // Track changes always go out as an empty array. bufferedDuration is unboxed and then
        // narrowed to int, and a null buffered duration, bandwidth or position is sent as 0.
        PlaybackUpdated event = new PlaybackUpdated(QoEManager.QoEUtils.nowSeconds(), data.eventIndex++,
                data.bandwidthEstimate == null ? 0 : data.bandwidthEstimate,
                data.bufferedDuration == null ? 0 : (int) (long) data.bufferedDuration,
                data.position == null ? 0 : data.position,
                data.maxDecodingTime, avgDecodingTime, networkChanged, new TrackChanged[0], qualityChanged,
                frameDropped, data.networkErrorCount, bufferings, videoSizes, userEvents, seeks, data.cellId,
                fragments, adEvents, adError);
        // reset runs only after the JSON has been built, so a JSONException leaves the collected
        // lists for the next attempt.
        JSONObject report = withSession(data, event.toJsonObject());
        data.reset();
        return report;
    }

    /**
     * The end report; qoeScore is attached as given.
     */
    static JSONObject createPlaybackEnded(QoEData data, JSONObject qoeScore) throws JSONException {
        long position = data.position == null ? 0 : data.position;
        // The pause timer's playing time cut to whole seconds, so 59999 ms becomes 59.
        int playbackTime = (int) (data.pauseTimer.getPlayingTime() / 1000);
        PlaybackEnded event;
        // The failure variant adds the error code and stack and the encoded key and IV; the
        // success variant carries only position, playing time and ABR mode.
        if (data.failed) {
            event = new PlaybackEnded(QoEManager.QoEUtils.nowSeconds(), data.eventIndex++, position, playbackTime,
                    data.errorCode, data.errorStack, data.abrMode, data.encodedKey, data.encodedIv);
        } else {
            event = new PlaybackEnded(QoEManager.QoEUtils.nowSeconds(), data.eventIndex++, position, playbackTime, data.abrMode);
        }
        event.setQoeScore(qoeScore);
        return withSession(data, event.toJsonObject());
    }

    /**
     * Licence report carrying the same session context as PlaybackStarted.
     */
    static JSONObject createLicenseAcquired(QoEData data) throws JSONException {
        LicenseAcquired event;
        // A nonzero statusCode selects the variant that adds the status code and message and the
        // encoded key and IV; with 0 the plain variant is built.
        if (data.statusCode != 0) {
            event = new LicenseAcquired(QoEManager.QoEUtils.nowSeconds(), data.eventIndex++, deviceInfo(data),
                    networkInfo(data), configurations(data), licenseInfo(data), data.userInfo, appInfo(data),
                    contentInfo(data), data.statusCode, data.statusMessage, data.encodedKey, data.encodedIv);
        } else {
            event = new LicenseAcquired(QoEManager.QoEUtils.nowSeconds(), data.eventIndex++, deviceInfo(data),
                    networkInfo(data), configurations(data), licenseInfo(data), data.userInfo, appInfo(data),
                    contentInfo(data));
        }
        return withSession(data, event.toJsonObject());
    }

    private static JSONObject withSession(QoEData data, JSONObject report) throws JSONException {
        // The session id is the data's creationTime, so every report built from one QoEData
        // carries the same id.
        return report.put("sessionId", data.creationTime);
    }

    private static DeviceInfo deviceInfo(QoEData data) {
        QoEData.SessionInfo s = data.sessionInfo;
        return new DeviceInfo(s.os, s.osVersion, s.player, s.model, s.deviceId,
                s.deviceType, s.width, s.height);
    }

    private static NetworkInfo networkInfo(QoEData data) {
        QoEData.NetworkState state = data.networkState;
        // With no known network state, the report carries no network info at all.
        if (state == null) {
            return null;
        }
        Carrier carrier = null;
        // Only the NetworkDetail subtype supplies a carrier (URL, host, method); a plain state
        // sends just the network type.
        if (state instanceof QoEData.NetworkDetail) {
            QoEData.NetworkDetail detail = (QoEData.NetworkDetail) state;
            carrier = new Carrier(detail.url, detail.host, detail.method);
        }
        return new NetworkInfo(carrier, QoEManager.QoEUtils.toTypesNetworkType(state.type));
    }

    /**
     * One Configuration per stored header, in the map's iteration order; no headers give an empty
     * array, not null.
     */
    private static Configuration[] configurations(QoEData data) {
        Configuration[] configurations = new Configuration[data.headers.size()];
        int i = 0;
        for (Map.Entry<String, String> header : data.headers.entrySet()) {
            configurations[i++] = new Configuration(header.getKey(), header.getValue());
        }
        return configurations;
    }

    private static LicenseInfo licenseInfo(QoEData data) {
        // When no DRM scheme has been recorded, the report has no licence info.
        if (data.drmUuid == null) {
            return null;
        }
        // The two known scheme UUIDs are sent by name; any other scheme is sent as its UUID
        // string.
        String system = C.WIDEVINE_UUID.equals(data.drmUuid) ? "Widevine"
                : C.PLAYREADY_UUID.equals(data.drmUuid) ? "PlayReady" : data.drmUuid.toString();
        return new LicenseInfo(system, data.licenseUrl, data.drmWatch.getElapsed(), data.offline);
    }

    private static Track[] tracks(QoEData data) {
        // Without parsed manifest info, the track list is null.
        if (data.manifestInfo == null) {
            return null;
        }
        // One Track per period, each holding one representation per track, with a null bitrate
        // sent as 0.
        Track[] tracks = new Track[data.manifestInfo.periods.length];
        for (int i = 0; i < tracks.length; i++) {
            QoEData.PeriodInfo period = data.manifestInfo.periods[i];
            RepresentationInfo[] representations = new RepresentationInfo[period.tracks.length];
            for (int j = 0; j < representations.length; j++) {
                QoEData.TrackInfo track = period.tracks[j];
                representations[j] = new RepresentationInfo(track.id, track.bitrate == null ? 0 : track.bitrate);
            }
            tracks[i] = new Track(period.index, period.id, QoEManager.QoEUtils.toMediaType(period.trackType),
                    period.language, representations);
        }
        return tracks;
    }

    /** The fragment's track and representation are those of the manifest entry with its format. */
    private static Fragment fragment(QoEData data, QoEData.TransactionInfo transaction) {
        // -1 for both ids marks a fragment whose format matches no manifest entry.
        int trackId = -1;
        int representationId = -1;
        if (data.manifestInfo != null) {
            // Every track of every period is checked and the last match wins, so a format listed
            // in two periods takes the later period's index.
            for (QoEData.PeriodInfo period : data.manifestInfo.periods) {
                for (QoEData.TrackInfo track : period.tracks) {
                    if (track.format.equals(transaction.format)) {
                        trackId = period.index;
                        representationId = track.id;
                    }
                }
            }
        }
        Format format = transaction.format;
        // An error of 0 or any 2xx status counts as success: 204 succeeds and 404 fails.
        boolean success = transaction.error == 0 || (transaction.error >= 200 && transaction.error < 300);
        // duration is divided by 1000 with truncation, so 2500 becomes 2.
        return new Fragment(transaction.index, trackId, representationId, transaction.startTime, transaction.endTime,
                transaction.size, transaction.bitrate, (int) (transaction.duration / 1000), transaction.timestamp,
                success, format.codecs, format.width, format.height);
    }

    /**
     * Player name and version come from data.contentInfo, while the ContentInfo below is built
     * from data.clientInfo.
     */
    private static AppInfo appInfo(QoEData data) {
        return AppInfo.maybeCreate(data.contentInfo.playerName, data.contentInfo.playerVersion);
    }

    private static ContentInfo contentInfo(QoEData data) {
        return ContentInfo.maybeCreate(data.clientInfo.name, data.clientInfo.value);
    }
}
