package oracle.bali.xml.dom.base;

import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler used to undo a single change during a ROLLBACK_ON_ERROR DOM Model Transaction.
 *
 * Unlike other change rollback handlers, this handler is actually instantiated once
 * for each rollback.
 */
class InTransactionChangeRollbackHandler extends UndoHandler
{
  /**
   * Non-null only when the change being inverted is a removal; it is the live node that was
   * removed, so rollback restores that exact object instead of a clone.
   */
  private final Node _associatedNode;

  /**
   * Construct a new rollback handler.
   * @param model - Model on which the DOM change this handler is rolling back was made
   * @param associatedNode - "removed" node if the change being inverted is a removal
   */
  InTransactionChangeRollbackHandler(BaseDomModel model, Node associatedNode)
  {
    super(model);
    this._associatedNode = associatedNode;
  }

  /**
   * Reattaching the original Attr keeps references held elsewhere in the transaction valid;
   * without an associated node the clone-based undo in the superclass is used.
   */
  public void handleAttrRemovedChange(AttrRemovedChange change)
  {
    if (_associatedNode != null)
    {
      Element owner = change.getOwnerElement(getDocument());
      preHook(change);
      owner.setAttributeNodeNS((Attr) _associatedNode);
      postHook(change);
    }
    else
    {
      super.handleAttrRemovedChange(change);
    }
  }

  public void handleNodeRemovedChange(NodeRemovedChange change)
  {
    if (_associatedNode != null)
    {
      preHook(change);      
      // Puts the removed node itself back at the recorded position rather than a copy of it.
      change.getNodeRef().putCorrespondingNode(getDocument(), _associatedNode);
      postHook(change);      
    }
    else
    {
      super.handleNodeRemovedChange(change);
    }
  }

  /**
   * Runs the base related-change delivery first, then lets the model react to the rollback step.
   */
  protected void preHook(DomChange change)
  {
    super.preHook(change);
    getModel().handleChangeRollbackPreHook(change);
  }

  protected void postHook(DomChange change)
  {
    super.postHook(change);
    getModel().handleChangeRollbackPostHook(change);
  }
}
