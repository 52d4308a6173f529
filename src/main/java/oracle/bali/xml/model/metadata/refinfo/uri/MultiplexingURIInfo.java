/*
 * Combines several URI infos, supplied by getURIInfos, into one reference that passes when any of
 * them accepts the value. Validation tries each in order and keeps the first failure; navigation
 * goes to the first one that reports it can navigate.
 */
package oracle.bali.xml.model.metadata.refinfo.uri;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;

public abstract class MultiplexingURIInfo extends URIInfo
{
  protected MultiplexingURIInfo(int errorType)
  {
    super(errorType);
  }




  @Override
  public void validate(
    XmlContext context,
    Node       node)
    throws ValidationException
  {
    _validate(context, node, __getValue(node));
  }

  @Override
  public void validate(
    XmlContext context, 
    Node       node, 
    Object     newValue)
    throws ValidationException
  {
    // There is no error-level gate here, so a proposed value is checked at every level.
    _validate(context, node, __convertToString(newValue));
  }

  @Override
  public boolean canGoToDeclaration(
    XmlContext context,
    Node       node)
  {
    URIInfo[] list = getURIInfos();
    
    for (int i = 0; i < list.length; i++)
    {
      if (list[i].canGoToDeclaration(context, node))
      {
        return true;
      }
    }

    return false;
  }

  @Override
  public void goToDeclaration(
    XmlContext context,
    Node       node)
  {
    URIInfo[] list = getURIInfos();
    
    for (int i = 0; i < list.length; i++)
    {
      // Only the first capable delegate navigates, so the array order sets priority.
      if (list[i].canGoToDeclaration(context, node))
      {
        list[i].goToDeclaration(context, node);
        break;
      }
    }
  }

  /**
   * Read on every call; the loops take its length, so it must not return null.
   */
  protected abstract URIInfo[] getURIInfos();

  private void _validate(
    XmlContext context, 
    Node       node, 
    String     uri) 
    throws ValidationException
  {
    if (uri != null && !"".equals(uri))
    {
      if (!isDatabound(context, node))
      {
        URIInfo[] infos = getURIInfos();
        ValidationException error = null;
        
        // the URI is valid if any of the infos accepts it; otherwise the
        // first failure is reported
        for (int i = 0; i < infos.length; i++)
        {
          try
          {
            // Root-relative delegates are checked through __validate with their own root,
            // bypassing their error-level gate; a multi-URI delegate thus tests the whole string
            // as one URI.
            if (infos[i] instanceof RootRelativeURIInfo)
            {
              RootRelativeURIInfo rri = (RootRelativeURIInfo) infos[i];
              rri.__validate(context, node, rri.getRootURL(context), uri);
            }
            else
            {
              // Other delegates get the string through validate, whose conversion returns a String
              // unchanged.
              infos[i].validate(context, node, uri);
            }
            
            error = null;
            break;
          }
          catch (ValidationException ve)
          {
            if (error == null)
            {
              error = ve;
            }
          }
        }
        
        // With delegates [A, B], A failing and B passing throws nothing; both failing throws A's
        // error; an empty array throws nothing.
        if (error != null)
        {
          throw error;
        }
      }
    }
    else
    {
      String message = context.getTranslatedString("URI_EMPTY");
      throw new ValidationException(_URI_MISSING, message, node);
    }
  }
}
