package ini.dcm.mediaplayer.common;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.text.SubtitleOutputBuffer;
import com.google.android.exoplayer2.text.subrip.SubripDecoder;
import com.google.android.exoplayer2.text.webvtt.WebvttDecoder;

import java.nio.charset.Charset;
import java.util.List;

import ttml.TtmlDecoder;

/**
 * A side-loaded subtitle file that MediaPlayer renders itself: SubRip and WebVTT through ExoPlayer's
 * decoders, NTTML through ttml.TtmlDecoder, which passes the markup on as the cue text. A file is one
 * track; times are in milliseconds.
 */
public class Subtitle {
  public enum Format {
    SUBRIP, WEBVTT, NTTML, AUTO_DETECT, INVALID;

    public static Format fromMimeType(String mimeType) {
      switch (mimeType) {
        case "application/x-subrip":
          return SUBRIP;
        case "text/vtt":
          return WEBVTT;
        case "application/nttml+xml":
          return NTTML;
        default:
          return INVALID;
      }
    }
  }

  public static class Builder {
    public Format format = Format.AUTO_DETECT;
  }

  /** null when the data could not be decoded. */
  private com.google.android.exoplayer2.text.Subtitle subtitle;

  public Subtitle(byte[] data, Builder builder) {
    Format format = builder.format == Format.AUTO_DETECT ? detect(data) : builder.format;
    try {
      if (format == Format.WEBVTT) {
        subtitle = decode(new WebvttDecoder(), data);
      } else if (format == Format.NTTML) {
        subtitle = decode(new TtmlDecoder(), data);
      } else if (format == Format.SUBRIP) {
        subtitle = decode(new SubripDecoder(), data);
      }
    } catch (SubtitleDecoderException | InterruptedException e) {
      subtitle = null;
    }
  }

  /** "WEBVTT" first gives WebVTT, markup gives NTTML, anything else is taken as SubRip. */
  private static Format detect(byte[] data) {
    String head = new String(data, 0, Math.min(data.length, 64), Charset.forName("UTF-8")).replace("\uFEFF", "").trim();
    return head.startsWith("WEBVTT") ? Format.WEBVTT : head.startsWith("<") ? Format.NTTML : Format.SUBRIP;
  }

  private static com.google.android.exoplayer2.text.Subtitle decode(SubtitleDecoder decoder, byte[] data)
      throws SubtitleDecoderException, InterruptedException {
    try {
      SubtitleInputBuffer input = decoder.dequeueInputBuffer();
      input.ensureSpaceForWrite(data.length);
      input.data.put(data);
      input.flip();
      decoder.queueInputBuffer(input);
      // The decoder works on a thread of its own; its output is polled for.
      SubtitleOutputBuffer output;
      while ((output = decoder.dequeueOutputBuffer()) == null) {
        Thread.sleep(1);
      }
      return output;
    } finally {
      decoder.release();
    }
  }

  /** Valid when the data decoded into at least one event. */
  public boolean isValid() {
    return subtitle != null && subtitle.getEventTimeCount() > 0;
  }

  /** One track, whose language is undetermined. */
  public String[] getTrackNames() {
    return new String[] {"und"};
  }

  /** The cue shown at timeMs on the track, or null when nothing is shown then. */
  public SubtitleCue getCue(int track, long timeMs) {
    long timeUs = timeMs * 1000;
    List<Cue> cues = subtitle.getCues(timeUs);
    if (cues.isEmpty()) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    for (Cue cue : cues) {
      if (text.length() > 0) {
        text.append('\n');
      }
      text.append(cue.text);
    }
    int next = subtitle.getNextEventTimeIndex(timeUs);
    int start = (next == C.INDEX_UNSET ? subtitle.getEventTimeCount() : next) - 1;
    return new SubtitleCue(text.toString(), (int) (subtitle.getEventTime(start) / 1000),
        next == C.INDEX_UNSET ? -1 : (int) (subtitle.getEventTime(next) / 1000));
  }

  /** The files are decoded without a style sheet, so there are no styles to hand on. */
  public String getStyles() {
    return null;
  }
}
