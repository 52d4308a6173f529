/*
 * Groups several UndoableEdit instances so they undo and redo as one unit. The static factory
 * returns null or the lone edit when no grouping is needed, and otherwise wraps a copy of the
 * list. Undo walks the edits last to first through ReverseListIterator, while redo walks them
 * first to last, and both first require every member to allow the step. Presentation names come
 * from the first edit, significance from any edit, and the group never absorbs or replaces other
 * edits.
 */
package oracle.bali.xml.share;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class MultiUndoableEdit
  implements UndoableEdit
{
  public static UndoableEdit createEdit(
      List edits)
  {
    if (edits == null || edits.isEmpty()) {
      return null;
    }
    
    if (edits.size() == 1) {
      return (UndoableEdit) edits.get(0);
    }
    
    // The list is copied so later changes to the caller's list do not alter the group; the private
    // constructor relies on it holding at least two edits.
    return new MultiUndoableEdit(new ArrayList(edits));
  }


  public void undo()
    throws CannotUndoException
  {
    if (!canUndo()) {
      throw new CannotUndoException();
    }
    _do(true);
  }
  
  public boolean canUndo()
  {
    return _can(true);
  }

  public void redo()
    throws CannotRedoException
  {
    if (!canRedo()) {
      throw new CannotRedoException();
    }
    _do(false);
  }
  
  public boolean canRedo()
  {
    return _can(false);
  }
  
  public void die()
  {
    Iterator itor = _edits.iterator();
    while (itor.hasNext()) {
      UndoableEdit edit = (UndoableEdit) itor.next();
      edit.die();
    }
  }
  
  public boolean addEdit(
      UndoableEdit anEdit)
  {
    // Always false, so a following edit is never merged into this group and stays a separate edit.
    return false;
  }
  
  public boolean replaceEdit(
      UndoableEdit anEdit)
  {
    return false;
  }

  public boolean isSignificant()
  {
    Iterator itor = _edits.iterator();
    while (itor.hasNext()) {
      UndoableEdit edit = (UndoableEdit) itor.next();
      if (edit.isSignificant()) {
        return true;
      }
    }
    
    return false;
  }
  
  public String getPresentationName()
  {
    // Only the first edit's names are shown, even when later edits in the group describe different
    // changes.
    return _first.getPresentationName();
  }

  public String getUndoPresentationName()
  {
    return _first.getUndoPresentationName();
  }
  
  public String getRedoPresentationName()
  {
    return _first.getRedoPresentationName();
  }

  public String toString()
  {
    return super.toString() + " edits: " + _edits;
  }


  private boolean _can(
      boolean isUndo)
  {
    Iterator itor = _edits.iterator();
    while (itor.hasNext()) {
      UndoableEdit edit = (UndoableEdit) itor.next();
      if (!(isUndo ? edit.canUndo() : edit.canRedo())) {
        return false;
      }
    }
    
    return true;
  }

  private void _do(
      boolean isUndo)
  {
    // The forward flag is !isUndo, so edits [a, b, c] undo as c, b, a and redo as a, b, c, each
    // step reversing the order of the other.
    Iterator itor = ReverseListIterator.getIterator(_edits, !isUndo);
    while (itor.hasNext()) {
      UndoableEdit edit = (UndoableEdit) itor.next();
      if (isUndo) {
        edit.undo();
      }
      else {
        edit.redo();
      }
    }
  }


  private MultiUndoableEdit(
      List edits)
  {
    _edits = edits;
    _first = (UndoableEdit) edits.get(0);
  }


  private final UndoableEdit _first;
  private final List _edits;
}
