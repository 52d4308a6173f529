package oracle.bali.xml.dom.changes;

import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NodeRefFactory;

import org.w3c.dom.Node;

/**
 * Base class for changes which contain a reference to a node within the dom
 * model.
 */
abstract class AbstractNodeChange extends DomChange
{
  /**
   * @param node the node affected by the change
   */
  protected AbstractNodeChange(Node node)
  {
    // The clone is a deep copy into the scratch document, so the change keeps the node's content
    // even after the live node is edited or removed.
    this(NodeRefFactory.getNodeRef(node),
         cloneNode(node));
  }

  /**
   * @param ref a reference to the node affected by the change
   * @param nodeClone a cloned node as required by subclasses.
   */
  protected AbstractNodeChange(NodeRef ref, Node nodeClone)
  {
    _ref = ref;
    // The clone is stored as given; callers building an opposite change pass the existing clone,
    // so both changes share it.
    _node = nodeClone;
  }

  /**
   * Returns a reference to the node affected by the change.
   * @return a reference to the node affected by the change
   */
  public NodeRef getNodeRef()
  {
    return _ref;
  }

  /**
   * Returns the subclass-specific content interpreted most generically as
   * a node clone used in various circumstances.
   * @return a cloned node as required by subclasses
   */
  protected final Node getAffectedNodeClone()
  {
    return _node;
  }

  private final Node _node;
  private final NodeRef _ref;
}
