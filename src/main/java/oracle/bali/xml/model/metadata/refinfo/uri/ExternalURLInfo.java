/*
 * Checks that a URL taken from an attribute or element text exists, asking the resolver with no
 * root so the value is looked up as written. The current and the proposed value both go through
 * one helper, and navigation is handed to the resolver with this info.
 */
package oracle.bali.xml.model.metadata.refinfo.uri;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;

public class ExternalURLInfo extends URIInfo
{
  public ExternalURLInfo()
  {
  }

  public ExternalURLInfo(int errorType)
  {
    super(errorType);
  }


  public String getURL(Node node)
  {
    return __getValue(node);
  }
  
  @Override
  public void validate(
    XmlContext context,
    Node       node)
    throws ValidationException
  {
    _validate(context, node, getURL(node));
  }

  @Override
  public void validate(
    XmlContext context, 
    Node       node, 
    Object     newValue)
    throws ValidationException
  {
    // Unlike the single and multiple infos, a proposed value is checked at every error level.
    _validate(context, node, __convertToString(newValue));
  }

  @Override
  public boolean canGoToDeclaration(
    XmlContext context,
    Node       node)
  {
    // A null root makes the resolver test the value as it stands.
    return context.getRefInfoResolver().uriExists(context, null, getURL(node));
  }

  @Override
  public void goToDeclaration(
    XmlContext context,
    Node       node)
  {
    context.getRefInfoResolver().goToDeclaration(context, node, this);
  }

  private void _validate(
    XmlContext context,
    Node       node,
    String     uri)
    throws ValidationException
  {
    // Null or empty values fail with URI_EMPTY before the databound test, so databound nodes fail
    // here too.
    if (uri != null && !"".equals(uri))
    {
      // Databound nodes skip the existence lookup.
      if (!isDatabound(context, node))
      {
        if (!context.getRefInfoResolver().uriExists(context, null, uri))
        {
          String message = context.getTranslatedString("EXTERNAL_URI_NOT_FOUND_FORMAT");
          throw new ValidationException(_URI_MISSING, FastMessageFormat.formatMessage(message, uri), node);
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
