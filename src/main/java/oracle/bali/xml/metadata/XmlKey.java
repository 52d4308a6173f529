package oracle.bali.xml.metadata;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Node;

/**
 * Names a kind of node, independently of any DOM node: its node type, the path of element names
 * from the document element down to it, and, for an attribute, the attribute's name. A key of
 * node type 0 names a namespace.
 * <p>
 * Keys are values: two keys for the same kind of node are equal and hash alike, however they
 * were made.
 */
public abstract class XmlKey
{
  /**
   * Equality and hashing read every field, so the path list must not change once the key exists.
   */
  XmlKey(short nodeType, List elementQNamePath, QualifiedName attributeQName, String name)
  {
    _nodeType = nodeType;
    _path = elementQNamePath;
    _attributeQName = attributeQName;
    _name = name;
  }

  /**
   * Returns the DOM node type of the nodes named, or 0 for a namespace key.
   */
  public final short getNodeType()
  {
    return _nodeType;
  }

  /**
   * Returns the name of the element, or of the owner element of an attribute; null for other
   * kinds of node.
   */
  public final QualifiedName getElementQName()
  {
    return _path.isEmpty() ? null : (QualifiedName)_path.get(_path.size() - 1);
  }

  /**
   * Returns the unmodifiable list of the QualifiedNames of the element, or of the owner element
   * of an attribute, and of its ancestors, the document element first; empty for other kinds of
   * node.
   */
  public final List getElementQNamePath()
  {
    return _path;
  }

  /**
   * Returns the name of the attribute of an attribute key, else null.
   */
  public final QualifiedName getAttributeQName()
  {
    return _attributeQName;
  }

  /**
   * Returns the local name of the element or attribute; for other kinds of node their name,
   * such as "#text"; null for a namespace key.
   */
  public final String getLocalName()
  {
    switch (_nodeType)
    {
      case Node.ELEMENT_NODE:
        // An element key always has a non-empty path.
        return getElementQName().getName();
      case Node.ATTRIBUTE_NODE:
        return _attributeQName.getName();
      case 0:
        return null;
      default:
        return _name;
    }
  }

  /**
   * Returns the namespace of the element or attribute, or the namespace a namespace key names;
   * null for none and for other kinds of node.
   */
  public final String getNamespace()
  {
    switch (_nodeType)
    {
      case Node.ELEMENT_NODE:
        return getElementQName().getNamespace();
      case Node.ATTRIBUTE_NODE:
        return _attributeQName.getNamespace();
      case 0:
        return _name;
      default:
        return null;
    }
  }

  /**
   * Returns the namespace whose grammar defines the node: the namespace of the element or
   * attribute, that of the owner element for an unqualified attribute, the namespace of a
   * namespace key; null for other kinds of node.
   */
  public final String getTargetNamespace()
  {
    String namespace = getNamespace();
    // An unqualified attribute belongs to its owner element's grammar: an attribute "name" without
    // namespace on an element in namespace ns gives ns.
    if (namespace == null && _nodeType == Node.ATTRIBUTE_NODE && !_path.isEmpty())
      namespace = getElementQName().getNamespace();
    return namespace;
  }

  /**
   * Returns the one shared instance of the keys equal to this one.
   */
  public final XmlKey intern()
  {
    // The first key stored stays the shared one; later equal keys get it back and are not stored.
    XmlKey interned = (XmlKey)_sInterned.putIfAbsent(this, this);
    return (interned == null) ? this : interned;
  }

  /**
   * Returns true: the value of a key never changes.
   */
  public boolean isImmutable()
  {
    return true;
  }

  @Override
  public final boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof XmlKey))
      return false;

    XmlKey other = (XmlKey)o;
    // All four fields are compared, so keys made by different routes for the same kind of node are
    // equal.
    return _nodeType == other._nodeType && _path.equals(other._path) &&
           Objects.equals(_attributeQName, other._attributeQName) &&
           Objects.equals(_name, other._name);
  }

  @Override
  public final int hashCode()
  {
    // Hashes the same fields equals compares, so equal keys hash alike as the map of interned keys
    // needs.
    return Objects.hash(_nodeType, _path, _attributeQName, _name);
  }

  /**
   * Returns the key as "{ns}a/{ns}b@attr", "namespace:ns" or the name of the kind of node.
   */
  @Override
  public String toString()
  {
    if (_nodeType == 0)
      return "namespace:" + _name;
    // Kinds of node without names, such as text nodes, print as their name, e.g. "#text".
    if (_path.isEmpty() && _attributeQName == null)
      return _name;

    StringBuilder s = new StringBuilder();
    for (int i = 0; i < _path.size(); i++)
      s.append((i == 0) ? "" : "/").append(_path.get(i));
    if (_attributeQName != null)
      s.append('@').append(_attributeQName);
    return s.toString();
  }

  private final short _nodeType;
  private final List _path;
  private final QualifiedName _attributeQName;

  // The namespace of a namespace key, or the name of a kind of node without a QualifiedName
  private final String _name;

  private static final ConcurrentHashMap _sInterned = new ConcurrentHashMap();
}
