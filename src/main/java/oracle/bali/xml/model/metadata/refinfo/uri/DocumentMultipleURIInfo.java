/*
 * Gives multi-URI references a root taken as the decoded path of the context URL for the relative
 * path ".".
 */
package oracle.bali.xml.model.metadata.refinfo.uri;

import java.net.URL;

import oracle.bali.xml.model.XmlContext;

public abstract class DocumentMultipleURIInfo extends MultipleURIInfo
{
  @Override
  public String getRootURL(
    XmlContext context)
  {
    URL u = context.getURLForRelativePath(".");
    
    // A null URL yields a null root.
    return __getPath(u);
  }

  protected DocumentMultipleURIInfo()
  {
    super();
  }

  protected DocumentMultipleURIInfo(int errorType)
  {
    super(errorType);
  }
}
