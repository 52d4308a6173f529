package oracle.bali.xml.model.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.bali.share.collection.OptimisticHashMap;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.FilteredTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.view.standalone.ProxyingElement;
import oracle.bali.xml.dom.view.standalone.ProxyingNode;
import oracle.bali.xml.dom.view.standalone.StandaloneElement;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolverEvent;
import oracle.bali.xml.grammar.resolver.GrammarResolverListener;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.share.ImmutableFilteredCollection;
import oracle.bali.xml.util.XmlKeyDisplayNameComparator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A TreeTraversal for XmlViews that apply the slots folder transformation.
 * The slot children of a slot parent are left out of its regular children
 * and are listed instead under a single fake slots folder node that follows
 * them. Slots present on the model appear as proxies, missing ones as fake
 * elements built from the slot's key.
 */
class SlotsFolderViewTraversal
  extends TreeTraversal
  implements GrammarResolverListener
{

  /**
   * Constructor
   * @param view the XmlView this traversal applies to
   */
  public SlotsFolderViewTraversal(AbstractSlotsFolderView view)
  {
    super();
    initialize();
    _view = view;
  }

  public XmlKey getSlotsFolderKey()
  {
    return _CHILD_SLOTS_KEY;
  }

  /**
   * Returns true if the node is a fake slots folder node, or is null.
   */
  public final boolean isSlotsFolderNode(Node node)
  {
    if (node == null)
      return true;

    // Reference comparison works because fake folders are built with this same constant namespace
    // string.
    return _BOGUS_NAMESPACE == node.getNamespaceURI();
  }

  public final boolean isSlotsFolderKey(Object key)
  {
    return _CHILD_SLOTS_KEY.equals(key);
  }

  /**
   * Returns true if the node's parent is a slots folder node.
   */
  public final boolean isNamedChildSlotProxy( Node node )
  {
    Node parent = node.getParentNode();
    return (parent != null && isSlotsFolderNode(parent));
  }


  public final boolean isFakeNamedChildSlotProxy( Node node )
  {
    if (isNamedChildSlotProxy(node))
    {
      // Slots present on the model appear as proxies, so any other child of a folder is a fake
      // element for a missing slot.
      return !(node instanceof ProxyingNode);
    }

    return false;
  }

  /**
   * Returns the parent in this traversal. Proxied slot nodes are replaced by
   * their proxies, and a slot parent is replaced by the proxy of that slot.
   */
  public Node getParentNode(Node node)
  {
    Object proxy = _namedChildProxies.get(node);
    if (proxy != null)
      node = (Node)proxy;

    Node parent = node.getParentNode();
    if (parent == null)
      return null;

    if (_view.isSlot(parent))
    {
      // Building the grandparent's folder creates the proxy for the slot parent, which the next
      // line reads.
      getChildSlotsNode(parent.getParentNode());
      return (Node)_namedChildProxies.get(parent);
    }

    return parent;
  }

  public Node getFirstChild(Node node)
  {
    if (isSlotsFolderNode(node))
      return node.getFirstChild();

    Node result = _ignoreSlotsTraversal.getFirstChild(node);
    if (result != null)
      return result;

    // A slot parent whose only children are slots gets the folder as its first child.
    if (_view.isSlotParent(node))
      return getChildSlotsNode(node);

    return null;
  }

  public Node getLastChild(Node node)
  {
    if (isSlotsFolderNode(node))
      return node.getLastChild();

    // The slots folder comes after the regular children
    if (_view.isSlotParent(node))
    {
      Node result = getChildSlotsNode(node);

      if (result != null)
        return result;
    }

    return _ignoreSlotsTraversal.getLastChild(node);
  }

  public Node getNextSibling(Node node)
  {
    // The folder is always the last child, so it has no next sibling.
    if (isSlotsFolderNode(node))
      return null;

    Node parent = node.getParentNode();
    if (isSlotsFolderNode(parent))
      return node.getNextSibling();

    Node result = _ignoreSlotsTraversal.getNextSibling(node);
    if (result != null)
      return result;

    // After the last regular child comes the folder, if the parent has one.
    if (_view.isSlotParent(parent))
    {
      Node slotsNode = getChildSlotsNode(parent);

      if (slotsNode != null)
        return slotsNode;
    }

    return null;
  }

  public Node getPreviousSibling(Node node)
  {
    Node parent = node.getParentNode();

    // This assumes single slots folder child
    if (isSlotsFolderNode(node))
      return _ignoreSlotsTraversal.getLastChild(parent);

    if (isSlotsFolderNode(parent))
      return node.getPreviousSibling();

    return _ignoreSlotsTraversal.getPreviousSibling(node);
  }

  public void updateCache( Node affected )
  {
    Document doc = _view.getDocument();
    if (doc == null)
      return;

    // Unless the whole document changed, only drop the affected entries
    if (affected != doc && affected != doc.getDocumentElement())
    {
      List removals = null;

      // Collect the cached slot parents affected by the change
      Iterator itor = _childSlotsNodes.keySet().iterator();
      while (itor.hasNext())
      {
        Node parent = (Node) itor.next();
        // Only cached parents inside the changed subtree are dropped; others stay valid.
        if (DomUtils.isNodeOrDescendant(parent, affected))
        {
          if (removals == null)
            removals = new java.util.LinkedList();

          removals.add(parent);
        }
      }

      // Remove proxies and orphan the fake slots folders
      if (removals != null)
      {
        final HashMap proxies = _namedChildProxies;
        final HashMap slots   = _childSlotsNodes;

        itor = removals.iterator();
        while (itor.hasNext())
        {
          // Find children proxies, remove from cache
          Object p      = itor.next();
          Object node   = slots.remove(p);
          if (node != null)
          {
            StandaloneElement fake = (StandaloneElement) node;
            Node              slot = fake.getFirstChild();
            while (slot != null)
            {
              if (slot instanceof ProxyingNode)
              {
                // Remove proxy from cache
                Node uiNode = ((ProxyingNode)slot).getProxiedNode();
                proxies.remove(uiNode);
              }
              slot = slot.getNextSibling();
            }

            // Orphan all the proxies
            fake.setParentNode(null);
          }
        }
      }

      return;
    }

    Iterator itor = _childSlotsNodes.entrySet().iterator();
    while (itor.hasNext())
    {
      Map.Entry   entry = (Map.Entry) itor.next();
      StandaloneElement fake  = (StandaloneElement) entry.getValue();
      if (fake != null)
        fake.setParentNode(null);
    }

    _childSlotsNodes.clear();
    _namedChildProxies.clear();
  }

  /**
   * Returns the fake slots folder of the parent, creating and caching it if
   * needed. Its children are proxies for the slots present on the model and
   * fake elements for the missing, non-deprecated slots.
   */
  public Node getChildSlotsNode( Node parent )
  {
    if (parent == null)
      return null;

    Node result = (Node)_childSlotsNodes.get(parent);
    if (result == null)
    {
      // A null result is cached too, so parents without slots are not checked again until the
      // cache is cleared.
      result = null;

      List slots = _getPotentialSlotKeys(parent);

      if (!slots.isEmpty())
      {
        // Create the StandaloneElement children node for this parent
        result = _createFakeChildrenNode(parent, slots);
      }

      _childSlotsNodes.put(parent,result);
    }

    return result;
  }

  public void grammarResolverChanged( GrammarResolverEvent e )
  {
    // The slot keys per parent key come from the grammar, so they are dropped whenever it changes.
    _parentKeyToPotentialSlots.clear();
  }

  Node __getNamedChildSlotProxy(Node node)
  {
    if (node == null)
      return null;

    Node proxy = (Node)_namedChildProxies.get(node);
    if (proxy == null)
    {
      // Creating the parent's slots folder creates the proxy
      Node parent = node.getParentNode();
      Node result = getChildSlotsNode(parent);
      if (result == null)
        return null;

      // Still null if this slot's key was not in the parent's potential slot list.
      proxy = (Node)_namedChildProxies.get(node);
    }

    return proxy;
  }

  private List _getPotentialSlotKeys(Node parent)
  {
    XmlKey parentKey = _view.getNodeXmlKey(parent);
    // Non-slot parents get an empty list, which is not cached.
    if (!_view.isSlotParent(parentKey))
      return Collections.EMPTY_LIST;

    List result = (List)_parentKeyToPotentialSlots.get(parentKey);
    if (result != null)
      return result;

    result = _createPotentialSlotKeys(parentKey);
    _parentKeyToPotentialSlots.put(parentKey,result);
    return result;
  }

  private List _createPotentialSlotKeys(XmlKey parentKey)
  {
    XmlMetadataResolver resolver = _view.getXmlMetadataResolver();

    // All keys the parent may have as created children
    Collection possibles = resolver.getCreateableChildrenXmlKeys(null,parentKey);

    // Keep only the slot keys
    Iterator slotsOnlyItor = ImmutableFilteredCollection.createFilterIterator(
      possibles,
      new ImmutableFilteredCollection.Filter()
      {
        public boolean accept(Object o)
        {
          XmlKey key = (XmlKey) o;
          return _view.isSlot(key);
        }
      });

    // Create a list of slot keys
    List slotsOnly = new java.util.LinkedList();
    while (slotsOnlyItor.hasNext())
      slotsOnly.add(slotsOnlyItor.next());

    // Gives a shared empty list so the caller skips building a folder.
    if (slotsOnly.isEmpty())
      return Collections.EMPTY_LIST;

    // Create sorted list of named child XmlKeys
    List sorted = new ArrayList(slotsOnly);
    // Slots are ordered by display name, not by their order on the model.
    Collections.sort(sorted,new XmlKeyDisplayNameComparator(resolver));
    return sorted;
  }

  private Node _createFakeChildrenNode( Node parent, List slots )
  {
    XmlMetadataResolver resolver = _view.getXmlMetadataResolver();

    // Create the fake slots folder node
    Document doc = _view.getDocument();
    StandaloneElement result = new StandaloneElement(doc,_BOGUS_NAMESPACE,null,_CHILD_SLOTS_LOCAL_NAME);
    // The folder claims the slot parent as its parent, but it is not added to the model's child
    // list.
    result.setParentNode(parent);

    // Slot nodes already on the model, by key
    Map slotNodes = _getSlotNodes(parent);

    // Build list of children, while caching what proxies have been created
    int        possiblesCount    = slots.size();
    final HashMap proxies = _namedChildProxies;

    for (int i = 0; i < possiblesCount; i++)
    {
      XmlKey key = (XmlKey) slots.get(i);

      // If already on model, proxy the existing slot element
      Node slot = (Node)slotNodes.get(key);
      Node proxy = null;
      if (slot != null)
      {
        // Proxies are recorded under the real slot so getParentNode and remap lookups can find
        // them.
        ProxyingElement p = new ProxyingElement((Element)slot,false);
        proxies.put(slot,p);
        proxy = p;
      }

      else if (!resolver.isDeprecated(key))
      {
        // Make a fake element from the slot's qualified name
        QualifiedName qName = key.getElementQName();
        Element e = new StandaloneElement(doc,qName.getNamespace(),null,qName.getName());
        proxy = e;

        // Keys that name an attribute value get that attribute set, so keys sharing an element
        // name stay distinct.
        if (qName.getAttributeName() != null){
          e.setAttributeNS(qName.getAttributeNamespace(),
            qName.getAttributeName(),
            qName.getAttributeValue());
        }
      }

      if (proxy != null)
        result.appendChild(proxy);
    }

    return result;
  }

  private Map _getSlotNodes(Node parent)
  {
    TreeTraversal traversal = DocumentTreeTraversal.INSTANCE;
    Node slot = null;
    Map slotNodes = null;
    Node child = traversal.getFirstChild(parent);
    while (child != null)
    {
      if (_view.isSlot(child))
      {
        if (slotNodes == null)
        {
          // The first slot is held alone; a map is made only when a second appears, and a single
          // slot returns a singleton map.
          if (slot == null)
          {
            slot = child;
          }
          else
          {
            int count         = traversal.getChildCount(parent);
            slotNodes         = new HashMap(count);
            // If two slots share a key, the later one replaces the earlier.
            slotNodes.put(_view.getNodeXmlKey(slot),slot);
            slotNodes.put(_view.getNodeXmlKey(child),child);
          }
        }
        else 
        {
          slotNodes.put(_view.getNodeXmlKey(child),child);
        }
      }

      child = traversal.getNextSibling(child);
    }

    if (slotNodes == null)
    {
      if (slot != null)
      {
        XmlKey slotKey = _view.getNodeXmlKey(slot);
        return Collections.singletonMap(slotKey,slot);
      }
      else 
      {
        return Collections.EMPTY_MAP;
      }
    }

    return slotNodes;
  }

  private void initialize()
  {
    _childSlotsNodes        = new HashMap();
    _namedChildProxies      = new HashMap();
    _parentKeyToPotentialSlots = new OptimisticHashMap();
    _ignoreSlotsTraversal   = new IgnoreSlotsTraversal();
  }

  private final AbstractSlotsFolderView _view;

  private HashMap _childSlotsNodes;
  private HashMap _namedChildProxies;
  private TreeTraversal _ignoreSlotsTraversal;
  private OptimisticHashMap _parentKeyToPotentialSlots;

  /**
   * Namespace and local name of the fake slots folder elements.
   */
  private static final String _BOGUS_NAMESPACE            = "http://xmlns.example/bogus";
  private static final String _CHILD_SLOTS_LOCAL_NAME     = "slots";
  private static final XmlKey _CHILD_SLOTS_KEY =
    ImmutableXmlKey.createElementKey(_BOGUS_NAMESPACE,_CHILD_SLOTS_LOCAL_NAME);

  /**
   * Traversal that leaves out slot nodes.
   */
  private class IgnoreSlotsTraversal extends FilteredTreeTraversal
  {
    protected short acceptNode( Node node )
    {
      // Rejecting hides the slot and its subtree from the regular children.
      if (_view.isSlot(node))
        return NodeFilter.FILTER_REJECT;

      return NodeFilter.FILTER_ACCEPT;
    }
  }

}
