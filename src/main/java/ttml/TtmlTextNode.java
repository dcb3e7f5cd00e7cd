package ttml;

/**
 * Represents a text node in a TTML file
 */
public class TtmlTextNode implements TtmlContent {
  private final String text;

  public TtmlTextNode(final String text) {
    this.text = text;
  }

  @Override
  public void write(final StringBuilder sb, final int ppp) {
    // Appended verbatim without XML escaping; ppp is not used.
    sb.append(text);
  }
}
