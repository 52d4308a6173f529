// Stand-in for oracle.bali.ewt.text.TextWrapper (outside code that can't be had).
package oracle.bali.ewt.text;

import java.awt.FontMetrics;

/**
 * Breaks a text into lines that fit a width.
 */
public interface TextWrapper
{
  /**
   * Returns the lines of the text wrapped to the width in pixels.
   */
  public String[] wrapText(String text, FontMetrics fm, int width);
}
