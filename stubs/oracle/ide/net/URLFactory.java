// Stand-in for the host IDE's URL helper (outside code that can't be had): makes URLs from
// URL strings and from file paths, on java.net.URL.
package oracle.ide.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Makes URLs.
 */
public class URLFactory
{
  /**
   * Returns the URL for a spec: a string that starts with a scheme of two or more letters is
   * read as a URL, anything else as a file path. Returns null when the spec is malformed.
   */
  public static URL newURL(String spec)
  {
    try
    {
      if (spec.matches("[A-Za-z][A-Za-z0-9+.-]+:.*"))
      {
        return new URL(spec);
      }

      return new File(spec).getAbsoluteFile().toURI().toURL();
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  private URLFactory()
  {
  }
}
