package ttml;

/**
 * An interface implemented by nodes of TTML marked-up captions
 */
public interface TtmlContent {
  /**
   * Appends this content's markup to sb; ppp is passed on to children.
   */
  public void write(StringBuilder sb, int ppp);
}
