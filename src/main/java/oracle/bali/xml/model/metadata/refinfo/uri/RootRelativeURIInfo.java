package oracle.bali.xml.model.metadata.refinfo.uri;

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
}
