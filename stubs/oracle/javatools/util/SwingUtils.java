// Stand-in for the host's Swing helpers (outside code that can't be had).
package oracle.javatools.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.util.Map;

/**
 * Swing painting helpers.
 */
public final class SwingUtils
{
  /**
   * Draws a string with its baseline at y, with the desktop's text antialiasing.
   */
  public static void drawString(Graphics g, String text, int x, int y)
  {
    Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
    if (!(g instanceof Graphics2D) || !(hints instanceof Map))
    {
      g.drawString(text, x, y);
      return;
    }

    Graphics2D g2 = (Graphics2D)g;
    RenderingHints old = g2.getRenderingHints();
    g2.addRenderingHints((Map)hints);
    g2.drawString(text, x, y);
    g2.setRenderingHints(old);
  }

  private SwingUtils()
  {
  }
}
