/*
 * Checks and navigates to one URI resolved against the decoded path of the context's web-app root
 * base URL.
 */
package oracle.bali.xml.model.metadata.refinfo.uri;

import java.net.URL;

import oracle.bali.xml.model.XmlContext;

public class HTMLRootURIInfo extends SingleURIInfo
{
  public HTMLRootURIInfo()
  {
    super();
  }

  public HTMLRootURIInfo(int errorType)
  {
    super(errorType);
  }

  @Override
  public String getRootURL(
    XmlContext context)
  {
    URL u = context.getBaseUrl(XmlContext.BASE_TYPE_WEBAPP_ROOT, null);
    return __getPath(u);
  }
}
