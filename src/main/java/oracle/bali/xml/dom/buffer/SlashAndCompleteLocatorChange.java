/*
 * Records an element's slash locator and start tag completeness before and after an edit, so undo
 * and redo can put either pair back. postUndo and postRedo each run the base class hook first and
 * then pass their pair to _setState, which finds the element's ElementLocator and swaps slash
 * locators through the model's LocatorManager.
 */
package oracle.bali.xml.dom.buffer;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.RelatedChange;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NodeRefFactory;

import org.w3c.dom.Element;

/**
 * A related change that sets and restores the slash locator and the
 * start tag completeness of an element on undo/redo.
 */
class SlashAndCompleteLocatorChange
  extends RelatedChange
{
  public SlashAndCompleteLocatorChange(Element     e,
                                       SimpleLocator oldSlashLocator,
                                       SimpleLocator newSlashLocator,
                                       boolean       oldComplete,
                                       boolean       newComplete)
  {
    // The element is kept as a NodeRef and resolved against the model's document each time state
    // is set, rather than held directly.
    _ref =  NodeRefFactory.getNodeRef(e);
    _oldSlashLocator = oldSlashLocator;
    _newSlashLocator = newSlashLocator;
    _oldComplete = oldComplete;
    _newComplete = newComplete;
  }

  // ----------   extends RelatedChange   ----------
  public void postUndo(
    DomModel model,
    DomChange     change)
  {
    super.postUndo(model, change);
    _setState(model, _oldSlashLocator, _oldComplete);
  }

  public void postRedo(
    DomModel model,
    DomChange     change)
  {
    super.postRedo(model, change);
    _setState(model, _newSlashLocator, _newComplete);
  }

  private void _setState(
    DomModel model,
    SimpleLocator              slashLoc,
    boolean                    complete)
  {
    // The model must be a BufferDomModel; any other model fails this cast.
    BufferDomModel bufferdomModel = (BufferDomModel)model;
    Element e = (Element)_ref.getCorrespondingNode(bufferdomModel.getDocument());
    ElementLocator eloc = (ElementLocator)bufferdomModel.getLocator(e);
    LocatorManager manager = bufferdomModel.getLocatorManager();

    // The current slash locator is detached before it is replaced, and the new one is attached
    // only when non-null, so a null argument leaves the element with none.
    if (eloc.getSlashLocator()!=null)
      manager.detach(eloc.getSlashLocator());

    eloc.setStartTagComplete(complete);
    eloc.setSlashLocator(slashLoc);

    if (slashLoc!=null)
      manager.attach(slashLoc);
  }

  private final NodeRef         _ref;
  private final SimpleLocator _oldSlashLocator, _newSlashLocator;
  private final boolean         _oldComplete, _newComplete;
}
