package oracle.bali.xml.dom.base;

import java.util.Collections;
import java.util.Map;

import oracle.bali.xml.dom.changes.DomChange;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Represents the root transaction for a model.
 * <p>
 * In addition to the normal play of events & such, the root transaction:
 * <ul>
 *  <li>notes the document mutations that occur inside it and add an
 *    undoable edit accordingly
 *  <li>owns the change count that is used by the undo manager to figure
 *    out what is undo-able and what isn't
 *  <li>it doesn't support commits or rollbacks because you can never
 *    commit or rollback the root transaction
 * </ul>
 * <p>
 * The undo/redo functionality is done with a pair of methods:
 * {@link #startUndoTransaction} and {@link #startRedoTransaction}.
 */
public class RootDomModelTransaction extends DomModelTransaction
{
  /**
   * Counts the changes we've seen.  This can decrease during undo operations,
   * increase during redo operations, and is always set to a new, higher value
   * when another change occurs.
   */
  private int _changeCount;

  // keeps track of the change target/flags from a NESTED transaction
  private transient Node _changeTarget;
  private transient int _changeFlags;

  public RootDomModelTransaction(BaseDomModel model, RootDomModelTransaction prevRoot)
  {
    super(model);
    // The new root starts one past the previous count, so its changes never collide with the old
    // counts.
    _changeCount = prevRoot.getChangeCount() + 1;
    // carry over any listeners of the previous root transaction
    transferListeners(prevRoot);
  }

  public RootDomModelTransaction(BaseDomModel model)
  {
    // This constructor leaves the change count at 0.
    super(model);
  }

  /**
   * Fires an event to the model's listeners that indicates some opaque, 
   * unknown percentage of the document has changed.  This is used during
   * things like undo/redo operations to signal that nothing is certain or 
   * known about what has changed.
   */
  @SuppressWarnings("unchecked")
  public void fireEntireDocumentChangedEvent(Map propChanges)
  {
    // Flags value 31 is passed with an empty change list, so listeners cannot rely on any specific
    // changed nodes.
    fireSubtreeChanged(getModel().getDocument(), 31,
                       Collections.EMPTY_LIST, propChanges, null,
                       false);
  }
  
  /**
   * Starts an undo transaction.  No transaction nesting is allowed so don't
   * do anything weird with these transactions.
   * @return the transaction for use in the undo operation
   */
  public UndoDomModelTransaction startUndoTransaction()
  {
    return _startUndoRedoTransaction(true);
  }
   
  /**
   * Starts an redo transaction.  No transaction nesting is allowed so don't
   * do anything weird with these transactions.
   * @return the transaction for use in the redo operation
   */
  public UndoDomModelTransaction startRedoTransaction()
  {
    return _startUndoRedoTransaction(false);
  }
  
  private UndoDomModelTransaction _startUndoRedoTransaction(boolean isUndo)
  {
    UndoDomModelTransaction undoRedoTxn = 
      new UndoDomModelTransaction(getModel(), this, isUndo);
    // The undo/redo transaction becomes the nested child; that transaction itself refuses further
    // nesting.
    setNestedTransaction(undoRedoTxn);
    return undoRedoTxn;
  }
  
  public DomModelTransaction commit()
  {
    throw new IllegalStateException("Root transactions can't be comitted");
  }
  
  public DomModelTransaction rollback()
  {
    throw new IllegalStateException("Root transactions can't be rolled back");
  }

  public String toString()
  {
    return super.toString() + "[change=" + _changeCount + "]";
  }

  /**
   * @return the transaction's change count
   */
  public int getChangeCount()
  {
    return _changeCount;
  }
  
  protected DomModelTransaction getParent()
  {
    return null;
  }
  
  protected Node getChangeTarget()
  {
    // The target is null unless a nested transaction is committing, because commitChild resets it.
    return _changeTarget;  // might not exist!
  }
  
  protected int getChangeFlags()
  {
    return _changeFlags;  // might not exist!
  }

  protected void updateChangeTarget(ChildDomModelTransaction txn, int changeIn)
  {
    // pull the child's information to propagate up the chain
    _changeTarget = txn.getChangeTarget();
    // The child's target and flags are copied before the count changes so the parent sees the
    // child's result.
    _changeFlags = txn.getChangeFlags();
    
    if (changeIn != 0)
    {
      // change the count
      _changeCount += changeIn;
      // and add the edit if it's a "normal" transaction (i.e. non undo/redo)
      if ((changeIn > 0) && txn.modifiesUndoStack())
      {
        getModel().__addEdit(
            new DomChangesUndoableEditImpl(getModel(),
                                           txn.getDescription(),
                                           txn.getMutationChanges()));
      }
    }
  }

  protected void commitChild(int changeIn)
  {
    try
    {
      // The transient fields are reset even if the commit throws, so stale values never reach the
      // next child.
      super.commitChild(changeIn);
    }
    finally
    {
      // clear out fields that should be transient
      _changeTarget = null;
      _changeFlags = 0;
    }
  }

  protected void handleMutationEventHook(Node mergeWithParent, int mergeFlags,
                                         ChangeRecord cr, MutationEvent evt)
  {
    DomChange domChange = cr.getChange();
    // A mutation made directly in the root becomes its own undoable edit and advances the count by
    // one.
    getModel().__addEdit(new DomChangesUndoableEditImpl(getModel(), domChange));
    _changeCount++;
  }
}
