package oracle.bali.xml.dom;

import java.util.Iterator;
import java.util.Map;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.util.DummyNode;
import oracle.bali.xml.dom.view.standalone.ProxyingAttr;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** A MapNamedNodeMap that overlays a NamedNodeMap.  Attributes of the
 * underlying map are brought into the storage as proxy attributes when
 * they are looked up, and removals are recorded in the storage without
 * touching the underlying map.
 */
public class ProxyingMapNamedNodeMap extends MapNamedNodeMap
{
  /**
   * The owner and storage are checked by the superclass before the proxied map is checked.
   */
  public ProxyingMapNamedNodeMap(Element owner, Map storage, NamedNodeMap proxiedMap)
  {
    super(owner, storage);
    initFields();
    if (proxiedMap == null)
      throw new IllegalArgumentException("No map to proxy specified");
    _proxiedMap = proxiedMap;
  }
  
  /**
   * A local entry wins. The removal marker hides the underlying attribute, and a first lookup of
   * an underlying attribute caches a proxy for it and counts it as overridden.
   */
  public Node getNamedItem(String name)
  {
    Node namedItem = super.getNamedItem(name);
    if (namedItem != null)
    {
      if (namedItem == _REMOVED_NODE)
      {
        return null;
      }
      return namedItem;
    }
    Node attrNode = _proxiedMap.getNamedItem(name);
    if (attrNode != null)
    {
      Node storedItem = super.getNamedItemNS(attrNode.getNamespaceURI(),
                                             DomUtils.getLocalName(attrNode));
      if (storedItem != null)
        return (storedItem == _REMOVED_NODE) ? null : storedItem;
      // Create a proxy node for the underlying attr and stick it into the super storage.
      _overrideCount += 1;
      Node proxyAttrNode = _createAttrProxy((Attr)attrNode);
      super.setNamedItem(proxyAttrNode);
      return proxyAttrNode;
    }
    return null;
  }
  
  public Node removeNamedItem(String name) throws DOMException
  {
    return _removeKeyedItem(getKey(name), _proxiedMap.getNamedItem(name));
  }
  
  /**
   * A null result means no local entry was replaced. If the underlying map had the name, the new
   * node now shadows it and is counted as an override.
   */
  public Node setNamedItem(Node node) throws DOMException
  {
    Node newValue = super.setNamedItem(node);
    if (newValue == _REMOVED_NODE)
    {
      _removedCount--;
      _overrideCount++;
      return null;
    }
    if (newValue == null)
    {
      newValue = _proxiedMap.getNamedItem(node.getNodeName());
      if (newValue != null)
      {
        _overrideCount++;
      }
    }
    return newValue;
  }
  
  public Node item(int index)
  {
    if (index < 0)
      return null;
    NamedNodeMap proxiedMap = _proxiedMap;
    int proxiedMapSize = proxiedMap.getLength();

    // This will hit all attrs!
    if (_overrideCount + _removedCount != proxiedMapSize)
    {
      // Walk through the proxied map and make proxy attrs for any unfound attributes
      for (int i = 0; i < proxiedMapSize; i++)
      {
        Node currProxiedNode = proxiedMap.item(i);
        Node superItem =
          super.getNamedItemNS(currProxiedNode.getNamespaceURI(),
                               DomUtils.getLocalName(currProxiedNode));
        if (superItem == null)
        {
          _overrideCount += 1;
          super.setNamedItem(_createAttrProxy((Attr)currProxiedNode));
        }
      }
    }

    boolean hasRemovedNodes = _removedCount != 0;
    // With no removal markers in storage, the superclass's plain index walk is correct.
    if (!hasRemovedNodes)
    {
      return super.item(index);
    }
    else
    {
      Map storage = getStorage();
      if (!storage.isEmpty())
      {
        // Walk through our storage until we hit the correct item
        Iterator keys = storage.keySet().iterator();
        while (keys.hasNext())
        {
          Object currKey = keys.next();
          Object currValue = storage.get(currKey);
          if (currValue == _REMOVED_NODE)
            continue;
          if (index == 0)
            return (Node)currValue;
          index--;
        }
      }
      return null;
    }
  }

  /**
   * Local entries plus underlying entries, minus the overlap. Each removal counts twice, once as a
   * marker in storage and once as the hidden underlying attribute, and each override once. For
   * example, 2 local + 3 underlying with 1 override and 0 removals gives 4.
   */
  public int getLength()
  {
    return super.getLength() + _proxiedMap.getLength() -
      (_removedCount * 2) - _overrideCount;
  }
  
  public Node getNamedItemNS(String namespaceURI, String localName)
  {
    Node namedItem = super.getNamedItemNS(namespaceURI, localName);
    if (namedItem != null)
    {
      if (namedItem == _REMOVED_NODE)
      {
        return null;
      }
      return namedItem;
    }
    Node attrNode = _proxiedMap.getNamedItemNS(namespaceURI, localName);
    if (attrNode != null)
    {
      // Create a proxy node for the underlying attr and stick it into the super storage.
      _overrideCount += 1;
      Node proxyAttrNode = _createAttrProxy((Attr)attrNode);
      super.setNamedItem(proxyAttrNode);
      return proxyAttrNode;
    }
    return null;
  }
  
  public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException
  {
    QualifiedName qName = QualifiedName.getQualifiedName(namespaceURI, localName);
    return _removeKeyedItem(qName, _proxiedMap.getNamedItemNS(namespaceURI, localName));
  }
  
  public Node setNamedItemNS(Node node) throws DOMException
  {
    Node newValue = super.setNamedItemNS(node);
    if (newValue == _REMOVED_NODE)
    {
      _removedCount--;
      _overrideCount++;
      return null;
    }
    if (newValue == null)
    {
      newValue = _proxiedMap.getNamedItemNS(node.getNamespaceURI(),
                                            DomUtils.getLocalName(node));
      if (newValue != null)
      {
        _overrideCount++;
      }
    }
    return newValue;
  }

  private Node _removeKeyedItem(Object key, Node proxiedItem)
  {
    Object keyedItem = getKeyedItem(key);
    
    // A key already marked as removed, or found in neither map, is not found.
    // Otherwise the key is marked as removed in the storage, undoing the
    // override count if the storage held an entry for it.
    if (keyedItem != _REMOVED_NODE && (keyedItem != null || proxiedItem != null))
    {
      if (keyedItem != null)
        _overrideCount -= 1;
      _removedCount += 1;
      return (Node)getStorage().put(key, _REMOVED_NODE);
    }

    throw new DOMException(DOMException.NOT_FOUND_ERR,
                           "Not attribute named " + key +
                           " found in " + getOwner());
    
  }
  
  private Attr _createAttrProxy(Attr proxiedAttr)
  {
    return new ProxyingAttr((Element)getOwner(), proxiedAttr);
  }
  
  private static final Node _REMOVED_NODE = DummyNode.INSTANCE;

  private void initFields()
  {
    _removedCount = 0;
    _overrideCount = 0;
  }

  private NamedNodeMap _proxiedMap;
  private int _removedCount;
  private int _overrideCount;
}
