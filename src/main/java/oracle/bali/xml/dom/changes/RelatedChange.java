package oracle.bali.xml.dom.changes;

import oracle.bali.xml.dom.DomModel;

/**
 * Represents an object which receives callbacks before and after undoing and
 * redoing changes to the model.
 * <p>
 * The callbacks are delivered by
 * {@link DomChange#deliverRelatedChanges(java.util.List, DomChange, DomModel, int)}:
 * related changes of a change are notified in reverse list order when undoing
 * and in forward list order when redoing. All callbacks do nothing by default.
 */
public abstract class RelatedChange
{
  /**
   * Called prior to undoing changes to the model.
   * @param model the model in which changes will be undone
   * @param undoingChange the change which will undo
   */
  public void preUndo(DomModel model, DomChange undoingChange) { }
  
  /**
   * Called after undoing changes to the model.
   * @param model the model in which changes are undoing
   * @param undoingChange the change which has undone
   */
  public void postUndo(DomModel model, DomChange undoingChange) {}
  
  /**
   * Called prior to redoing changes to the model.
   * @param model the model in which changes will be redone
   * @param redoingChange the change which will redo
   */
  public void preRedo(DomModel model, DomChange redoingChange) {}
  
  /**
   * Called after redoing changes to the model.
   * @param model the model in which changes are redoing
   * @param redoingChange the change which has redone
   */
  public void postRedo(DomModel model, DomChange redoingChange) {}
}
