package ini.dcm.mediaplayer.common;

/**
 * The text a {@link Subtitle} shows at one time, with the times (ms) it starts and ends; the end is
 * -1 when no later event follows.
 */
public class SubtitleCue {
  private final String text;
  private final int startTime;
  private final int endTime;

  SubtitleCue(String text, int startTime, int endTime) {
    this.text = text;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  public String getText() {
    return text;
  }

  public int getStartTime() {
    return startTime;
  }

  public int getEndTime() {
    return endTime;
  }
}
