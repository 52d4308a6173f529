/*
 * Accepts a URI found under either the "." root or the web-app root, through two delegates.
 */
package oracle.bali.xml.model.metadata.refinfo.uri;

public class DocumentOrHTMLRootURIInfo extends MultiplexingURIInfo
{
  public DocumentOrHTMLRootURIInfo()
  {
    this(2);
  }

  public DocumentOrHTMLRootURIInfo(int errorType)
  {
    super(errorType);

    // Order matters: the first delegate's error is the one reported, and it is asked first to
    // navigate.
    _infos = new URIInfo[]
    {
      new DocumentURIInfo(errorType),
      new HTMLRootURIInfo(errorType)
    };
  }




  @Override
  protected URIInfo[] getURIInfos()
  {
    return _infos;
  }


  private URIInfo[] _infos;

}
