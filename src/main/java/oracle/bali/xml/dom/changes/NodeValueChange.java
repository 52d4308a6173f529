package oracle.bali.xml.dom.changes;

import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.share.string.StringChange;
import oracle.bali.xml.share.string.StringChangeUtils;

import org.w3c.dom.Node;

/**
 * Represents a dom change where the value of a node, exposed by
 * {@link org.w3c.dom.Node#getNodeValue}, changed.
 *
 */
public class NodeValueChange extends AbstractNodeChange
{
  /**
   * Constructor for a value change made in a document.
   * @param node Any node in this document whose value has changed.
   * @param prevValue The previous value of the node.
   * @param newValue The new value of the node. Note that the given node must
   *        already have the new value.
   * @see #NodeValueChange(NodeRef, Node, String, String)
   */
  public NodeValueChange(Node node, String prevValue, String newValue)
  {
    super(node);

    _prevValue = prevValue;
    _newValue = newValue;

    // The string change is computed once here; because both values are final, the cached result
    // stays valid.
    _stringChange = _computeStringChange();
  }

  /**
   * Constructor for a value change made in a document.
   * @param ref A ref to a node whose value has changed.
   * @param nodeClone A clone of a node whose value has changed, not attached
   *        to the current document.
   * @param prevValue The previous value of the node.
   * @param newValue The new value of the node.
   * @see #NodeValueChange(Node, String, String)
   */
  private NodeValueChange(NodeRef ref,
                          Node nodeClone,
                          String prevValue,
                          String newValue)
  {
    super(ref, nodeClone);

    _prevValue = prevValue;
    _newValue = newValue;

    _stringChange = _computeStringChange();
  }

  public void process(DomChangeHandler handler)
  {
    handler.handleNodeValueChange(this);
  }

  public DomChange getOppositeChange()
  {
    // notice that the node ref isn't going to change between changes.
    return new NodeValueChange(getNodeRef(),
                               getAffectedNodeClone(),
                               getNewValue(),
                               getPrevValue());
  }

  /**
   * Returns the previous node value of the node.
   * @return the previous node value
   */
  public String getPrevValue()
  {
    return _prevValue;
  }

  /**
   * Returns the new node value of the node.
   * @return the new node value
   */
  public String getNewValue()
  {
    return _newValue;
  }

  /**
   * Returns the string change represented by this node change, computed once
   * with
   * {@link oracle.bali.xml.share.string.StringChangeUtils#computeStringChange(String,String)}
   * from the previous and new values.
   *
   * @return the change which transformed the old string value into the new value.
   */
  public StringChange getStringChange()
  {
    return _stringChange;
  }

  public boolean canMergeWith(DomChange other)
  {
    if (sameNodeRef(other))
    {
      // Only changes of exactly this class take the value-merge path; every other class of change
      // goes to the removal check below.
      if (other.getClass() == getClass())
      {
        NodeValueChange otherNVC = (NodeValueChange) other;
        // prove that our new value is consistent with that change's previous
        // value, which is the minimum requirement for a merge.
        if (_eq(_newValue, otherNVC._prevValue))
        {
          StringChange ourChange = getStringChange();
          StringChange otherChange = otherNVC.getStringChange();

          // The merge is allowed only where our edit ends and the other's begins at the same spot;
          // for example, inserting 1 char at offset 2 ends at 3, which matches a removal of 0
          // chars at offset 3.
          int ourSpot = ourChange.getOffset() + ourChange.getInsertionCount();
          int otherSpot = otherChange.getOffset() + otherChange.getRemovalCount();

          return (ourSpot == otherSpot);
        }
      }
      else
      {
        // a following removal of the same node can always be merged
        Class otherClass = other.getClass();
        Class cachedClass = nodeRemovedChangeClass;

        if (cachedClass == null)
        {
          cachedClass = loadClass("oracle.bali.xml.dom.changes.NodeRemovedChange");
          nodeRemovedChangeClass = cachedClass;
        }

        return (otherClass == cachedClass);
      }
    }

    return false;
  }

  private boolean _eq(String first,
                      String second)
  {
    // Two nulls count as equal, so a value that goes null and then is changed again from null
    // still qualifies.
    if (first == null)
      return (second == null);
    else
      return first.equals(second);
  }

  private StringChange _computeStringChange()
  {
    return StringChangeUtils.computeStringChange(_prevValue,
                                                 _newValue);
  }

  private final String _prevValue;
  private final String _newValue;
  private final StringChange _stringChange;

  private static Class nodeRemovedChangeClass;
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
