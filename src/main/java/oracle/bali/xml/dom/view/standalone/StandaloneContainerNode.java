package oracle.bali.xml.dom.view.standalone;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A standalone node with a name and a list of standalone children.  The
 * children are linked to this node and to each other as they are inserted
 * and removed.
 */
public abstract class StandaloneContainerNode extends StandaloneNode
{
  public StandaloneContainerNode(Document document,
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

  /**
   * Returns the namespace given to the constructor, as the same String.
   */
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

  public Node getFirstChild()
  {
    // Gives a subclass its chance to create the children before either end is read.
    fireCreateChildren();
    return _firstChild;
  }

  public Node getLastChild()
  {
    fireCreateChildren();
    return _lastChild;
  }

  /**
   * Returns the children, read through the first child and the next
   * siblings on each call.
   */
  public NodeList getChildNodes()
  {
    // Each call of item or getLength walks from the first child, so item(i) takes i steps and the
    // list follows later inserts and removals.
    return new NodeList()
    {
      public Node item(int index)
      {
        // A negative index gives null rather than the first child.
        Node child = (index >= 0) ? getFirstChild() : null;
        for (int i = 0; (i < index) && (child != null); i++)
          child = child.getNextSibling();
        return child;
      }

      public int getLength()
      {
        int length = 0;
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling())
          length++;
        return length;
      }
    };
  }

  /**
   * Inserts a standalone node before refChild, or at the end when refChild
   * is null, taking it out of its former parent first.
   * @throws DOMException NOT_FOUND_ERR if refChild is not a child of this node
   */
  public Node insertBefore(Node newChild, Node refChild) throws DOMException
  {
    // Both casts throw ClassCastException for nodes that are not standalone nodes.
    StandaloneNode child = (StandaloneNode)newChild;
    StandaloneNode next = (StandaloneNode)refChild;
    // A foreign refChild is rejected before anything is unlinked, so the failed insert changes
    // neither tree.
    if ((next != null) && (next.getInternalParentNode() != this))
      throw new DOMException(DOMException.NOT_FOUND_ERR,
                             refChild + " is not a child of " + this);

    // Unlinking comes first so that a child moved within this node has its old neighbours joined
    // before previous is read.
    StandaloneContainerNode oldParent = child.getInternalParentNode();
    if (oldParent != null)
      oldParent.removeChild(child);

    // With no refChild the node goes after the last child; on an empty list previous is null and
    // the node becomes the first child as well.
    StandaloneNode previous = (next != null) ? next.getInternalPreviousSibling() : _lastChild;
    child.setParentNode(this);
    child.setPreviousSibling(previous);
    child.setNextSibling(next);

    // On each side either the neighbour link or the end field is set, which keeps _firstChild and
    // _lastChild at the two ends.
    if (previous != null)
      previous.setNextSibling(child);
    else
      _firstChild = child;

    if (next != null)
      next.setPreviousSibling(child);
    else
      _lastChild = child;

    return newChild;
  }

  /**
   * Takes a child out of this node; the removed node is left unlinked.
   * @throws DOMException NOT_FOUND_ERR if oldChild is not a child of this node
   */
  public Node removeChild(Node oldChild) throws DOMException
  {
    StandaloneNode child = (StandaloneNode)oldChild;
    // Only the parent link is checked; it must be this node.
    if (child.getInternalParentNode() != this)
      throw new DOMException(DOMException.NOT_FOUND_ERR,
                             oldChild + " is not a child of " + this);

    StandaloneNode previous = child.getInternalPreviousSibling();
    StandaloneNode next = child.getInternalNextSibling();

    if (previous != null)
      previous.setNextSibling(next);
    else
      _firstChild = next;

    if (next != null)
      next.setPreviousSibling(previous);
    else
      _lastChild = previous;

    child.reset();
    return oldChild;
  }

  /**
   * Called before the children are read, so that a subclass can create
   * them when they are first needed.  Does nothing by default.
   */
  protected void fireCreateChildren()
  {
  }

  private String _namespace;
  private String _prefix;
  private String _localName;
  private StandaloneNode _firstChild;
  private StandaloneNode _lastChild;
}
