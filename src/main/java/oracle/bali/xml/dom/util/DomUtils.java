package oracle.bali.xml.dom.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.FilteredTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversalTreeWalker;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.XmlKey;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.apache.xerces.dom.DocumentImpl;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Helpers for DOM nodes, their places in the tree and their attributes.
 */
public final class DomUtils
{
  private DomUtils()
  {
  }

  //
  // DOM basics
  //

  /**
   * Returns the DOMImplementation making documents that fire mutation events.
   */
  public static DOMImplementation getDOMImplementation()
  {
    return DOMImplementationImpl.getDOMImplementation();
  }

  /**
   * Returns a document, one for each thread, to own nodes that belong to no real document:
   * copies kept for undo, transfer fragments, nodes made before a document exists.
   */
  public static Document getScratchDocument()
  {
    // The ThreadLocal makes this thread's document on first use, so threads never share one. Nodes
    // made here must be imported before they go into another document.
    return (Document)_sScratchDocuments.get();
  }

  /**
   * Returns the document of the node; a document is its own.
   */
  public static Document getOwnerDocument(Node node)
  {
    if (node == null)
      return null;
    // A Document's own getOwnerDocument gives null, so the document is returned for itself.
    return node.getNodeType() == Node.DOCUMENT_NODE ? (Document)node : node.getOwnerDocument();
  }

  /**
   * Returns the node as an Element, or null if it is none.
   */
  public static Element asElement(Node node)
  {
    return isElement(node) ? (Element)node : null;
  }

  public static boolean isElement(Node node)
  {
    return node != null && node.getNodeType() == Node.ELEMENT_NODE;
  }

  /**
   * Returns true for a Text node (not CDATA).
   */
  public static boolean isText(Node node)
  {
    return node != null && node.getNodeType() == Node.TEXT_NODE;
  }

  public static boolean isAttribute(Node node)
  {
    return node != null && node.getNodeType() == Node.ATTRIBUTE_NODE;
  }

  public static boolean isDocument(Node node)
  {
    return node != null && node.getNodeType() == Node.DOCUMENT_NODE;
  }

  /**
   * Returns the local name of the node, also for nodes made without namespace support.
   */
  public static String getLocalName(Node node)
  {
    String local = node.getLocalName();
    // Nodes made without namespaces (for example by createElement) have no local name. Their local
    // name is taken after the first colon: "x:item" gives "item", and "item" stays "item" because
    // indexOf returns -1. Other node types keep null.
    if (local == null)
    {
      short type = node.getNodeType();
      if (type == Node.ELEMENT_NODE || type == Node.ATTRIBUTE_NODE)
      {
        String name = node.getNodeName();
        local = name.substring(name.indexOf(':') + 1);
      }
    }
    return local;
  }

  /**
   * Returns the namespace and local name of the node.
   */
  public static QualifiedName getQualifiedName(Node node)
  {
    return QualifiedName.getQualifiedName(node.getNamespaceURI(), getLocalName(node));
  }

  /**
   * Describes a mutation event for a log.
   */
  public static String getEventDebugMsg(MutationEvent event)
  {
    StringBuffer sb = new StringBuffer(event.getType());
    sb.append(" target=").append(event.getTarget());
    sb.append(" related=").append(event.getRelatedNode());
    sb.append(" attrChange=").append(event.getAttrChange());
    sb.append(" attrName=").append(event.getAttrName());
    sb.append(" prev=").append(event.getPrevValue());
    sb.append(" new=").append(event.getNewValue());
    return sb.toString();
  }

  //
  // attributes
  //

  /**
   * Returns the element's attribute of that name, or null.
   */
  public static Attr getAttribute(Element element, QualifiedName name)
  {
    return element.getAttributeNodeNS(name.getNamespace(), name.getName());
  }

  /**
   * Returns the value of the attribute of that name, or null if the node is no element or has
   * no such attribute.
   */
  public static String getAttributeNS(Node node, String namespace, String localName)
  {
    if (!isElement(node))
      return null;
    // An empty namespace means none; the DOM's name for no namespace is null.
    Attr attr = ((Element)node).getAttributeNodeNS(_nullIfEmpty(namespace), localName);
    return attr == null ? null : attr.getValue();
  }

  public static int getAttributeCount(Element element)
  {
    NamedNodeMap attrs = element.getAttributes();
    // A null attribute map counts as no attributes.
    return attrs == null ? 0 : attrs.getLength();
  }

  /**
   * Sets the attribute; a namespaced attribute gets a prefix declared for its namespace,
   * declaring one if none is in scope.
   */
  public static void setAttribute(Element element, String namespace, String localName,
                                  String value)
  {
    namespace = _nullIfEmpty(namespace);
    if (namespace == null)
    {
      element.setAttributeNS(null, localName, value);
      return;
    }

    Attr existing = element.getAttributeNodeNS(namespace, localName);
    if (existing != null)
    {
      // Changing the value in place keeps the prefix the attribute already has.
      existing.setValue(value);
      return;
    }

    // Reuses a prefix already bound to the namespace in scope, so no new declaration is added.
    String prefix = element.lookupPrefix(namespace);
    if (prefix == null)
    {
      prefix = "ns";
      // Tries "ns", then "ns0", "ns1" and so on, until one is bound to nothing in scope. With "ns"
      // and "ns0" taken, the result is "ns1".
      for (int i = 0; element.lookupNamespaceURI(prefix) != null; i++)
        prefix = "ns" + i;
      // The declaration goes on the same element that then uses the prefix.
      element.setAttributeNS(_XMLNS_NAMESPACE, "xmlns:" + prefix, namespace);
    }
    element.setAttributeNS(namespace, prefix + ":" + localName, value);
  }

  /**
   * Adds a copy of the attribute to the element.
   */
  public static void addAttr(Element element, Attr clone)
  {
    // importNode makes a copy owned by the element's document. setAttributeNodeNS replaces any
    // attribute with the same namespace and local name.
    element.setAttributeNodeNS((Attr)element.getOwnerDocument().importNode(clone, true));
  }

  /**
   * Removes the element's attribute with the name of the given one.
   */
  public static void removeAttr(Element element, Attr clone)
  {
    // Matches by namespace and local name only, so the given Attr need not be the element's own
    // node.
    element.removeAttributeNS(clone.getNamespaceURI(), getLocalName(clone));
  }

  //
  // children and positions
  //

  /**
   * Puts a copy of the node into the referenced place of the document.
   */
  public static void addChild(Document doc, NodeRef ref, Node clone)
  {
    // The deep import copies the whole subtree into doc; the NodeRef chooses where it goes.
    ref.putCorrespondingNode(doc, doc.importNode(clone, true));
  }

  /**
   * Removes the referenced node from the document.
   */
  public static void removeChild(Document doc, NodeRef ref)
  {
    Node node = ref.getCorrespondingNode(doc);
    if (node == null || node.getParentNode() == null)
      throw new IllegalStateException("no node at " + ref);
    // Removes from the parent the node has in doc, found through the reference.
    node.getParentNode().removeChild(node);
  }

  /**
   * Inserts the child into the parent at the index, or at the end if the index is past it.
   */
  public static void insertChildAtIndex(Node child, Node parent, int index)
  {
    // item gives null for an index past the last child, and insertBefore with a null reference
    // appends.
    parent.insertBefore(child, parent.getChildNodes().item(index));
  }

  /**
   * Inserts the node at the position, splitting a text node that the position cuts.
   */
  public static void insertNodeAtPosition(DomPosition pos, Node node)
  {
    if (pos.hasAttributeQName())
      throw new IllegalArgumentException("attribute position " + pos);

    Node target = pos.getTargetNode();
    int relative = pos.getRelativePosition();
    if (pos.hasTextOffset())
    {
      int offset = pos.getTextOffset();
      if (offset == 0)
        relative = DomPosition.BEFORE;
      else if (offset >= target.getNodeValue().length())
        relative = DomPosition.AFTER;
      else
      {
        // splitText leaves the first part in the old node and returns the new node holding the
        // rest. For "hello" at offset 2, the old node keeps "he", the new one holds "llo", and the
        // inserted node goes between them.
        target = ((Text)target).splitText(offset);
        relative = DomPosition.BEFORE;
      }
    }

    switch (relative)
    {
      case DomPosition.BEFORE:
        // Before and after need the target to have a parent.
        target.getParentNode().insertBefore(node, target);
        break;
      case DomPosition.AFTER:
        target.getParentNode().insertBefore(node, target.getNextSibling());
        break;
      // Any other relative position appends the node as the target's last child.
      default:
        target.appendChild(node);
    }
  }

  /**
   * Returns the parent's first child element of that name, or null.
   */
  public static Node getNamedChild(Node parent, String namespace, String localName)
  {
    namespace = _nullIfEmpty(namespace);
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // Compares namespace and local name, so the child's prefix does not matter.
      if (isElement(child) && localName.equals(getLocalName(child)) &&
          _equals(namespace, child.getNamespaceURI()))
        return child;
    }
    return null;
  }

  public static Element getFirstElementChild(Node parent)
  {
    Node child = parent.getFirstChild();
    while (child != null && !isElement(child))
      child = child.getNextSibling();
    return (Element)child;
  }

  public static Element getNextElementSibling(Element element)
  {
    Node sibling = element.getNextSibling();
    while (sibling != null && !isElement(sibling))
      sibling = sibling.getNextSibling();
    return (Element)sibling;
  }

  /**
   * Returns the text of the element's text and CDATA children, or null if it has none.
   */
  public static String getTextNodeValue(Node element)
  {
    StringBuffer sb = null;
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      short type = child.getNodeType();
      // Text and CDATA are joined in child order, and other children between them are passed over:
      // "a", a comment, then "b" give "ab".
      if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
      {
        if (sb == null)
          sb = new StringBuffer();
        sb.append(child.getNodeValue());
      }
    }
    return sb == null ? null : sb.toString();
  }

  /**
   * Makes the value the element's only text.
   */
  public static void setTextNodeValue(Node element, String value)
  {
    Node text = null;
    Node child = element.getFirstChild();
    while (child != null)
    {
      // The next sibling is read first, because removing the child drops its sibling link.
      Node next = child.getNextSibling();
      short type = child.getNodeType();
      if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
      {
        // Keeps the first plain Text child and removes every other text or CDATA child. Elements,
        // comments and other children stay where they are.
        if (text == null && type == Node.TEXT_NODE)
          text = child;
        else
          element.removeChild(child);
      }
      child = next;
    }
    // With no plain Text child left, a new one is added at the end.
    if (text == null)
      element.appendChild(element.getOwnerDocument().createTextNode(value));
    else
      text.setNodeValue(value);
  }

  //
  // creation
  //

  /**
   * Returns a new element of that name; its prefix is left to be fixed later.
   */
  public static Element createElementNode(Document doc, QualifiedName name)
  {
    return doc.createElementNS(name.getNamespace(), name.getName());
  }

  /**
   * Returns a new node of the kind the key names: an element (with the fixed attribute of a
   * variation name), an attribute, an empty text, CDATA section or comment, or a processing
   * instruction whose target is the key's local name without its '#'; null for other kinds.
   */
  public static Node createNodeFromKey(Document doc, XmlKey key)
  {
    switch (key.getNodeType())
    {
      case Node.ELEMENT_NODE:
        QualifiedName name = key.getElementQName();
        Element element = createElementNode(doc, name);
        // For a variation name, the attribute the name carries is set, so the new element has that
        // attribute.
        if (name.isVariation())
          element.setAttributeNS(name.getAttributeNamespace(), name.getAttributeName(),
                                 name.getAttributeValue());
        return element;
      case Node.ATTRIBUTE_NODE:
        QualifiedName attrName = key.getAttributeQName();
        return doc.createAttributeNS(attrName.getNamespace(), attrName.getName());
      case Node.TEXT_NODE:
        return doc.createTextNode("");
      case Node.CDATA_SECTION_NODE:
        return doc.createCDATASection("");
      case Node.COMMENT_NODE:
        return doc.createComment("");
      case Node.PROCESSING_INSTRUCTION_NODE:
        // Drops the first character of the local name: "#foo" gives the target "foo".
        return doc.createProcessingInstruction(key.getLocalName().substring(1), "");
      default:
        return null;
    }
  }

  //
  // tree walking
  //

  /**
   * Returns a TreeWalker over the root's subtree; with a traversal, as the traversal shapes
   * the tree.
   * @param whatToShow NodeFilter.SHOW_* flags
   */
  public static TreeWalker createTreeWalker(final Node root, final int whatToShow,
                                            final NodeFilter filter, TreeTraversal tt)
  {
    // Without a traversal, the document's own walker is used. The cast needs the root's document
    // to implement DocumentTraversal.
    if (tt == null)
      return ((DocumentTraversal)getOwnerDocument(root)).createTreeWalker(root, whatToShow,
                                                                         filter, true);

    final TreeTraversal shape;
    // With every type shown and no filter, there is nothing to leave out, so the traversal is used
    // as it is.
    if (whatToShow == NodeFilter.SHOW_ALL && filter == null)
      shape = tt;
    else
    {
      final TreeTraversal before = tt;
      shape = new FilteredTreeTraversal()
      {
        protected short acceptNode(Node node)
        {
          // Each SHOW_* flag is bit (node type - 1): an element (type 1) is bit 0, a text node
          // (type 3) is bit 2. A type that is not shown is skipped, not rejected, so its children
          // can still appear.
          if ((whatToShow & (1 << (node.getNodeType() - 1))) == 0)
            return NodeFilter.FILTER_SKIP;
          // The filter only sees nodes whose type is shown.
          return filter == null ? NodeFilter.FILTER_ACCEPT : filter.acceptNode(node);
        }

        protected TreeTraversal getBeforeTraversal()
        {
          return before;
        }
      };
    }

    return new TreeTraversalTreeWalker()
    {
      protected TreeTraversal getTreeTraversal()
      {
        return shape;
      }

      public Node getRoot()
      {
        return root;
      }

      public int getWhatToShow()
      {
        // Reports the caller's flags and filter, although the filtering is done by the shape.
        return whatToShow;
      }

      public NodeFilter getFilter()
      {
        return filter;
      }
    };
  }

  /**
   * Returns the node's index among its parent's children, or -1 if it has no parent.
   */
  public static int getChildIndex(Node node)
  {
    return getChildIndex(DocumentTreeTraversal.INSTANCE, node);
  }

  /**
   * Returns the node's index among its parent's children under the traversal, or -1 if it
   * has no parent.
   */
  public static int getChildIndex(TreeTraversal tt, Node node)
  {
    // A node with no parent under the traversal gets -1, even if the DOM gives it one. The count
    // walks every previous sibling.
    if (node == null || tt.getParentNode(node) == null)
      return -1;
    int index = 0;
    for (Node sibling = tt.getPreviousSibling(node); sibling != null;
         sibling = tt.getPreviousSibling(sibling))
      index++;
    return index;
  }

  /**
   * Returns the parent's child at the index under the traversal, or null.
   */
  public static Node getChildAtIndex(TreeTraversal tt, Node parent, int index)
  {
    return parent == null ? null : tt.getChild(parent, index);
  }

  /**
   * Returns the child indexes from the top of the tree down to the node; with a null traversal
   * the DOM's.
   */
  public static int[] getPathToNode(TreeTraversal tt, Node node)
  {
    if (tt == null)
      tt = DocumentTreeTraversal.INSTANCE;
    List nodes = getNodePath(tt, node, null);
    int[] path = new int[nodes.size()];
    for (int i = 0; i < path.length; i++)
      path[i] = getChildIndex(tt, (Node)nodes.get(i));
    return path;
  }

  /**
   * Follows the child indexes from the node under the traversal; null if a step is missing.
   */
  public static Node getNodeFromPath(TreeTraversal tt, Node root, int[] path)
  {
    Node node = root;
    // Stops at the first missing step; the remaining indexes are not followed.
    for (int i = 0; node != null && i < path.length; i++)
      node = tt.getChild(node, path[i]);
    return node;
  }

  /**
   * Follows the child indexes from the node in the DOM; null if a step is missing.
   */
  public static Node getNodeFromPath(Node root, int[] path)
  {
    return getNodeFromPath(DocumentTreeTraversal.INSTANCE, root, path);
  }

  /**
   * Returns the nodes from the top of the tree down to the node, the document left out.
   * @param reuse a list to clear and fill, or null
   */
  public static List getNodePath(Node node, List reuse)
  {
    return getNodePath(DocumentTreeTraversal.INSTANCE, node, reuse);
  }

  /**
   * Returns the nodes from the top of the traversal's tree down to the node, the document left
   * out.
   * @param reuse a list to clear and fill, or null
   */
  public static List getNodePath(TreeTraversal tt, Node node, List reuse)
  {
    List path = reuse == null ? new ArrayList() : reuse;
    // The reused list is emptied first. Adding at the front puts the topmost node first.
    path.clear();
    // Stops at a document, which is left out, or at a node without a parent.
    for (; node != null && !isDocument(node); node = tt.getParentNode(node))
      path.add(0, node);
    return path;
  }

  /**
   * Returns the number of steps from the document to the node, 0 for the document and -1 for
   * a node outside a document.
   */
  public static int getNodeDepth(Node node)
  {
    int depth = 0;
    // An attribute counts one step below its owner element: an attribute of the document element
    // has depth 2.
    for (; node != null; node = _getParentOrOwner(node))
    {
      if (isDocument(node))
        return depth;
      depth++;
    }
    return -1;
  }

  /**
   * Returns the last node of the node's subtree in preorder.
   */
  public static Node getLastDescendant(TreeTraversal tt, Node node)
  {
    // Follows last children until there are none; a node without children is its own last
    // descendant.
    for (Node last = tt.getLastChild(node); last != null; last = tt.getLastChild(node))
      node = last;
    return node;
  }

  /**
   * Returns the node and all its descendants under the traversal.
   */
  public static Set getNodesInSubtree(TreeTraversal tt, Node node)
  {
    Set nodes = new HashSet();
    _addSubtree(tt, node, nodes);
    return nodes;
  }

  //
  // relations
  //

  /**
   * Returns true if the node, or an attribute's owner, is in a document's tree.
   */
  public static boolean isInDocumentHierarchy(Node node)
  {
    for (; node != null; node = _getParentOrOwner(node))
    {
      if (isDocument(node))
        return true;
    }
    return false;
  }

  /**
   * Returns true if the node is in a document's tree under the traversal.
   */
  public static boolean isInDocumentHierarchy(TreeTraversal tt, Node node)
  {
    if (isAttribute(node))
      node = ((Attr)node).getOwnerElement();
    for (; node != null; node = tt.getParentNode(node))
    {
      if (isDocument(node))
        return true;
    }
    return false;
  }

  /**
   * Returns true if the node lies below the ancestor.
   */
  public static boolean isDescendant(Node node, Node ancestor)
  {
    // A node is not its own descendant.
    return node != null && node != ancestor &&
      isNodeOrDescendant(DocumentTreeTraversal.INSTANCE, node, ancestor);
  }

  /**
   * Returns true if the node is the ancestor or lies below it.
   */
  public static boolean isNodeOrDescendant(Node node, Node ancestor)
  {
    return isNodeOrDescendant(DocumentTreeTraversal.INSTANCE, node, ancestor);
  }

  /**
   * Returns true if the node is the ancestor or lies below it under the traversal.
   */
  public static boolean isNodeOrDescendant(TreeTraversal tt, Node node, Node ancestor)
  {
    if (ancestor == null)
      return false;
    // Under the DOM traversal an attribute has no parent, so it lies below no element here.
    for (; node != null; node = tt.getParentNode(node))
    {
      if (node == ancestor)
        return true;
    }
    return false;
  }

  /**
   * Returns the deepest node holding both nodes; if either is null, the other.
   */
  public static Node lowestCommonAncestor(Node a, Node b)
  {
    if (a == null)
      return b;
    if (b == null)
      return a;
    // Both lists run root first, so their shared start ends at the deepest common node. Attributes
    // reach up through their owner elements.
    List pathA = _getAncestors(a);
    List pathB = _getAncestors(b);
    Node common = null;
    for (int i = 0; i < pathA.size() && i < pathB.size() && pathA.get(i) == pathB.get(i); i++)
      common = (Node)pathA.get(i);
    // No shared ancestor means the two tops differ, for example two detached subtrees. The shared
    // document is returned then, or null if the documents differ.
    if (common == null)
    {
      Document doc = getOwnerDocument(a);
      return doc == getOwnerDocument(b) ? doc : null;
    }
    return common;
  }

  /**
   * Returns the node coming first in preorder; if either is null, the other.
   */
  public static Node earlierPreorderNode(TreeTraversal tt, Node a, Node b)
  {
    if (a == null || b == null)
      return a == null ? b : a;
    // Both positions are placed before their nodes, so the target of the range's start is the node
    // sought.
    return DomRange.create(DomPositionFactory.before(a), DomPositionFactory.before(b),
                           tt).getStart().getTargetNode();
  }

  /**
   * Returns the node coming last in preorder; if either is null, the other.
   */
  public static Node laterPreorderNode(TreeTraversal tt, Node a, Node b)
  {
    if (a == null || b == null)
      return a == null ? b : a;
    return DomRange.create(DomPositionFactory.before(a), DomPositionFactory.before(b),
                           tt).getEnd().getTargetNode();
  }

  //
  // collections
  //

  /**
   * Returns the nodes that have no ancestor in the collection, in their order.
   */
  public static Collection rationalizeCollectionOfNodes(TreeTraversal tt, Collection nodes)
  {
    // The set gives quick lookups while the list keeps the input order. A node given twice is
    // returned twice, because only ancestors are checked.
    Set all = new HashSet(nodes);
    List result = new ArrayList(nodes.size());
    for (Iterator i = nodes.iterator(); i.hasNext(); )
    {
      Node node = (Node)i.next();
      boolean covered = false;
      // The search starts at the parent, so a node never covers itself.
      for (Node parent = tt.getParentNode(node); parent != null && !covered;
           parent = tt.getParentNode(parent))
        covered = all.contains(parent);
      if (!covered)
        result.add(node);
    }
    return result;
  }

  /**
   * Sorts the nodes by their depth under the traversal.
   */
  public static void sortByDepth(final TreeTraversal tt, List nodes, final boolean deepestFirst)
  {
    Collections.sort(nodes, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        // Depth is counted again for every comparison. Collections.sort is stable, so nodes of
        // equal depth keep their order.
        int diff = _getDepth(tt, (Node)a) - _getDepth(tt, (Node)b);
        return deepestFirst ? -diff : diff;
      }
    });
  }

  /**
   * Returns true if every node in the collection is of that type.
   */
  public static boolean isAllNodeType(Collection nodes, short type)
  {
    // An empty collection gives true.
    for (Iterator i = nodes.iterator(); i.hasNext(); )
    {
      if (((Node)i.next()).getNodeType() != type)
        return false;
    }
    return true;
  }

  /**
   * Returns a list holding the node.
   */
  public static List nodeToList(Node node)
  {
    List list = new ArrayList(1);
    list.add(node);
    return list;
  }

  /**
   * Returns a copy of the node list as it is now.
   */
  public static List nodeListToList(NodeList nodeList)
  {
    int length = nodeList.getLength();
    List list = new ArrayList(length);
    // Copies the items now, so later changes to a live NodeList do not reach the returned list.
    for (int i = 0; i < length; i++)
      list.add(nodeList.item(i));
    return list;
  }

  /**
   * Returns the nodes, with copies imported into the document for those of other documents.
   */
  public static Collection getNodesForOwnerDoc(Document doc, Collection nodes)
  {
    List result = new ArrayList(nodes.size());
    for (Iterator i = nodes.iterator(); i.hasNext(); )
    {
      Node node = (Node)i.next();
      // Nodes already in doc are kept as they are; the others are replaced by deep copies.
      result.add(getOwnerDocument(node) == doc ? node : doc.importNode(node, true));
    }
    return result;
  }

  /**
   * Returns a new set of the namespaces of the elements and attributes in the subtree.
   */
  public static Set getNamespacesInSubtree(Node root)
  {
    Set namespaces = new HashSet();
    _addNamespaces(root, namespaces);
    return namespaces;
  }

  /**
   * Returns, in document order, copies of the topmost nodes lying wholly in the range, and new
   * text nodes for the parts of text nodes the range ends cut.
   */
  public static List cloneRangeToList(TreeTraversal tt, DomRange range)
  {
    DomPosition start = range.getStart();
    DomPosition end = range.getEnd();
    List clones = new ArrayList();

    Node startText = _getCutText(start);
    Node endText = _getCutText(end);
    // Both ends cut the same node, so one new text node holds the part between them: "abcdef" from
    // 1 to 4 gives "bcd". The new node is a Text node even when the cut node is CDATA or a
    // comment.
    if (startText != null && startText == endText)
    {
      String value = startText.getNodeValue();
      clones.add(startText.getOwnerDocument().createTextNode(
        value.substring(start.getTextOffset(), end.getTextOffset())));
      return clones;
    }

    // The start keeps the text from its offset on, and the end keeps the text before its offset.
    // In "abcdef", a start at 2 gives "cdef" and an end at 2 gives "ab".
    if (startText != null)
      clones.add(startText.getOwnerDocument().createTextNode(
        startText.getNodeValue().substring(start.getTextOffset())));
    for (Iterator i = range.getNodesEntirelyInRange(tt).iterator(); i.hasNext(); )
      clones.add(((Node)i.next()).cloneNode(true));
    if (endText != null)
      clones.add(endText.getOwnerDocument().createTextNode(
        endText.getNodeValue().substring(0, end.getTextOffset())));
    return clones;
  }

  //
  // positions
  //

  /**
   * Returns true if the set holds the position or one denoting the same point; false for null.
   */
  public static boolean containsPositionOrEquivalent(TreeTraversal tt, Set positions,
                                                     DomPosition pos)
  {
    if (pos == null)
      return false;
    // The direct lookup comes first; otherwise every position is compared in turn.
    if (positions.contains(pos))
      return true;
    for (Iterator i = positions.iterator(); i.hasNext(); )
    {
      // Two positions denote the same point when the range between them is empty.
      if (DomRange.create((DomPosition)i.next(), pos, tt).isEmptyRange())
        return true;
    }
    return false;
  }

  /**
   * Makes the old node's attributes and children equal to the new node's, changing as little
   * as it can. The new node may belong to another document.
   */
  public static void syncNode(Node oldNode, Node newNode)
  {
    if (isElement(oldNode))
    {
      Element oldElement = (Element)oldNode;
      NamedNodeMap oldAttrs = oldElement.getAttributes();
      NamedNodeMap newAttrs = newNode.getAttributes();
      // Goes backwards over the live attribute map, so a removal does not shift the indexes still
      // to visit.
      for (int i = oldAttrs.getLength() - 1; i >= 0; i--)
      {
        Attr attr = (Attr)oldAttrs.item(i);
        // An attribute is kept if the new node has one with the same namespace and local name,
        // whatever its prefix.
        if (getAttributeNS(newNode, attr.getNamespaceURI(), getLocalName(attr)) == null)
          oldElement.removeAttributeNode(attr);
      }
      for (int i = 0; i < newAttrs.getLength(); i++)
      {
        Attr attr = (Attr)newAttrs.item(i);
        String value = getAttributeNS(oldNode, attr.getNamespaceURI(), getLocalName(attr));
        // A missing attribute gives null, which never equals a value, so it is added. Only changed
        // values are written.
        if (!attr.getValue().equals(value))
          oldElement.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
      }
    }
    else if (!_equals(oldNode.getNodeValue(), newNode.getNodeValue()))
    {
      oldNode.setNodeValue(newNode.getNodeValue());
    }

    // The owner document also covers the case where oldNode is itself a document.
    Document doc = getOwnerDocument(oldNode);
    Node oldChild = oldNode.getFirstChild();
    for (Node newChild = newNode.getFirstChild(); newChild != null;
         newChild = newChild.getNextSibling())
    {
      // Children are matched in order by type, node name and namespace, with no look-ahead. A
      // match is synced in place and keeps its identity; a mismatch is replaced by a copy. With
      // old [a, b] and new [x, a, b], both old children are replaced and b is appended.
      if (oldChild != null && oldChild.getNodeType() == newChild.getNodeType() &&
          _equals(oldChild.getNodeName(), newChild.getNodeName()) &&
          _equals(oldChild.getNamespaceURI(), newChild.getNamespaceURI()))
      {
        syncNode(oldChild, newChild);
        oldChild = oldChild.getNextSibling();
      }
      else
      {
        // The copy must belong to oldNode's document, because newNode may come from another one.
        Node imported = doc.importNode(newChild, true);
        if (oldChild == null)
          oldNode.appendChild(imported);
        else
        {
          // The next old child is read before replaceChild detaches the current one.
          Node next = oldChild.getNextSibling();
          oldNode.replaceChild(imported, oldChild);
          oldChild = next;
        }
      }
    }
    // Old children left over beyond the new ones are removed.
    while (oldChild != null)
    {
      Node next = oldChild.getNextSibling();
      oldNode.removeChild(oldChild);
      oldChild = next;
    }
  }

  //
  // private helpers
  //

  private static Node _getParentOrOwner(Node node)
  {
    // An attribute has no parent, so its owner element takes that place.
    return isAttribute(node) ? ((Attr)node).getOwnerElement() : node.getParentNode();
  }

  private static List _getAncestors(Node node)
  {
    List ancestors = new ArrayList();
    for (; node != null; node = _getParentOrOwner(node))
      ancestors.add(0, node);
    return ancestors;
  }

  private static int _getDepth(TreeTraversal tt, Node node)
  {
    int depth = 0;
    // A node without a parent has depth 0.
    for (Node parent = tt.getParentNode(node); parent != null; parent = tt.getParentNode(parent))
      depth++;
    return depth;
  }

  private static void _addSubtree(TreeTraversal tt, Node node, Set nodes)
  {
    nodes.add(node);
    for (Node child = tt.getFirstChild(node); child != null; child = tt.getNextSibling(child))
      _addSubtree(tt, child, nodes);
  }

  private static void _addNamespaces(Node node, Set namespaces)
  {
    if (isElement(node))
    {
      if (node.getNamespaceURI() != null)
        namespaces.add(node.getNamespaceURI());
      NamedNodeMap attrs = node.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++)
      {
        String ns = attrs.item(i).getNamespaceURI();
        if (ns != null && !_XMLNS_NAMESPACE.equals(ns))
          namespaces.add(ns);
      }
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      _addNamespaces(child, namespaces);
  }

  // the text, CDATA or comment node that the position cuts inside, or null
  private static Node _getCutText(DomPosition pos)
  {
    Node target = pos.getTargetNode();
    // Only character data cut by a text offset counts; positions on an attribute never do.
    if (!pos.hasTextOffset() || pos.hasAttributeQName() || !(target instanceof CharacterData))
      return null;
    int offset = pos.getTextOffset();
    // The cut must be strictly inside the text. An offset of 0 or at the length falls on the
    // node's edge: for a length of 5, only offsets 1 to 4 cut.
    return offset > 0 && offset < target.getNodeValue().length() ? target : null;
  }

  private static String _nullIfEmpty(String s)
  {
    return "".equals(s) ? null : s;
  }

  private static boolean _equals(Object a, Object b)
  {
    return a == null ? b == null : a.equals(b);
  }

  private static final String _XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

  private static final ThreadLocal _sScratchDocuments = new ThreadLocal()
  {
    protected Object initialValue()
    {
      // Each thread gets its own Xerces document, made on its first get.
      return new DocumentImpl();
    }
  };
}
