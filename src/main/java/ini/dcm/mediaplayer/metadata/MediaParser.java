/*
 * Downloads the whole manifest in the constructor, detects its kind by a marker substring, and
 * parses the same bytes with the matching ExoPlayer parser. The result is a list of track formats,
 * a list of DrmInitData, a live flag and a duration. The stream MetaDataBundle is built once from
 * these. getTrackMetaData builds a new bundle per format on each call, and getManifestDrmInitData
 * encodes the first PSSH data found for each scheme UUID.
 */
package ini.dcm.mediaplayer.metadata;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.MetaDataParser;
import ini.dcm.mediaplayer.PlayerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a DASH, SmoothStreaming or HLS manifest (HTTP, file or asset URI) when constructed and keeps
 * its track formats and DRM init data: the stream metadata, one metadata per track, and the
 * manifest's init data of each scheme by UUID. A manifest of any other kind throws IOException.
 */
public class MediaParser implements MetaDataParser {
    /**
     * Track formats in manifest order; their count is both the track count and the stream's
     * groupCount.
     */
    private final List<Format> formats = new ArrayList<>();
    /**
     * Manifest-level init data comes first, and the init data of each format is appended after
     * parsing, which decides which entry wins for a UUID.
     */
    private final List<DrmInitData> drmInitDatas = new ArrayList<>();
    private final MetaDataBundle metaData;
    private final long durationMs;

    public MediaParser(Context context, String mediaUri, PlayerConfiguration playerConfiguration) throws IOException {
        Uri uri = Uri.parse(mediaUri);
        byte[] manifest;
        // The false argument turns off cross-protocol redirects; the stream is closed as soon as
        // the bytes are read.
        try (InputStream in = new DataSourceInputStream(new DefaultDataSource(context, false), new DataSpec(uri))) {
            manifest = Util.toByteArray(in);
        }
        String text = Util.fromUtf8Bytes(manifest);
        // A new stream over the same bytes, since the first one has already been read to the end.
        InputStream in = new ByteArrayInputStream(manifest);
        boolean live;
        long durationUs;
        // The markers are tried in this order, so a text containing both "<MPD" and "#EXTM3U" is
        // parsed as DASH.
        if (text.contains("<MPD")) {
            DashManifest dash = new DashManifestParser().parse(uri, in);
            // All periods are flattened into one list; two periods with three representations each
            // give six formats.
            for (int i = 0; i < dash.getPeriodCount(); i++) {
                for (AdaptationSet set : dash.getPeriod(i).adaptationSets) {
                    for (Representation representation : set.representations) {
                        formats.add(representation.format);
                    }
                }
            }
            live = dash.dynamic;
            // An unknown DASH duration stays C.TIME_UNSET through msToUs.
            durationUs = Util.msToUs(dash.durationMs);
        } else if (text.contains("<SmoothStreamingMedia")) {
            SsManifest ss = new SsManifestParser().parse(uri, in);
            for (SsManifest.StreamElement element : ss.streamElements) {
                for (Format format : element.formats) {
                    formats.add(format);
                }
            }
            live = ss.isLive;
            durationUs = ss.durationUs;
        } else if (text.contains("#EXTM3U")) {
            HlsPlaylist playlist = new HlsPlaylistParser().parse(uri, in);
            // A multivariant playlist has no segments, so it is reported as not live and with an
            // unknown duration, and its session keys provide the manifest-level init data.
            if (playlist instanceof HlsMultivariantPlaylist) {
                HlsMultivariantPlaylist multivariant = (HlsMultivariantPlaylist) playlist;
                for (HlsMultivariantPlaylist.Variant variant : multivariant.variants) {
                    formats.add(variant.format);
                }
                drmInitDatas.addAll(multivariant.sessionKeyDrmInitData);
                live = false;
                durationUs = C.TIME_UNSET;
            } else {
                // A media playlist adds no formats, so its track count is 0, and its init data
                // comes from the segments.
                HlsMediaPlaylist media = (HlsMediaPlaylist) playlist;
                for (HlsMediaPlaylist.Segment segment : media.segments) {
                    if (segment.drmInitData != null) drmInitDatas.add(segment.drmInitData);
                }
                // The playlist counts as live when it has no end tag.
                live = !media.hasEndTag;
                durationUs = media.durationUs;
            }
        } else {
            throw new IOException("not a DASH, SmoothStreaming or HLS manifest: " + mediaUri);
        }
        for (Format format : formats) {
            if (format.drmInitData != null) drmInitDatas.add(format.drmInitData);
        }
        // usToMs keeps C.TIME_UNSET unchanged, so an unknown duration stays unknown in
        // milliseconds.
        durationMs = Util.usToMs(durationUs);
        // A null factory means every scheme that has data goes into psshList.
        metaData = MetaDataBundle.create(live, durationMs, formats.size(), null);
    }

    /** Base64 of the first PSSH box of each scheme, by the scheme's UUID string. */
    @Override
    public Map<String, String> getManifestDrmInitData() {
        // The LinkedHashMap keeps each UUID in the order it is first seen.
        Map<String, String> result = new LinkedHashMap<>();
        for (DrmInitData drmInitData : drmInitDatas) {
            for (int i = 0; i < drmInitData.schemeDataCount; i++) {
                DrmInitData.SchemeData schemeData = drmInitData.get(i);
                // Only the first entry with data counts for each UUID; if two entries share a
                // UUID, the second is skipped even when its bytes differ.
                if (schemeData.hasData() && !result.containsKey(schemeData.uuid.toString())) {
                    result.put(schemeData.uuid.toString(), Base64.encodeToString(schemeData.data, Base64.NO_WRAP));
                }
            }
        }
        return result;
    }

    @Override
    public MetaData getMetaData() {
        return metaData;
    }

    @Override
    public int getTrackCount() {
        return formats.size();
    }

    @Override
    public MetaData getTrackMetaData(int index) {
        // A new bundle is built on each call, with adaptive false and no factory; an index outside
        // 0 to getTrackCount() - 1 throws IndexOutOfBoundsException.
        return MetaDataBundle.fromFormat(formats.get(index), durationMs, false, null);
    }

    /** The manifest is read and closed in the constructor, so nothing is left to free. */
    @Override
    public void release() {
    }
}
