/*
 * Checks and navigates to one URI resolved against the decoded path of the context URL for ".".
 */
package oracle.bali.xml.model.metadata.refinfo.uri;

import java.net.URL;

import oracle.bali.xml.model.XmlContext;

public class DocumentURIInfo extends SingleURIInfo
{
  public DocumentURIInfo()
  {
    super();
  }

  public DocumentURIInfo(int errorType)
  {
    super(errorType);
  }

  @Override
  public String getRootURL(XmlContext context)
  {
    URL u = context.getURLForRelativePath(".");
    return __getPath(u);
  }
}
