package oracle.bali.xml.dom.changes;

import oracle.bali.xml.dom.ref.NodeRef;

import org.w3c.dom.Node;

/**
 * Dom change which gets raised when a node is removed from a document.
 */
public class NodeRemovedChange extends AbstractNodeChange
{
  public NodeRemovedChange(Node node)
  {
    super(node);
  }

  NodeRemovedChange(NodeRef ref, Node nodeClone)
  {
    super(ref, nodeClone);
  }

  public void process(DomChangeHandler handler)
  {
    handler.handleNodeRemovedChange(this);
  }

  public DomChange getOppositeChange()
  {
    // The opposite change shares this change's ref and clone, so undoing a removal re-inserts the
    // same content at the same path.
    return new NodeInsertedChange(getNodeRef(),
                                  getAffectedNodeClone());
  }

  /**
   * @return a clone of the node being removed from the document
   */
  public Node getRemovedNodeClone()
  {
    return getAffectedNodeClone();
  }
}
