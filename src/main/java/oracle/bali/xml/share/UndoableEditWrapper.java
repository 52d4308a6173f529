/*
 * Forwards the UndoableEdit methods (undo, redo, their checks, significance, the three
 * presentation names, and merging through addEdit and replaceEdit) to whatever edit the subclass
 * returns from getBaseEdit. That edit is fetched afresh on each call and never cached, so a
 * subclass may change it between calls.
 */
package oracle.bali.xml.share;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 * Utility base class for UndoableEdit wrappers which forward property access to
 * a base implementation.
 */
public abstract class UndoableEditWrapper implements UndoableEdit
{
  /**
   * Only the base edit is told to die; the wrapper keeps no state of its own to release.
   */
  public void die()
  { getBaseEdit().die(); }

  public void redo()
    throws CannotRedoException
  { getBaseEdit().redo(); }

  public void undo()
    throws CannotUndoException
  { getBaseEdit().undo(); }

  public boolean canRedo()
  { return(getBaseEdit().canRedo()); }

  public boolean canUndo()
  { return(getBaseEdit().canUndo()); }

  public boolean isSignificant()
  { return(getBaseEdit().isSignificant()); }

  public String getPresentationName()
  { return(getBaseEdit().getPresentationName()); }

  public String getRedoPresentationName()
  { return(getBaseEdit().getRedoPresentationName()); }

  public String getUndoPresentationName()
  { return(getBaseEdit().getUndoPresentationName()); }

  /**
   * The base edit alone decides whether to absorb the incoming edit, and its answer is returned
   * unchanged.
   */
  public boolean addEdit(UndoableEdit edit)
  { return(getBaseEdit().addEdit(edit)); }
  
  public boolean replaceEdit(UndoableEdit edit)
  { return(getBaseEdit().replaceEdit(edit)); }


  /**
   * Returns the base edit instance.
   */
  protected abstract UndoableEdit getBaseEdit();
}
