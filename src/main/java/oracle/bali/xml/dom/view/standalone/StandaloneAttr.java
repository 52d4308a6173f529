package oracle.bali.xml.dom.view.standalone;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * A standalone Attr holding its own value.  The parent node given to it
 * is its owner element; as DOM asks, the attribute itself has no parent.
 */
public class StandaloneAttr extends StandaloneNode implements Attr
{
  /**
   * Namespace and prefix may be null; with a null prefix the node name is the local name alone.
   */
  public StandaloneAttr(Document document,
                        String    namespace,
                        String    prefix,
                        String    localName)
  {
    super(document);
    _namespace = namespace;
    _prefix = prefix;
    _localName = localName;
  }

  /**
   * Returns prefix:localName, or the local name when there is no prefix.
   */
  public String getNodeName()
  {
    return (_prefix != null) ? _prefix + ":" + _localName : _localName;
  }

  public String getNodeValue() throws DOMException
  {
    return _value;
  }

  public void setNodeValue(String nodeValue) throws DOMException
  {
    _value = nodeValue;
  }

  public short getNodeType()
  {
    return Node.ATTRIBUTE_NODE;
  }

  /**
   * Attributes have no parent.
   */
  public Node getParentNode()
  {
    // Always null, even when a parent was set; that parent is read only through getOwnerElement.
    return null;
  }

  public String getNamespaceURI()
  {
    return _namespace;
  }

  public String getPrefix()
  {
    return _prefix;
  }

  public String getLocalName()
  {
    return _localName;
  }

  public String getName()
  {
    // Goes through getNodeName, so the name carries the prefix, e.g. "xml:lang".
    return getNodeName();
  }

  public boolean getSpecified()
  {
    // Always true, since no default value is held apart from the one set.
    return true;
  }

  public String getValue()
  {
    return getNodeValue();
  }

  public void setValue(String value) throws DOMException
  {
    // Both value setters meet in setNodeValue, so an override there covers setValue too.
    setNodeValue(value);
  }

  /**
   * Returns the element given as this attribute's parent node, or null.
   */
  public Element getOwnerElement()
  {
    // Null when no parent was set; a parent container that is not an Element fails the cast.
    return (Element)getInternalParentNode();
  }

  public TypeInfo getSchemaTypeInfo()
  {
    __nyi();
    return null;
  }

  public boolean isId()
  {
    __nyi();
    return false;
  }

  private String _namespace;
  private String _prefix;
  private String _localName;
  private String _value;
}
