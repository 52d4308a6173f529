/*
 * Gives multi-URI references a root equal to the decoded path of the context's web-app root base
 * URL.
 */
package oracle.bali.xml.model.metadata.refinfo.uri;

import java.net.URL;

import oracle.bali.xml.model.XmlContext;

public abstract class HTMLRootMultipleURIInfo extends MultipleURIInfo
{
  @Override
  public String getRootURL(
    XmlContext context)
  {
    // A null URL yields a null root.
    URL u = context.getBaseUrl(XmlContext.BASE_TYPE_WEBAPP_ROOT, null);
    return __getPath(u);
  }
  

  protected HTMLRootMultipleURIInfo()
  {
    super();
  }

  protected HTMLRootMultipleURIInfo(int errorType)
  {
    super(errorType);
  }
}
