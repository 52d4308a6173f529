package oracle.bali.xml.dom;

import java.util.Iterator;
import java.util.Map;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** A basic NamedNodeMap implementation that can use any Map subclass as its storage facility.  The only real requirement of the map is that it allow values to be replaced, e.g., key1, value1, key1, value2 only leaves value2 in the storage.  A LinkedHashMap allows you to iterate over the entries, to implement getLength() and item(), and can be used as the storage.
 * 
 *
 */
public class MapNamedNodeMap implements NamedNodeMap
{
  public MapNamedNodeMap(Element owner, Map storage)
  {
    this(owner, Node.ATTRIBUTE_NODE, storage);
  }
  
  /**
   * Only Element owners (attribute maps) and DocumentType owners (entity or notation maps) are
   * accepted. Every other owner type, a null owner or a null storage map throws
   * IllegalArgumentException.
   */
  public MapNamedNodeMap(Node owner, short allowedNodeType, Map storage)
  {
    super();

    if (owner == null)
      throw new IllegalArgumentException("No owner node specified");

    short nodeType = owner.getNodeType();

    if (nodeType == Node.ELEMENT_NODE)
    {
      if (allowedNodeType != Node.ATTRIBUTE_NODE)
        throw new IllegalArgumentException("Element nodes such as " +
                                           owner +
                                           " can only have Attribute NamedNodeMaps");
    }
    else if (nodeType == Node.DOCUMENT_TYPE_NODE)
    {
      if (allowedNodeType != Node.ENTITY_NODE && allowedNodeType != Node.NOTATION_NODE)
        throw new IllegalArgumentException("DocumentType nodes such as " +
                                           owner +
                                           " can only have Entity or Notation NamedNodeMaps");
    }
    else
    {
      throw new IllegalArgumentException("Owning node " + owner +
                                         " can't have a NamedNodeMape");
    }
      
    if (storage == null)
      throw new IllegalArgumentException("No storage Map provided");
      
    _owner = owner;
    _allowedNodeType = allowedNodeType;
    _storage = storage;
  }


  public Node getNamedItem(String name)
  {
    return getKeyedItem(getKey(name));
  }
  
  /**
   * Namespaced nodes are keyed by namespace plus local name, matching setNamedItemNS. Other nodes
   * are keyed by node name through getKey.
   */
  public Node setNamedItem(Node node) throws DOMException
  {
    String namespaceURI = node.getNamespaceURI();
    Object key;
    if (namespaceURI != null)
    {
      key = QualifiedName.getQualifiedName(namespaceURI,
                                      DomUtils.getLocalName(node));
    }
    else
    {
      key = getKey(node.getNodeName());
    }
    return setKeyedItem(key, node);
  }
  
  public Node removeNamedItem(String name) throws DOMException
  {
    return removeKeyedItem(getKey(name));
  }
  
  /**
   * Walks the storage's key order, so index order is only stable when the Map keeps insertion
   * order, as LinkedHashMap does. This costs O(index) per call. Out-of-range indexes return null.
   */
  public Node item(int index)
  {
    if (index >= 0 && index < getLength())
    {
      Iterator keys = _storage.keySet().iterator();
      while (keys.hasNext())
      {
        Object currKey = keys.next();
        
        if (index == 0)
        {
          return (Node)_storage.get(currKey);
        }
        index--;
      }
      
      throw new IllegalStateException("This should never happen");
    }
    
    return null;
  }
  
  public int getLength()
  {
    return _storage.size();
  }
  
  public Node getNamedItemNS(String namespaceURI, String localName)
  {
    QualifiedName qName = QualifiedName.getQualifiedName(namespaceURI, localName);
    return getKeyedItem(qName);
  }
  
  public Node setNamedItemNS(Node node) throws DOMException
  {
    QualifiedName qName = QualifiedName.getQualifiedName(node.getNamespaceURI(),
                                      DomUtils.getLocalName(node));
    return setKeyedItem(qName, node);
  }
  
  public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
  {
    QualifiedName qName = QualifiedName.getQualifiedName(namespaceURI, localName);
    return removeKeyedItem(qName);
  }

  /** Returns the node under the passed in key, or null.
   * 
   */
  protected Node getKeyedItem(Object key)
  {
    return (Node)_storage.get(key);
  }
  
  /** Removes the node under the passed in key and returns it.
   * @throws DOMException NOT_FOUND_ERR if the specified node is not found
   *              in this map
   * @throws DOMException NO_MODIFICATION_ALLOWED_ERR if the storage
   *              doesn't support removal
   */
  protected Node removeKeyedItem(Object key)
  {
    // A storage map that refuses removal is reported as a DOM read-only error rather than leaking
    // UnsupportedOperationException.
    Object removedNode;
    try
    {
      removedNode = _storage.remove(key);
    }
    catch (UnsupportedOperationException uoex)
    {
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                             "Can't remove " + key + " from " + this);
    }
    // A missing key and a key mapped to null are treated the same, as not found.
    if (removedNode == null)
    {
      throw new DOMException(DOMException.NOT_FOUND_ERR,
                             key + " not found in " + this);
    }
    return (Node)removedNode;
  }

  /** Puts the node under passed-in key and returns the node that was previously under that key, or returns null.
   * @throws DOMException NO_MODIFICATION_ALLOWED_ERR if the storage
   *              doesn't support modification
   * @throws DOMException WRONG_DOCUMENT_ERR if the specified node
   *              is not in the owner's document
   * @throws DOMException INUSE_ATTRIBUTE_ERR if the specified node is
   *              an attribute of another Element
   * @throws DOMException HIERARCHY_REQUEST_ERR if the type of node is not
   *              what is allowed for this map
   */
  protected Node setKeyedItem(Object key, Node node)
  {
    // Checks run in this order: wrong document, then attribute already owned by another element,
    // then wrong node type. For an element owner the Attr cast runs before the type check, so a
    // non-Attr node throws ClassCastException instead of HIERARCHY_REQUEST_ERR.
    if (node.getOwnerDocument() != _owner.getOwnerDocument())
      throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                             node + " is not in " + _owner + "'s document");

    if (_owner.getNodeType() == Node.ELEMENT_NODE)
    {
      Element owningElement = ((Attr)node).getOwnerElement();
      if (owningElement != null && owningElement != _owner)
      {
        throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR,
                               node + " can not be added to " + _owner +
                               " because it already belongs to " +
                               owningElement);
      }
    }

    if (node.getNodeType() != _allowedNodeType)
    {
      throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
                             node + "s not allowed in " + _owner +
                             "'s NamedNodeMap");
    }
    
    try
    {
      Object oldNode = _storage.put(key, node);
      return (Node)oldNode;
    }
    catch (UnsupportedOperationException uoex)
    {
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                             "Can't set " + node + " on " + this);
    }
  }
  
  protected boolean hasKeyedItem(Object key)
  {
    return _storage.containsKey(key);
  }
  
  /**
   * Attribute maps key plain names as QualifiedName, so lookups match keys stored by setNamedItem.
   * Other maps use the raw name string.
   */
  protected final Object getKey(String name)
  {
    Object key = name;
    if (_allowedNodeType == Node.ATTRIBUTE_NODE)
      key = QualifiedName.getQualifiedName(name);
    return key;
  }

  final protected Map getStorage()
  {
    return _storage;
  }
  
  final protected Node getOwner()
  {
    return _owner;
  }

  private short _allowedNodeType;
  private Node _owner;
  private Map _storage;
}
