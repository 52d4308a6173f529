package oracle.bali.xml.dom.base;

import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangeApplier;

import org.w3c.dom.Document;

/**
 * Handler that "re-does" a single change by reapplying the change
 * to the model's document, delivering related changes before and after.
 */
class RedoHandler extends DomChangeApplier
{
  private final BaseDomModel _model;

  RedoHandler(BaseDomModel model)
  {
    this._model = model;
  }
  
  protected Document getDocument()
  {
    return _model.getDocument();
  }  

  protected void preHook(DomChange dc)
  {
    // Phases 2 and 3 tell related changes apart from the undo phases 0 and 1 used in UndoHandler.
    dc.deliverRelatedChanges(_model, 2);
  }

  protected void postHook(DomChange dc)
  {
    dc.deliverRelatedChanges(_model, 3);
  }
}
