/*
 * Snapshots a model's cursor, drop location and range selection in the constructor; applyMappings
 * later writes each one back as transformed by the subclass's mapPosition, so the snapshot
 * reflects the selection at the moment the mapper was created.
 */
package oracle.bali.xml.util;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;

/**
 *  Captures the cursor, drop and range positions of a model's selection and later
 *  re-applies them through mapPosition().
 */
public abstract class DomPositionMapper {
  public DomPositionMapper(
    AbstractModel model
  ) {
    this._model = model;

    Selection sel = this._model.getSelection();

    this._cursor = sel.getCursorLocation();
    this._drop = sel.getDropLocation();
    this._range = sel.getRangeSelection();
  }

  public void applyMappings() {
    Selection sel = this._model.getSelection();

    // Null cursor or drop locations are skipped, so mapPosition gets only non-null values from
    // these two calls.
    if (this._cursor != null) {
      sel.setCursorLocation(mapPosition(this._cursor));
    }

    if (this._drop != null) {
      sel.setDropLocation(mapPosition(this._drop));
    }

    if (this._range != null) {
      DomPosition startOld = this._range.getStart();
      DomPosition endOld = this._range.getEnd();

      DomPosition startNew = mapPosition(startOld);
      DomPosition endNew = mapPosition(endOld);

      // Endpoints are compared by identity, so the range is replaced only when mapPosition returns
      // a different object for either end.
      if ((startOld != startNew) || (endOld != endNew)) {
        sel.setRangeSelection(sel.createDomRange(startNew, endNew));
      }
    }
  }

  protected abstract DomPosition mapPosition(
    DomPosition oldPosition
  );

  protected final AbstractModel getModel() {
    return this._model;
  }

  private final AbstractModel _model;
  private final DomPosition _cursor;
  private final DomPosition _drop;
  private final DomRange _range;
}
