/*
 * Base for URI references: holds the error level given at construction, reads a node's value,
 * converts proposed values to strings and runs the shared existence check against a root through
 * the context's resolver.
 */
package oracle.bali.xml.model.metadata.refinfo.uri;

import java.net.URI;
import java.net.URL;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.metadata.refinfo.RefInfo;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;

public abstract class URIInfo extends RefInfo
{
  public int getErrorLevel()
  {
    return _errorType;
  }

  protected URIInfo()
  {
    // The default error level is 2.
    this(2);
  }

  protected URIInfo(int errorType)
  {
    _errorType = errorType;
  }

  /**
   * Returns the value of an attribute node or the text of an element node;
   * null for any other node type.
   */
  public static String __getValue(Node node)
  {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      return node.getNodeValue();
    }
    else if (node.getNodeType() == Node.ELEMENT_NODE)
    {
      return DomUtils.getTextNodeValue(node);
    }

    return null;
  }

  /**
   * Checks run in order: null or empty fails with URI_EMPTY, databound nodes then pass unchecked,
   * and otherwise the resolver must find the URI under the root.
   */
  void __validate(
    XmlContext context,
    Node       node,
    String     root,
    String     uri)
    throws ValidationException
  {
    if (uri != null && !"".equals(uri))
    {
      if (!isDatabound(context, node))
      {
        if (!context.getRefInfoResolver().uriExists(context, root, uri))
        {
          String message = context.getTranslatedString("URI_NOT_FOUND_FORMAT");
          // The message gets the URI as its first argument and the root as its second.
          throw new ValidationException(_URI_MISSING, FastMessageFormat.formatMessage(message, uri, root), node);
        }
      }
    }
    else
    {
      String message = context.getTranslatedString("URI_EMPTY");
      throw new ValidationException(_URI_MISSING, message, node);
    }
  }

  String __convertToString(Object object)
  {
    if (object instanceof String)
    {
      return (String) object;
    }
    else if (object instanceof URI)
    {
      return ((URI) object).toString();
    }
    else if (object instanceof URL)
    {
      return ((URL) object).toExternalForm();
    }
    
    // Any other object uses toString, so a null value throws NullPointerException.
    return object.toString();
  }




  private int _errorType;


  /**
   * Shared error code for missing or empty URIs.
   */
  static final int _URI_MISSING = 200;
}
