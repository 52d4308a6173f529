// Stand-in for oracle.bali.ewt.text.WordWrapper (outside code that can't be had): breaks lines
// at word boundaries with java.text.BreakIterator.
package oracle.bali.ewt.text;

import java.awt.FontMetrics;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps text at word boundaries, keeping explicit line breaks.
 */
public class WordWrapper implements TextWrapper
{
  /**
   * Returns the shared word wrapper.
   */
  public static TextWrapper getTextWrapper()
  {
    return _sInstance;
  }

  public String[] wrapText(String text, FontMetrics fm, int width)
  {
    List lines = new ArrayList();
    String[] paragraphs = text.split("\n", -1);
    for (int p = 0; p < paragraphs.length; p++)
      _wrapParagraph(paragraphs[p], fm, width, lines);

    return (String[])lines.toArray(new String[lines.size()]);
  }

  private void _wrapParagraph(String text, FontMetrics fm, int width, List lines)
  {
    BreakIterator breaks = BreakIterator.getLineInstance();
    breaks.setText(text);

    StringBuilder line = new StringBuilder();
    int start = breaks.first();
    for (int end = breaks.next(); end != BreakIterator.DONE; start = end, end = breaks.next())
    {
      String word = text.substring(start, end);
      if (line.length() > 0 && fm.stringWidth(line + word.trim()) > width)
      {
        lines.add(line.toString().trim());
        line.setLength(0);
      }

      // split a single word wider than the line
      while (line.length() == 0 && word.length() > 1 && fm.stringWidth(word.trim()) > width)
      {
        int fit = 1;
        while (fit < word.length() && fm.stringWidth(word.substring(0, fit + 1)) <= width)
          fit++;
        lines.add(word.substring(0, fit));
        word = word.substring(fit);
      }

      line.append(word);
    }

    lines.add(line.toString().trim());
  }

  private static final TextWrapper _sInstance = new WordWrapper();
}
