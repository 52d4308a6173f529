/*
 * Validates a value holding several URIs: subclasses split it with getURIs, and each piece is
 * checked against the root from getRootURL. Navigation is not offered.
 */
package oracle.bali.xml.model.metadata.refinfo.uri;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;

public abstract class MultipleURIInfo extends RootRelativeURIInfo
{
  @Override
  public void validate(
    XmlContext context,
    Node       node)
    throws ValidationException
  {
    String value = __getValue(node);
    _validate(context, node, getRootURL(context), getURIs(value));
  }

  @Override
  public void validate(
    XmlContext context, 
    Node       node, 
    Object     newValue)
    throws ValidationException
  {
    // Proposed values are checked only at error level 0; at any other level this returns without
    // checking.
    if (getErrorLevel() == 0)
    {
      _validate(context, node, getRootURL(context), getURIs(__convertToString(newValue)));
    }
  }

  @Override
  public boolean canGoToDeclaration(
    XmlContext context,
    Node       node)
  {
    // navigation is not supported for multiple URIs
    return false;
  }

  @Override
  public void goToDeclaration(
    XmlContext context,
    Node       node)
  {
  }

  /**
   * Splits the given value into the individual URIs it refers to.
   */
  protected abstract String[] getURIs(
    String uri);
  
  protected MultipleURIInfo()
  {
    super();
  }

  protected MultipleURIInfo(int errorType)
  {
    super(errorType);
  }

  private void _validate(
    XmlContext context,
    Node       node,
    String     baseURI,
    String[]   uri)
    throws ValidationException
  {
    // A null or empty split fails with MULTIPLE_URI_EMPTY; otherwise pieces are checked in order
    // and the first failure ends the loop, so for ["a", "", "b"] the empty piece throws URI_EMPTY
    // and "b" is never checked.
    if (uri != null && uri.length != 0)
    {
      for (int i = 0; i < uri.length; i++)
      {
        __validate(context, node, baseURI, uri[i]);
      }
    }
    else
    {
      String message = context.getTranslatedString("MULTIPLE_URI_EMPTY");
      throw new ValidationException(_URI_MISSING, message, node);
    }
  }

  
  /**
   * Holds the same code, 200, as the URIInfo constant it hides within this class.
   */
  private static final int _URI_MISSING = 200;
}
