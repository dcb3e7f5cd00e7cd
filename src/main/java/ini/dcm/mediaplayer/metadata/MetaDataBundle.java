package ini.dcm.mediaplayer.metadata;

import android.util.Base64;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;

import ini.dcm.mediaplayer.ibis.drm.IbisMediaDrmFactory;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Metadata that IbisPlayer gathers from the formats of the playing content: the stream values
 * ("live", "duration", "groupCount"), the track values of a format ("mime", "codecs", ...) and the
 * PSSH boxes of the DRM schemes the drm factory supports, Base64-encoded under "psshList".
 */
public class MetaDataBundle extends MetaData {
  private final IbisMediaDrmFactory mediaDrmFactory;
  private final Set<String> pssh = new LinkedHashSet<>();

  private MetaDataBundle(IbisMediaDrmFactory mediaDrmFactory) {
    this.mediaDrmFactory = mediaDrmFactory;
  }

  public static MetaDataBundle create(boolean live, long duration, int groupCount, IbisMediaDrmFactory mediaDrmFactory) {
    MetaDataBundle bundle = new MetaDataBundle(mediaDrmFactory);
    bundle.put("live", live);
    bundle.put("duration", duration);
    bundle.put("groupCount", groupCount);
    return bundle;
  }

  public static MetaDataBundle fromFormat(Format format, long duration, boolean adaptive, IbisMediaDrmFactory mediaDrmFactory) {
    MetaDataBundle bundle = new MetaDataBundle(mediaDrmFactory);
    bundle.put("duration", duration);
    bundle.put("adaptive", adaptive);
    if (format.id != null) bundle.put("id", format.id);
    if (format.sampleMimeType != null) bundle.put("mime", format.sampleMimeType);
    if (format.codecs != null) bundle.put("codecs", format.codecs);
    if (format.language != null) bundle.put("language", format.language);
    if (format.bitrate != Format.NO_VALUE) bundle.put("bitrate", format.bitrate);
    if (format.width != Format.NO_VALUE) bundle.put("width", format.width);
    if (format.height != Format.NO_VALUE) bundle.put("height", format.height);
    bundle.addTrackFormat(format);
    bundle.complete();
    return bundle;
  }

  /** Collects the PSSH boxes of a track format. */
  public void addTrackFormat(Format format) {
    DrmInitData drmInitData = format == null ? null : format.drmInitData;
    if (drmInitData == null) return;
    for (int i = 0; i < drmInitData.schemeDataCount; i++) {
      DrmInitData.SchemeData schemeData = drmInitData.get(i);
      if (schemeData.hasData() && (mediaDrmFactory == null || mediaDrmFactory.isSupported(schemeData.uuid))) {
        pssh.add(Base64.encodeToString(schemeData.data, Base64.NO_WRAP));
      }
    }
  }

  /** Collects the PSSH boxes of the format a renderer plays. */
  public void addRendererFormat(Format format) {
    addTrackFormat(format);
  }

  /** Publishes the collected PSSH boxes as "psshList". */
  public void complete() {
    if (!pssh.isEmpty()) put("psshList", pssh.toArray(new String[0]));
  }
}
