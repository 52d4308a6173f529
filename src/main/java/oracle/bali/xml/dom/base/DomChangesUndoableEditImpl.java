package oracle.bali.xml.dom.base;

import java.lang.ref.Reference;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.DomModelHolder;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangesUndoableEdit;
import oracle.javatools.logging.LogUtils;

/**
 * DomChangesUndoableEdit implementation for a BaseDomModel.
 * It holds DomChanges internally and is able to undo/redo the state of
 * the owning model.
 */
class DomChangesUndoableEditImpl extends DomChangesUndoableEdit
  implements DomModelHolder
{
  /**
   * Creates a DomChangesUndoableEditImpl from a list of ChangeRecord objects.
   * The list can itself contain other List objects.
   */
  public DomChangesUndoableEditImpl(
    BaseDomModel model,
    String         description,
    List           changeInfos)
  {
    // Nested lists from committed children are flattened in order, so the edit holds one flat
    // array of changes.
    this(_flattenToArray(changeInfos), model, description);
  }

  /**
   * Creates a DomChangesUndoableEdit for a single DomChange which occurred
   * outside of a nested transaction.
   * @param outOfTransactionChange The out of transaction change.
   */
  public DomChangesUndoableEditImpl(BaseDomModel model, DomChange outOfTransactionChange)
  {
    this(new DomChange[] {outOfTransactionChange}, model, _createDescription(model, outOfTransactionChange));
  }

  private DomChangesUndoableEditImpl(DomChange[] changeInfos, BaseDomModel model, String description)
  {
    super(changeInfos);
    _description = description;
    // Merging with a later edit is only allowed if the model currently allows it and every
    // adjacent pair of changes in this edit can merge; an edit with no changes never merges.
    _allowAddEdit = model.__getCurrentUndoableEditMergable() && _allChangesCanMergeTogether();
    // The model is held through a reference obtained from the model itself, so every later use
    // must check for null.
    _modelRef = model.getDomModelReference();
  }

  public DomModel getDomModel()
  {
    return _getModel();
  }
  
  /**
   * Undo this change.
   */
  public void undo() throws CannotUndoException
  {
    // Note that we grab the model now because super.undo() could invalidate
    // the reference.
    BaseDomModel model = _getModel();
    if (model != null)
      model.handleUndoOccuredPreHook(this);
    super.undo();
    if (model != null)
    {
      // Reversal runs inside an undo transaction so the reversing mutations are batched and
      // committed as one unit.
      model.startUndoTransaction();
      try
      {
        // Changes are replayed in reverse order so that later changes are undone before the
        // earlier ones they depend on.
        processChangesInReverse(model.__getUndoHandler());
        model.handleUndoOccuredPostHook(this);
        model.commitTransaction();
      }
      catch (Throwable t)
      {
        // A failure rolls back the partly applied undo; Errors and RuntimeExceptions are rethrown
        // after logging, while checked throwables are only logged.
        _catchInUndoRedo(t, "undo", model);
      }
    }
    // At this point, we don't allow merging in any events.
    _allowAddEdit = false;
  }

  /**
   * Redo this change.
   */
  public void redo() throws CannotRedoException
  {
    // Note that we grab the model now because super.redo() could invalidate
    // the reference.
    BaseDomModel model = _getModel();
    if (model != null)
      model.handleRedoOccuredPreHook(this);
    super.redo();
    if (model != null)
    {
      model.startRedoTransaction();
      try
      {
        // Redo replays the changes in their original order.
        processChanges(model.__getRedoHandler());
        model.handleRedoOccuredPostHook(this);
        model.commitTransaction();
      }
      catch (Throwable t)
      {
        _catchInUndoRedo(t, "redo", model);
      }
    }
  }
  
  /**
    * Overridden place holder function to indicate whether the object can
    * be an add Edit.
    * @return a boolean indicating whether the object is eligible for combining
    * edit operations
    */
  protected boolean canAddEdit(DomChangesUndoableEdit other)
  {
    // The cast assumes every edit offered for merging is a DomChangesUndoableEditImpl; any other
    // subclass causes a ClassCastException.
    DomChangesUndoableEditImpl o = (DomChangesUndoableEditImpl)other;
    if (_allowAddEdit && o._allowAddEdit)
    {
      BaseDomModel model = _getModel();
      BaseDomModel oModel = o._getModel();
      // Edits only merge when both still refer to the same live model.
      if ((model != null) && (model == oModel))
        return super.canAddEdit(other);
    }
    return false;
  }

  public String getPresentationName()
  {
    return _description;
  }
  
  private BaseDomModel _getModel()
  {
    return (BaseDomModel)_modelRef.get();
  }

  private static DomChange[] _flattenToArray(List l)
  {
    // The array is sized by a first pass, so the second pass fills it exactly; for example, [r1,
    // [r2, r3]] gives a size of 3.
    int size = _countItems(l);
    DomChange[] changes = new DomChange[size];
    int nextIdx = 0;
    _addItems(l, changes, nextIdx);
    return changes;
  }

  private static int _addItems(List l, DomChange[] changes, int nextIdx)
  {
    Iterator itor = l.iterator();
    while (itor.hasNext())
    {
      Object next = itor.next();
      if (next instanceof List)
      {
        nextIdx = _addItems((List)next, changes, nextIdx);
      }
      else
      {
        // Any non-list item is cast to ChangeRecord; any other object type throws
        // ClassCastException.
        changes[nextIdx] = ((ChangeRecord)next).getChange();
        nextIdx++;
      }
    }
    return nextIdx;
  }

  private static int _countItems(List l)
  {
    int size = 0;
    Iterator itor = l.iterator();
    while (itor.hasNext())
    {
      Object next = itor.next();
      if (next instanceof List)
        size += _countItems((List)next);
      else
        size++;
    }
    return size;
  }

  private void _catchInUndoRedo(Throwable t, String which, BaseDomModel model)
  {
    LogUtils.log(model.getLogger(), Level.SEVERE,
      "Exception in {0} of transaction {1} on {2}",
      new Object[] {which, getPresentationName(), model}, t);
    // Be sure to rollback changes in case it is handled by app.
    model.rollbackTransaction();
    if (t instanceof Error)
      throw ((Error)t);
    if (t instanceof RuntimeException)
      throw ((RuntimeException)t);
  }

  private boolean _allChangesCanMergeTogether()
  {
    int count = getChangeCount();
    if (count == 0) return false; // NEVER merge if no changes exist.
    if (count > 1)
    {
      DomChange prior = getChange(0);
      // Only adjacent pairs are checked; for changes a, b, c, merging is allowed only if a can
      // merge with b and b can merge with c.
      for (int i = 1; i < count; i++)
      {
        DomChange now = getChange(i);
        if (!prior.canMergeWith(now)) 
          return false;
        prior = now;
      }
      return true;
    }
    return true;
  }

  /**
   * The description is the same translated string for every out-of-transaction change; the change
   * itself is not used.
   */
  private static String _createDescription(BaseDomModel model, DomChange change)
  {
    return model.getContext().getTranslatedString("DOM_MODEL.OUT_OF_TRANSACTION_CHANGE");
  }

  private boolean      _allowAddEdit;
  private final Reference _modelRef;
  private final String _description;
}
