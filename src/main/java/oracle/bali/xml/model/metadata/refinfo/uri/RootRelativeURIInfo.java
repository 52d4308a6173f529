package oracle.bali.xml.model.metadata.refinfo.uri;

import java.net.URISyntaxException;
import java.net.URL;

import oracle.bali.xml.model.XmlContext;

/**
 * Base for infos whose URIs resolve against a root path that each subclass supplies.
 */
public abstract class RootRelativeURIInfo extends URIInfo
{
  /**
   * Returns the root path that URIs are resolved against, or null.
   */
  abstract public String getRootURL(
    XmlContext context);


  protected RootRelativeURIInfo()
  {
    super();
  }

  protected RootRelativeURIInfo(int errorType)
  {
    super(errorType);
  }

  /**
   * Returns the decoded path of a URL, or null for a null URL. A URL that is not a valid URI
   * (e.g. one with a bare space) has nothing encoded, so its path is returned as it is.
   */
  static String __getPath(URL url)
  {
    try
    {
      return url != null ? url.toURI().getPath() : null;
    }
    catch (URISyntaxException e)
    {
      return url.getPath();
    }
  }
}
