package oracle.bali.xml.dom.buffer;

import java.util.logging.Logger;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.textsync.TextSyncUtils;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.RelatedChange;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NodeRefFactory;

import org.w3c.dom.Node;

/**
 * Provides the ability to add or remove end tag locators as part of
 * undo and redo.
 */
class AddOrRemoveEndTagLocatorChange extends RelatedChange
{
  // ---------------------------------------------------------------------
  // CONSTRUCTION
  // ---------------------------------------------------------------------

  /**
   * Creates a new AddOrRemoveEndTagLocatorChange.
   *
   * @param node the node we're going to operate on
   * @param newEndLocator the locator which is to be added or removed
   * @param isAdd true if and only if we're adding (otherwise, removing)
   */
  public AddOrRemoveEndTagLocatorChange(Node node, SimpleLocator newEndLocator,
                                        boolean isAdd)
  {
    this(NodeRefFactory.getNodeRef(node), newEndLocator, isAdd);
  }


  /**
   * Creates a new AddOrRemoveEndTagLocatorChange.
   *
   * @param nodeRef the node we're going to operate on
   * @param newEndLocator the locator which is to be added or removed
   * @param isAdd true if and only if we're adding (otherwise, removing)
   */
  public AddOrRemoveEndTagLocatorChange(NodeRef nodeRef, SimpleLocator newEndLocator,
                                        boolean isAdd)
  {
    _nodeRef = nodeRef;
    _newEndLocator = newEndLocator;
    _isAdd = isAdd;
  }

  /**
   * Reverts the change: removes the end tag if it was added, otherwise
   * adds it back.
   */
  public void preUndo(DomModel m, DomChange change)
  {
    BufferDomModel model = (BufferDomModel) m;

    TextSyncUtils.debugRootLocator(model, _LOGGER);

    // Undo does the inverse of the recorded operation, and postRedo repeats it. The node is
    // resolved through its NodeRef each time, because the node object may differ after edits.
    if (_isAdd)
    {
      _removeEndTag(model);
    }
    else
    {
      _addEndTag(model);
    }

    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }


  /**
   * Reapplies the change: adds the end tag if it was added, otherwise
   * removes it again.
   */
  public void postRedo(DomModel m, DomChange change)
  {
    BufferDomModel model = (BufferDomModel) m;

    TextSyncUtils.debugRootLocator(model, _LOGGER);

    if (_isAdd)
    {
      _addEndTag(model);
    }
    else
    {
      _removeEndTag(model);
    }

    TextSyncUtils.debugRootLocator(model, _LOGGER);
  }

  
  // ---------------------------------------------------------------------
  // PRIVATE METHODS
  // ---------------------------------------------------------------------

  private void _removeEndTag(BufferDomModel model)
  {
    Node node = TextSyncUtils.getNode(model, _nodeRef);

    // The node is expected to be an element with an ElementLocator; the casts fail otherwise.
    ElementLocator curLocator = (ElementLocator) model.getLocator(node);

    model.getLocatorManager().removeEndTagAtLocator(curLocator);
  }

  private void _addEndTag(BufferDomModel model)
  {
    Node node = TextSyncUtils.getNode(model, _nodeRef);

    ElementLocator curLocator = (ElementLocator) model.getLocator(node);

    // clone to ensure _newEndLocator can be used to generate real locator, which is
    // also a clone, every time redo is called
    SimpleLocator newEndLocator = (SimpleLocator) Locator.getCopy(_newEndLocator);
    
    model.getLocatorManager().addEndTagAtLocator(curLocator, newEndLocator);
  }


  // ---------------------------------------------------------------------
  // RETAINED STATE
  // ---------------------------------------------------------------------

  private final NodeRef _nodeRef;

  private final SimpleLocator _newEndLocator;
  private final boolean _isAdd;

  private static final Logger _LOGGER =
    Logger.getLogger(AddOrRemoveEndTagLocatorChange.class.getName());
}
