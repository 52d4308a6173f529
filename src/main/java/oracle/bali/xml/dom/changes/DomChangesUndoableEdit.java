package oracle.bali.xml.dom.changes;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Abstract base class for undoable edits which represent changes on a DOM.
 * Classes should make the following decisions:
 *
 * <ul>
 *   <li>How this edit can collapse with a similar edit when the same change was
 *       done again and again
 *   <li>How undoable edits of this type get delivered to an interested listener
 *       for this class.
 * </ul>
 */
public abstract class DomChangesUndoableEdit extends AbstractUndoableEdit
{
  /**
   * @param changes the specific changes which will occur in this undoable edit
   */
  protected DomChangesUndoableEdit(DomChange[] changes)
  {
    initFields();
    // The array is stored as given; addEdit later swaps in a new merged array rather than changing
    // this one.
    _changeInfos = changes;
  }

  /**
   * Processes this edit from first to last edit.
   * See {@link DomChange#process}.
   * @param handler the handler to which these changes will be delivered
   */
  public void processChanges(DomChangeHandler handler)
  {
    // process forwards
    for (int i = 0; i < getChangeCount(); i++)
    {
      _process(getChange(i), handler);
    }
  }


  /**
   * Processes this edit in the reverse order (i.e., from last to first edit).
   * See {@link DomChange#process}.
   * @param handler the handler to which these changes will be delivered
   */
  public void processChangesInReverse(DomChangeHandler handler)
  {
    // process backwards
    for (int i = getChangeCount() - 1; i >= 0; i--)
    {
      _process(getChange(i), handler);
    }
  }

  /**
   * Undoes this edit, then undoes any sub edits in the order they were added.
   */
  public void undo() throws CannotUndoException
  {
    // The superclass updates the undo state first and throws CannotUndoException if undo is not
    // allowed, so sub edits are never undone then.
    super.undo();

    if (_subEdits != null)
    {
      for (int i = 0; i < _subEdits.size(); i++)
      {
        UndoableEdit currUndoableEdit = (UndoableEdit) _subEdits.get(i);
        currUndoableEdit.undo();
      }
    }
  }

  /**
   * Redoes this edit, then redoes any sub edits in the order they were added.
   */
  public void redo() throws CannotRedoException
  {
    super.redo();

    if (_subEdits != null)
    {
      for (int i = 0; i < _subEdits.size(); i++)
      {
        UndoableEdit currUndoableEdit = (UndoableEdit) _subEdits.get(i);
        currUndoableEdit.redo();
      }
    }
  }

  /**
   * Overridden to provided baseline collapsing for applicable edits with
   * {@link DomChange#canMergeWith}.
   * @param anEdit the edit to collapse with this edit
   * @return whether the given change can/will be merged into this edit.
   */
  public final boolean addEdit(UndoableEdit anEdit)
  {
    // Only edits of exactly the same class can merge; a subclass and its superclass will not.
    if (getClass() != anEdit.getClass())
      return false;

    DomChangesUndoableEdit other = (DomChangesUndoableEdit) anEdit;

    // the presentation names must match
    String ourName = getPresentationName();
    String otherName = other.getPresentationName();

    boolean namesOK;
    if (ourName == null)
      namesOK = (otherName == null);
    else
      namesOK = ourName.equals(otherName);

    if (!namesOK || !canAddEdit(other))
      return false;

    int ourCount = getChangeCount();
    int otherCount = other.getChangeCount();

    // An edit with no changes has no boundary change to test, so it never merges.
    if (ourCount < 1 ||
        otherCount < 1)
    {
      return false;
    }

    // Only the boundary pair is tested: our last change against the other edit's first change.
    DomChange ourDomChange = getChange(ourCount - 1);
    DomChange otherDomChange = other.getChange(0);

    if (!ourDomChange.canMergeWith(otherDomChange))
      return false;

    // If both edits have subedits, collapse if the subedits can collapse
    int numSubEdits = _length(_subEdits);
    // Both edits must have the same number of sub edits, at most one; for example, one against
    // none or two against two refuses the merge.
    if (numSubEdits > 1 ||
        _length(other._subEdits) != numSubEdits)
    {
      return false;
    }

    if (numSubEdits == 1)
    {
      UndoableEdit ourSubEdit = (UndoableEdit) _subEdits.get(0);
      UndoableEdit otherSubEdit = (UndoableEdit) other._subEdits.get(0);
      // Our single sub edit takes in the other's sub edit here; if it refuses, the whole merge is
      // refused.
      if (!ourSubEdit.addEdit(otherSubEdit))
        return false;
    }

    // if we made it this far, the edits can be merged
    int newTotal = ourCount + otherCount;
    DomChange[] newInfos = new DomChange[newTotal];

    // arrayCopy over both arrays
    System.arraycopy(_changeInfos,
                     0,
                     newInfos,
                     0,
                     ourCount);

    System.arraycopy(other._changeInfos,
                     0,
                     newInfos,
                     ourCount,
                     otherCount);

    _changeInfos = newInfos;

    // The changes are already merged at this point, so a subclass sees the combined array when
    // this hook runs.
    addEditImpl(other);

    return true;
  }

  /**
   * Adds a sub edit to this undoable edit. Sub edits are undone, redone and
   * killed together with this edit. When edits are merged in
   * {@link #addEdit}, both edits must have the same number of sub edits (at
   * most one), and a single sub edit must itself accept the other's sub edit.
   * @param anEdit the subedit to add to the existing undoable edit.
   */
  public void addSubEdit(UndoableEdit anEdit)
  {
    if (_subEdits == null)
      _subEdits = new ArrayList(1);

    _subEdits.add(anEdit);
  }

  /**
   * Also kills all sub edits and drops the changes of this edit.
   */
  public void die()
  {
    // The superclass marks this edit dead first; after that the sub edits are killed in the order
    // they were added.
    super.die();

    if (_subEdits != null)
    {
      // be careful to delete from beginning to end
      for (int i = 0; i < _subEdits.size(); i++)
      {
        ((UndoableEdit) _subEdits.get(i)).die();
      }

      _subEdits = null;
    }

    // After die, getChangeCount and the process methods throw NullPointerException, because the
    // array is gone.
    _changeInfos = null;
  }

  /**
   * Returns a complete human-readable description of all of the changes represented
   * by this undoable edit, followed by its sub edits.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();

    buf.append(super.toString());

    buf.append("\nname=");
    buf.append(getPresentationName());

    for (int i = 0; i < getChangeCount(); i++)
    {
      buf.append("\nchange #");
      buf.append(i);
      buf.append(":");
      buf.append(getChange(i));
    }

    buf.append("\nsubedits: ");
    buf.append(_subEdits);

    return buf.toString();
  }

  protected final int getChangeCount()
  {
    // Throws NullPointerException once die has cleared the array.
    return _changeInfos.length;
  }

  protected final DomChange getChange(int i)
  {
    return _changeInfos[i];
  }

  /**
   * Called just prior to collapsing changes from our edit with changes from the
   * other edit. The other edit must not be null here.
   * <p>
   * Subclasses can use this hook to verify that certain invariants are
   * preserved if this change should collapse.
   * @param other the edit to which this edit might collapse
   * @return whether this edit can be merged with other
   */
  protected boolean canAddEdit(DomChangesUndoableEdit other)
  {
    return true;
  }

  /**
   * Used to merge common fields of the other edit into this edit.
   * @param other the edit which has collapsed into this edit
   */
  protected void addEditImpl(DomChangesUndoableEdit other)
  {
  }

  private int _length(Collection collection)
  {
    // A null list counts as zero sub edits, so an edit without sub edits matches another without
    // any.
    return (collection == null ? 0 : collection.size());
  }

  private void _process(DomChange change, DomChangeHandler handler)
  {
    change.process(handler);
  }

  // fields initialized in constructor
  private ArrayList _subEdits;
  private DomChange[] _changeInfos;

  private void initFields()
  {
    _subEdits = null;
  }
}
