// Stand-in for oracle.bali.ewt.graphics.ImageUtils (outside code that can't be had):
// hands on to ImageIO.
package oracle.bali.ewt.graphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

/**
 * Image loading helpers.
 */
public final class ImageUtils
{
  /**
   * Loads the image resource at a location relative to a class (or absolute), or returns the
   * not-loaded image when it is missing or unreadable.
   */
  public static Image getImageResource(Class base, String location)
  {
    URL url = base.getResource(location);
    if (url != null)
    {
      try
      {
        Image image = ImageIO.read(url);
        if (image != null)
          return image;
      }
      catch (IOException e)
      {
        // fall through to the not-loaded image
      }
    }

    return getNotLoadedImage();
  }

  /**
   * Returns the one image that stands for an image that could not be loaded.
   */
  public static synchronized Image getNotLoadedImage()
  {
    if (_sNotLoaded == null)
    {
      BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = image.createGraphics();
      g.setColor(Color.RED);
      g.drawLine(4, 4, 11, 11);
      g.drawLine(4, 11, 11, 4);
      g.dispose();
      _sNotLoaded = image;
    }

    return _sNotLoaded;
  }

  private ImageUtils()
  {
  }

  private static Image _sNotLoaded;
}
