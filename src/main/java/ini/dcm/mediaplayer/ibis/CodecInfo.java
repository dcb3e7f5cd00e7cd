/*
 * Collects string facts about one decoder in a key-to-value map: the decoder name, fields of its
 * input format and the audio track mode. Format fields that are null or NO_VALUE leave their keys
 * out, and a later setter overwrites an existing key. Every public method locks the instance, so
 * renderer threads can write while another thread takes a copy through toMap.
 */
package ini.dcm.mediaplayer.ibis;

import com.google.android.exoplayer2.Format;

import java.util.HashMap;
import java.util.Map;

/**
 * The decoder and input format of one renderer (audio or video), as IbisPlayer records them from
 * renderer events and hands them out through getAudioCodecInfo() and getVideoCodecInfo().
 */
class CodecInfo {
  private final Map<String, String> values = new HashMap<>();

  synchronized void setDecoderName(String decoderName) {
    values.put("CODEC_NAME", decoderName);
  }

  synchronized void setFormat(Format format) {
    if (format == null) return;
    putIfSet("MIME_TYPE", format.sampleMimeType);
    putIfSet("CODECS", format.codecs);
    putIfSet("BITRATE", format.bitrate);
    putIfSet("WIDTH", format.width);
    putIfSet("HEIGHT", format.height);
    // frameRate is a float, so it bypasses the int overload of putIfSet and is compared with
    // NO_VALUE directly.
    if (format.frameRate != Format.NO_VALUE) values.put("FRAME_RATE", String.valueOf(format.frameRate));
    putIfSet("SAMPLE_RATE", format.sampleRate);
    putIfSet("CHANNEL_COUNT", format.channelCount);
  }

  synchronized void setAudioTrackMode(boolean nativePostProcessingEnabled, boolean usingPassthrough) {
    values.put("NATIVE_POST_PROCESSING", String.valueOf(nativePostProcessingEnabled));
    values.put("PASSTHROUGH", String.valueOf(usingPassthrough));
  }

  synchronized Map<String, String> toMap() {
    return new HashMap<>(values);
  }

  synchronized void clear() {
    values.clear();
  }

  private void putIfSet(String key, String value) {
    if (value != null) values.put(key, value);
  }

  private void putIfSet(String key, int value) {
    if (value != Format.NO_VALUE) values.put(key, String.valueOf(value));
  }
}
