// Stand-in for oracle.bali.ewt.text.MultiLineLabel (outside code that can't be had): a Swing
// component that paints its text wrapped by a TextWrapper.
package oracle.bali.ewt.text;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import javax.swing.JComponent;

/**
 * A label that wraps its text over several lines.
 */
public class MultiLineLabel extends JComponent
{
  public MultiLineLabel()
  {
  }

  /**
   * Sets the text shown.
   */
  public void setText(String text)
  {
    _text = (text == null) ? "" : text;
    revalidate();
    repaint();
  }

  /**
   * Sets the strategy that wraps the text.
   */
  public void setTextWrapper(TextWrapper wrapper)
  {
    _wrapper = wrapper;
    revalidate();
    repaint();
  }

  @Override
  public Dimension getPreferredSize()
  {
    if (isPreferredSizeSet())
      return super.getPreferredSize();

    FontMetrics fm = getFontMetrics(getFont());
    Insets insets = getInsets();
    int width = getWidth() - insets.left - insets.right;
    if (width <= 0)
      width = 40 * fm.charWidth('n');

    int height = _getLines(fm, width).length * fm.getHeight();
    return new Dimension(width + insets.left + insets.right,
                         height + insets.top + insets.bottom);
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    g.setFont(getFont());
    g.setColor(getForeground());
    FontMetrics fm = g.getFontMetrics();
    Insets insets = getInsets();
    String[] lines = _getLines(fm, getWidth() - insets.left - insets.right);
    int y = insets.top + fm.getAscent();
    for (int i = 0; i < lines.length; i++, y += fm.getHeight())
      g.drawString(lines[i], insets.left, y);
  }

  private String[] _getLines(FontMetrics fm, int width)
  {
    if (_wrapper == null)
      return _text.split("\n", -1);

    return _wrapper.wrapText(_text, fm, Math.max(width, 1));
  }

  private String _text = "";
  private TextWrapper _wrapper;
}
