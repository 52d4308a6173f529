package oracle.bali.xml.dom.base;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangeHandler;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * DomModelTransaction that is the child of another DomModelTransaction
 * that is ultimately a child of the top-level, BaseModel object.
 */
class ChildDomModelTransaction extends DomModelTransaction
{
  /**
   * Creates a nested transaction.
   * @param model The owning BaseDomModel (required).
   * @param parent Either a BaseDomModel or a ChildDomModelTransaction
   *   object in which to nest this object (required).
   * @param description String describing the purpose of this
   *   transaction, for use in, e.g., undo/redo (optional)
   */
  ChildDomModelTransaction(
    BaseDomModel    model,
    DomModelTransaction parent, 
    String              description)
  {
    // The model is passed up separately because a nested transaction may sit under another child
    // rather than directly under the model's own transaction.
    super(model);
    if (parent == null) 
      throw new IllegalArgumentException();
    _parent = parent;
    _description = description;
  }

  protected final Node getChangeTarget()
  {
    return _changeTarget;
  }

  protected final int getChangeFlags()
  {
    return _changeFlags;
  }

  /**
   * Returns the list of <code>ChangeRecord</code> objects (and nested lists
   * of them from committed child transactions) recorded during this
   * transaction.
   * @return See above.
   */
  public List getMutationChanges()
  {
    return _mutationChanges;
  }

  /**
   * Returns a NodeChangeDetails object describing the most specific change. <p>
   * The fact that a mutation event has happened through the submission of
   * MutationEvents can be retrieved through {@link #getChangeFlags()} and
   * {@link #getChangeTarget()}. Custom implementations interpreting the changes
   * beyond the scope of these two methods should rely on this method.
   * @return NodeChangeDetails object. If it is difficult to determine an 
   * accurate information this model will return an object such that {@link 
   * NodeChangeDetails#hasDetails()} returns false. This method will never return 
   * <code>null</code>.
   */
  public NodeChangeDetails getNodeChangeDetails()
  {
    return _details;
  }

  public String getDescription()
  {
    return _description;
  }

  /**
   * Commits any changes made to the model during this transaction.
   * Only valid if the model has been SegmentedDomModelInterface.beginTransaction()'ed.
   */
  public DomModelTransaction commit()
  {
    DomModelTransaction parent = getParent();
    if (parent == null)
      throw new IllegalStateException("No transaction started");
    // The parent merges this transaction's target, flags, details and change records before firing
    // its own event, so this object must still be fully populated at this point.
    parent.commitChild(getChangeIncrement());
    // Clearing the parent marks this transaction finished, so a second commit or a rollback
    // afterwards throws IllegalStateException instead of committing twice.
    _parent = null; // This transaction object is now done.
    return parent;
  }

  public boolean hasModifications()
  {
    return (!_mutationChanges.isEmpty()) || super.hasModifications();
  }

  public String toString()
  {
    return super.toString() + "desc=" + _description + ", parent=" +
      _parent;
  }


    protected DomModelTransaction getParent()
    {
      return _parent;
    }

  /**
   * Gets the amount by which the caller wishes to have the change count
   * incremented. The subclass should return the number of changes which took
   * place in this transaction. The principal reason for having this information
   * is so that the segmenting transaction (both parent and ChildDomModelTransaction)
   * can identify if there were any changes and dispatch a corresponding
   * event to listeners.
   * @return The amount by which you wish to have the change count incremented.  Values
   * other than 1 are useful when dispatching multiple change events to listeners at once.
   */
  protected int getChangeIncrement()
  {
    // This default implementation assumes some sort of change occurred
    // if some change target has been specified.
    return (_changeTarget != null) ? 1 : 0;
  }

  protected boolean modifiesUndoStack()
  {
    return true;
  }

  /**
   * Gets the committed change target.
   * This is only useful for determining post-commit change target.
   * @return Node that is the on-screen change target.
   */
  public Node getCommittedChangeTarget()
  {
    // With an open child, the result widens to the lowest common ancestor of this target and the
    // child's target, so uncommitted nested changes are included.
    ChildDomModelTransaction child = getChild();
    if (child != null)
      return DomUtils.lowestCommonAncestor(
        _changeTarget, child.getCommittedChangeTarget());
    return _changeTarget;
  }

  // Called from Child class object to notify parent of changes.
  protected void updateChangeTarget(ChildDomModelTransaction child, int changeIncrement)
  {
    // Now, get the new target of the child.
    Node changeTarget = child.getChangeTarget();
    // A child with no change target recorded nothing, so nothing is merged from it, not even its
    // description or removed-subtree listeners.
    if (changeTarget != null)
    {
      // The child's whole list is added as one nested element rather than being spliced in;
      // consumers such as rollbackChanges and the undoable edit flatten these nested lists
      // recursively.
      _mutationChanges.add(child.getMutationChanges());
      // Once details are unavailable they stay unavailable; a single child without details poisons
      // the merged result.
      if (_details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
      {
        NodeChangeDetails childDetails = child.getNodeChangeDetails();
        if (childDetails == NodeChangeDetails.NO_DETAILS_AVAILABLE)
        {
          // The child doesn't have detail info, so now we don't either.
          _details = NodeChangeDetails.NO_DETAILS_AVAILABLE;
        }
        else
        {
          _details = _details.addDetails(childDetails);
        }
      }
      // The old target is only merged if it is still attached to the document; a target from a
      // removed subtree would give a meaningless common ancestor, so the child's target replaces
      // it.
      if ((_changeTarget != null) && 
          DomUtils.isInDocumentHierarchy(_changeTarget))
        changeTarget = DomUtils.lowestCommonAncestor(_changeTarget, changeTarget);

      // RemovedSubtreeListeners from the child need to be merged into the parents
      // RemovedSubtreeListener (me)
      _removedSubtreeListeners.addAll(child._removedSubtreeListeners);

      // Only set description if I don't have one, and the child does.
      if ((_description == null))
        _description = child.getDescription();

      _changeTarget = changeTarget;
      // Flags are OR-ed so the parent reports every kind of change that happened in any child.
      _changeFlags |= child.getChangeFlags();
    }
  }

  // Process the mutation event, ensuring that we understand how to create
  // an Undo event for it and updating our change target to include this
  // mutation.
  protected void handleMutationEventHook(
    Node         mergeNode, 
    int changeFlag, 
    ChangeRecord changeRecord,
    MutationEvent mEvent)
  {
    final DomChange change           = changeRecord.getChange();
    final Node      changedNode      = changeRecord.getAssociatedNode();
    // The model is told about the change before the target is widened, with modifiesUndoStack()
    // passed along so subclasses can keep their changes out of undo.
    getModel().handleUncommittedMutationEventHook(change, mEvent,
                                                  modifiesUndoStack());
    // It is important to synchronize the update of _changeTarget
    // and _changeFlags to prevent the other thread from reading
    // inconsistent information while the nodes movements are in progress!
    synchronized (this)
    {
      // The target grows to the lowest common ancestor of every merge node seen, so it always
      // covers all changes in this transaction.
      _changeTarget = DomUtils.lowestCommonAncestor(_changeTarget, mergeNode);
      _changeFlags |= changeFlag;
    }
    _mutationChanges.add(changeRecord);

    // Have we failed to determine that we can't track more specific information
    // regarding this set of DomChanges?  If not, process the new change
    if (_details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
    {
      // The cast holds because _details starts as an NCDImpl and is only ever replaced by
      // NO_DETAILS_AVAILABLE, which is tested above, or by addDetails in updateChangeTarget.
      NCDImpl details = (NCDImpl)_details;
      details.__processChange(changeRecord);
    }

    // OK, now we need to do things like register listeners for removed
    // subtrees, etc.
    change.process(new DomChangeHandler()
    {
      public void handleNodeInsertedChange(NodeInsertedChange insertChange)
      {
        ChildDomModelTransaction scanTxn = ChildDomModelTransaction.this;
        // An insertion may put back a subtree removed in this or any enclosing child transaction,
        // so listeners are checked all the way up the chain of ChildDomModelTransaction parents.
        while (scanTxn != null)
        {
          Iterator itor = scanTxn._removedSubtreeListeners.iterator();
          while (itor.hasNext())
          {
            RemovedSubtreeListener rsl = (RemovedSubtreeListener)itor.next();
            // Unregister the listener if we notice we've had a change which
            // could re-insert the removed subtree into the document hierarchy
            // and there's residual information about some removed subtree.
            if (rsl.isRemovedNodeInHierarchyNow())
            {
              itor.remove();
              rsl.dispose();
            }
          }
          // Check parent transaction as well if it's also a ChildDomModelTransaction
          if (scanTxn._parent instanceof ChildDomModelTransaction)
            scanTxn = (ChildDomModelTransaction)scanTxn._parent;
          else
            scanTxn = null;
        }
      }
      
      public void handleNodeRemovedChange(NodeRemovedChange change)
      {
        // The listener is built on the record's associated node, the removed node, and lives until
        // it is disposed on reinsertion, on rollback, or after being merged into the parent on
        // commit.
        _removedSubtreeListeners.add(
          new RemovedSubtreeListener(changedNode, getModel().getLogger()));
      }
      
      public void handleNodeValueChange(NodeValueChange change)
      {
      }
      
      public void handleAttrAddedChange(AttrAddedChange change)
      {
      }
      
      public void handleAttrRemovedChange(AttrRemovedChange change)
      {
      }
      
      public void handleAttrValueChange(AttrValueChange change)
      {
      }
    });
  }
  /**
   * Rolls back the current transaction.
   */
  public DomModelTransaction rollback()
  {
    DomModelTransaction parent;
    // The whole rollback is synchronized so the parent reference is cleared and the changes undone
    // without another thread seeing a half-finished state.
    synchronized (this)
    {
      // Prevent new changes on this transaction.
      parent = _parent;
      // Clearing the parent first makes a second rollback, or a commit after rollback, fail with
      // IllegalStateException.
      _parent = null;
      if (parent == null)
        throw new IllegalStateException("No transaction started");
      // Now, dispose of any RSLs, since we'll be doing bulk un-remove and
      // we don't want these spewing errors.
      Iterator itor = _removedSubtreeListeners.iterator();
      while (itor.hasNext())
      {
        RemovedSubtreeListener rsl = (RemovedSubtreeListener)itor.next();
        rsl.dispose();
      }
      // The parent forgets this child before the changes are undone, so the parent is no longer
      // tied to this transaction while the rollback runs.
      parent.rollbackChild();
      BaseDomModel model = getModel();

      // Now, remove listeners so we don't get an infinite loop.
      // Better to not batch undo anyway!
      model.__removeDocListeners();
      // Changes are undone newest first, including nested lists from committed children.
      rollbackChanges(_mutationChanges);
      model.__addDocListeners();
      return parent;
    }
  }

  private DomModelTransaction  _parent;
  private String               _description;
  private Node                 _changeTarget;
  private int                  _changeFlags;
  /**
   * Details start out trackable and are downgraded permanently to NO_DETAILS_AVAILABLE once any
   * merged child lacks them.
   */
  private NodeChangeDetails    _details = new NCDImpl();
  private LinkedList           _mutationChanges = new LinkedList();
  private LinkedList           _removedSubtreeListeners = new LinkedList();

}
