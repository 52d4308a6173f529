package oracle.bali.xml.dom.base;

/**
 * Transaction implementation that does undo/redo operations.  Note that for
 * an undo operation, the change increment goes <i>down</i>, but for a redo
 * operation it goes up.
 * <p>
 * Extends {@link ChildDomModelTransaction} so the normal 
 * transaction APIs can be used on this object.
 */
class UndoDomModelTransaction extends ChildDomModelTransaction
{
  private boolean _isUndo;
  
  UndoDomModelTransaction(BaseDomModel model, DomModelTransaction root,
                          boolean isUndo)
  {
    super(model, root, isUndo ? "Undo" : "Redo");
    _isUndo = isUndo;
  }
  
  protected int getChangeIncrement()
  {
    // Undo steps the count back by one and redo forward by one; a transaction that changed nothing
    // moves it by 0.
    int inc =  _isUndo ? -1 : +1;
    return ( getChangeTarget() != null ) ? inc : 0;
  }

  protected boolean modifiesUndoStack()
  {
    // undo/redo operations must not add new edits to the undo stack
    return false;
  }

  protected void setNestedTransaction(ChildDomModelTransaction child)
  {
    // Undo and redo runs have to stay flat, so any nesting fails immediately.
    throw new IllegalStateException("No nested transactions inside Undo/Redo");
  }
}
