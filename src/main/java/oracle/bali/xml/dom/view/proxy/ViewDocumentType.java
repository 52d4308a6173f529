/*
 * Each DocumentType getter delegates to the node passed to the constructor, cast to DocumentType
 * on every call. The name, identifiers, entity and notation maps and internal subset therefore
 * come straight from the model doctype, and the maps are returned as they are rather than wrapped
 * in view nodes.
 */
package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A read-only DocumentType view on a model DocumentType.
 */
public class ViewDocumentType extends ViewNode implements DocumentType
{
  ViewDocumentType(Node proxiedNode)
  {
    super(proxiedNode);
  }

  public String getName()
  {
    return _getProxiedDocumentType().getName();
  }

  public NamedNodeMap getEntities()
  {
    return _getProxiedDocumentType().getEntities();
  }

  public NamedNodeMap getNotations()
  {
    return _getProxiedDocumentType().getNotations();
  }

  public String getPublicId()
  {
    return _getProxiedDocumentType().getPublicId();
  }

  public String getSystemId()
  {
    return _getProxiedDocumentType().getSystemId();
  }

  public String getInternalSubset()
  {
    return _getProxiedDocumentType().getInternalSubset();
  }

  /**
   * If the proxied node is not a DocumentType, this cast throws ClassCastException on the first
   * getter call.
   */
  private DocumentType _getProxiedDocumentType()
  {
    return (DocumentType)getProxiedNode();
  }
}
