package ini.dcm.mediaplayer;

/**
 * A timed-text cue handed to OnTimedTextCuesListener: the text of one of the player's text cues
 * with where it is placed (fractions of the viewport; -Float.MAX_VALUE when unset).
 */
public class Cue {
  public final CharSequence text;
  public final float line;
  public final float position;
  public final float size;

  private Cue(CharSequence text, float line, float position, float size) {
    this.text = text;
    this.line = line;
    this.position = position;
    this.size = size;
  }

  static Cue fromNative(com.google.android.exoplayer2.text.Cue cue) {
    return new Cue(cue.text, cue.line, cue.position, cue.size);
  }

  @Override
  public String toString() {
    return "Cue{text=" + text + ", line=" + line + ", position=" + position + ", size=" + size + "}";
  }
}
