package oracle.bali.xml.dom.changes;

import oracle.bali.xml.dom.ref.NodeRef;

import org.w3c.dom.Node;

/**
 * Dom change which gets raised when a node is inserted into a document.
 */
public class NodeInsertedChange extends AbstractNodeChange
{
  public NodeInsertedChange(Node node)
  {
    super(node);
  }

  NodeInsertedChange(NodeRef ref, Node nodeClone)
  {
    super(ref, nodeClone);
  }

  public DomChange getOppositeChange()
  {
    // The opposite change shares this change's ref and clone, so undoing an insert removes the
    // node at the same path.
    return new NodeRemovedChange(getNodeRef(),
                                 getAffectedNodeClone());
  }

  public void process(DomChangeHandler handler)
  {
    handler.handleNodeInsertedChange(this);
  }

  /**
   * @return a clone of the node being inserted into the document
   */
  public Node getInsertedNodeClone()
  {
    return getAffectedNodeClone();
  }

  public boolean canMergeWith(DomChange other)
  {
    // merges only with a following value change of the same node
    if (sameNodeRef(other))
    {
      Class otherClass = other.getClass();
      // The class is looked up by name once and cached; concurrent first calls at worst load it
      // twice and get the same class.
      Class cachedClass = nodeValueChangeClass;

      if (cachedClass == null)
      {
        cachedClass = loadClass("oracle.bali.xml.dom.changes.NodeValueChange");
        nodeValueChangeClass = cachedClass;
      }

      // Only an exact NodeValueChange on the same ref merges; another insert or a removal of the
      // same node does not.
      return (otherClass == cachedClass);
    }

    return false;
  }

  private static Class nodeValueChangeClass;
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // A missing class is rethrown as an Error, so callers do not need a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
