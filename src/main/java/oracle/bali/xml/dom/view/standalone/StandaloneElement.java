/*
 * Represents a DOM element whose attributes are kept in a name map that is created on first use.
 * Most attribute calls end in the namespace-aware methods: the plain-name variants pass a null
 * namespace. setAttributeNS splits the qualified name and checks the prefix against the namespace.
 * It then builds a StandaloneAttr parented to this element and stores it through
 * setAttributeNodeNS. The element's node value is always null.
 */
package oracle.bali.xml.dom.view.standalone;

import java.util.HashMap;

import oracle.bali.xml.dom.MapNamedNodeMap;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

public class StandaloneElement extends StandaloneContainerNode
  implements Element
{
  public StandaloneElement(Document document,
                           String    namespace,
                           String    prefix,
                           String    localName)
  {
    super(document, namespace, prefix, localName);
  }

  public String getNodeValue() throws DOMException
  {
    return null;
  }

  /**
   * A null value is silently accepted, while any non-null value throws
   * NO_MODIFICATION_ALLOWED_ERR.
   */
  public void setNodeValue(String nodeValue) throws DOMException
  {
    if (nodeValue != null)
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                             "Elements can not have node values");
    // We'll just ignore a null set
  }

  public short getNodeType()
  {
    return Node.ELEMENT_NODE;
  }

  public final String getTagName()
  {
    return getNodeName();
  }

  public String getAttribute(String name)
  {
    Attr a = getAttributeNode(name);
    if (a != null)
    {
      return a.getNodeValue();
    }
    // A missing attribute yields the empty string rather than null.
    return "";
  }

  /**
   * Stores under a null namespace, so a prefixed name such as "a:b" reaches setAttributeNS with no
   * namespace and throws NAMESPACE_ERR.
   */
  public void setAttribute(String name, String value) throws DOMException
  {
    setAttributeNS(null, name, value);
  }

  public void removeAttribute(String name) throws DOMException
  {
    removeAttributeNS(null, name);
  }

  /**
   * Unlike the other lookups here, this one matches by plain node name through getNamedItem rather
   * than by namespace and local name.
   */
  public Attr getAttributeNode(String name)
  {
    NamedNodeMap nnm = getAttributes();
    if (nnm != null)
      return (Attr)nnm.getNamedItem(name);
    return null;
  }

  public Attr setAttributeNode(Attr newAttr) throws DOMException
  {
    return setAttributeNodeNS(newAttr);
  }

  public Attr removeAttributeNode(Attr oldAttr) throws DOMException
  {
    // A null argument returns null without touching the map.
    if (oldAttr != null)
    {
      NamedNodeMap nnm = getAttributes();
      if (nnm == null)
        throw new DOMException(DOMException.NOT_FOUND_ERR,
                               oldAttr + " is not an attribute of " + this);
      // The entry is found by the namespace and local name read from oldAttr, not by the object
      // passed in.
      return (Attr)nnm.removeNamedItemNS(oldAttr.getNamespaceURI(),
                                         DomUtils.getLocalName(oldAttr));
    }
    return null;
  }

  public NodeList getElementsByTagName(String tagname)
  {
    // The "*" is passed as the namespace argument while the tag name becomes the local name.
    return getElementsByTagNameNS("*",
                                  tagname);
  }

  public String getAttributeNS(String namespaceURI,
                               String localName)
  {
    Attr a = getAttributeNodeNS(namespaceURI, localName);
    if (a != null)
    {
      return a.getNodeValue();
    }
    return "";
  }

  public void setAttributeNS(String namespaceURI,
                             String qualifiedName,
                             String value) throws DOMException
  {
    String newPrefix;
    String newLocalName;
    // An index of -1 or 0 means no prefix, so ":a" is kept whole as the local name ":a", while
    // "xml:lang" gives prefix "xml" and must carry the XML namespace.
    int index = qualifiedName.indexOf(':');
    if (index != -1 && index != 0)
    {
      newPrefix = qualifiedName.substring(0, index);
      if (namespaceURI == null)
        throw new DOMException(DOMException.NAMESPACE_ERR,
            "Can't set attribute prefix to " + newPrefix +
            " and have no namespace");
      if (newPrefix.equals("xml") &&
          !namespaceURI.equals("http://www.w3.org/XML/1998/namespace"))
        throw new DOMException(DOMException.NAMESPACE_ERR,
            "The 'xml' prefix must have the 'http://www.w3.org/XML/1998/namespace' " +
            "namespace, not " + namespaceURI);
      if (newPrefix.equals("xmlns") &&
          !namespaceURI.equals("http://www.w3.org/2000/xmlns/"))
        throw new DOMException(DOMException.NAMESPACE_ERR,
            "The 'xmlns' prefix must have the 'http://www.w3.org/2000/xmlns/' " +
            "namespace, not " + namespaceURI);
      // A trailing colon, as in "p:", leaves an empty local name.
      newLocalName = ((index != qualifiedName.length() - 1) ?
                        qualifiedName.substring(index + 1) :
                        "");
    }
    else
    {
      newPrefix = null;
      newLocalName = qualifiedName;
    }
    StandaloneAttr a = new StandaloneAttr(getOwnerDocument(),
                                          namespaceURI,
                                          newPrefix,
                                          newLocalName);
    // The new attribute is linked to this element before its value is set and it is stored.
    a.setParentNode(this);
    a.setNodeValue(value);
    setAttributeNodeNS(a);
  }

  public void removeAttributeNS(String namespaceURI, String localName)
    throws DOMException
  {
    Attr toRemove = getAttributeNodeNS(namespaceURI, localName);
    // Absent attributes are ignored, so removing a missing name is a no-op.
    if (toRemove != null)
      removeAttributeNode(toRemove);
  }

  public Attr getAttributeNodeNS(String namespaceURI, String localName)
  {
    NamedNodeMap nnm = getAttributes();
    if (nnm != null)
      return (Attr)nnm.getNamedItemNS(namespaceURI, localName);
    return null;
  }

  public Attr setAttributeNodeNS(Attr newAttr) throws DOMException
  {
    NamedNodeMap nnm = getAttributes();
    // The map is used without a null check, unlike the lookups above.
    return (Attr)nnm.setNamedItemNS(newAttr);
  }

  public NodeList getElementsByTagNameNS(String namespaceURI,
                                         String localName)
  {
    // Lookup by tag name isn't supported; this only makes sure the
    // children have been created.
    fireCreateChildren();
    return null;
  }

  public boolean hasAttribute(String name)
  {
    // Looks only under the null namespace, so a namespaced attribute with the same local name is
    // not found.
    return hasAttributeNS(null, name);
  }

  public boolean hasAttributeNS(String namespaceURI, String localName)
  {
    NamedNodeMap nnm = getAttributes();
    if (nnm != null)
      return nnm.getNamedItemNS(namespaceURI, localName) != null;
    return false;
  }

  /**
   * The map is built once through createAttrMap and cached. Because this method is final,
   * subclasses change the map only by overriding createAttrMap.
   */
  public final NamedNodeMap getAttributes()
  {
    if (_attrMap == null)
    {
      _attrMap = createAttrMap();
    }
    return _attrMap;
  }

  public boolean hasAttributes()
  {
    NamedNodeMap nnm = getAttributes();
    if (nnm != null)
      return getAttributes().getLength() != 0;
    return false;
  }

  protected NamedNodeMap  createAttrMap()
  {
    // The backing HashMap starts with an initial capacity of 7.
    return new MapNamedNodeMap(this,
                               new HashMap(7));
  }

  public TypeInfo getSchemaTypeInfo()
  {
    __nyi();
    return null;
  }

  public void setIdAttribute(String name, boolean isId) throws DOMException
  {
    __nyi();
  }

  public void setIdAttributeNode(Attr idAttr, boolean isId)
    throws DOMException
  {
    __nyi();
  }

  public void setIdAttributeNS(String namespaceURI,
                               String localName,
                               boolean isId) throws DOMException
  {
    __nyi();
  }

  private NamedNodeMap  _attrMap;
}
