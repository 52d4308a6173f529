package oracle.bali.xml.dom.base;

import oracle.bali.xml.dom.changes.DomChange;

import org.w3c.dom.Node;

/**
 * Simple class that associates a DomChange with a Node.
 */
class ChangeRecord
{
  /**
   * Both fields are final, so a record never changes after construction.
   */
  private final DomChange _change;

  private final Node _associatedNode;
  /**
   * Nulls are accepted as given; nothing is checked.
   */
  ChangeRecord(DomChange change, Node associatedNode)
  {
    _change = change;
    _associatedNode = associatedNode;
  } // ChangeRecord

  public DomChange getChange()
  {
    return _change;
  } // getChange

  public Node getAssociatedNode()
  {
    return _associatedNode;
  } // getAssociatedNode
  
} // ChangeRecord
