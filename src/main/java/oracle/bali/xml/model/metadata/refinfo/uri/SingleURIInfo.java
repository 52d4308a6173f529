/*
 * Validates and navigates a value holding one URI, resolved against the root that subclasses
 * supply through getRootURL. The value is read from an attribute or element text, and setURI
 * writes it back the same way.
 */
package oracle.bali.xml.model.metadata.refinfo.uri;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;

public abstract class SingleURIInfo extends RootRelativeURIInfo
{
  @Override
  public void validate(
    XmlContext context, 
    Node       node)
    throws ValidationException
  {
    __validate(context, node, getRootURL(context), getURI(node));
  }

  @Override
  public void validate(
    XmlContext context, 
    Node       node, 
    Object     newValue)
    throws ValidationException
  {
    // Proposed values are checked only at error level 0; other levels skip the check.
    if (getErrorLevel() == 0)
    {
      __validate(context, node, getRootURL(context), __convertToString(newValue));
    }
  }

  @Override
  public boolean canGoToDeclaration(
    XmlContext context,
    Node       node)
  {
    // A node that is neither attribute nor element passes a null URI to the resolver.
    return context.getRefInfoResolver().uriExists(context, getRootURL(context), getURI(node));
  }

  @Override
  public void goToDeclaration(
    XmlContext context,
    Node       node)
  {
    context.getRefInfoResolver().goToDeclaration(context, node, this);
  }

  protected SingleURIInfo()
  {
    super();
  }

  protected SingleURIInfo(int errorType)
  {
    super(errorType);
  }


  public String getURI(Node node)
  {
    return __getValue(node);
  }

  public void setURI(Node node, String uri)
  {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      node.setNodeValue(uri);
    }
    else if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      DomUtils.setTextNodeValue(node, uri);
    }
    else
    {
      // Any other node type, such as a text node, is refused.
      throw new IllegalArgumentException("URIInfo is being used with something other than element or attribute");
    }
  }
}
