/*
 * Pairs two edits into one that undoes, redoes and dies as a unit. Both parts must be able to
 * undo, or redo, before either part is touched. Redo runs the first edit before the second, and
 * the pair counts as significant if either part is. Presentation names come from the first edit
 * only, and the pair never absorbs or replaces other edits.
 */
package oracle.bali.xml.share;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
  * <p>An UndoableEdit that aggregates two edits.
  */
public class DualUndoableEdit
  implements UndoableEdit
{  
  public DualUndoableEdit(UndoableEdit undo1, UndoableEdit undo2)
  {
    if (undo1 == null || undo2 == null)
    {
      throw new IllegalArgumentException("null undoable edit");
    }
    
    _undo1 = undo1;
    _undo2 = undo2;
  }

  public void undo()
    throws CannotUndoException
  {
    if (!canUndo())
      throw new CannotUndoException();
      
    // Undo runs edit 2 then edit 1, the reverse of redo, with no rollback if the second throws.
    _undo2.undo();
    _undo1.undo();
  }
  
  public boolean canUndo()
  {
    // Example: if the second edit has already been undone, canUndo is false and undo throws
    // CannotUndoException without calling either edit.
    return (_undo1.canUndo() && _undo2.canUndo());
  }
  
  public void redo()
    throws CannotRedoException
  {
    if (!canRedo())
      throw new CannotRedoException();
      
    _undo1.redo();
    _undo2.redo();
  }
  
  public boolean canRedo()
  {
    return (_undo1.canRedo() && _undo2.canRedo());
  }
  
  public void die()
  {
    _undo1.die();
    _undo2.die();
  }
  
  public boolean addEdit(UndoableEdit anEdit)
  {    
    return false;
  }
  
  public boolean replaceEdit(UndoableEdit anEdit)
  {
    return false;
  }
  
  public boolean isSignificant()
  {
    return (_undo1.isSignificant() || _undo2.isSignificant());
  }
  
  public String getPresentationName()
  {
    return _undo1.getPresentationName();
  }
  
  public String getUndoPresentationName()
  {
    return _undo1.getUndoPresentationName();
  }
  
  public String getRedoPresentationName()
  {
    return _undo1.getRedoPresentationName();
  }
  
  public String toString()
  {
    return super.toString() + 
           " undo1: " + _undo1 +
           " undo2: " + _undo2;
  }
  
  private UndoableEdit _undo1;
  private UndoableEdit _undo2;
}
