/*
 * Replaces the locator mapped to one node on undo and redo and keeps the locator manager in step.
 * Undo maps the old locator before rollback, and redo maps the new one after replay. Both go
 * through _map, which detaches the current locator, maps a copy and attaches that copy.
 */
package oracle.bali.xml.dom.buffer;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.textsync.TextSyncUtils;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.RelatedChange;
import oracle.bali.xml.dom.ref.NodeRef;

import org.w3c.dom.Node;

class SimpleMapNodeToLocatorChange extends RelatedChange
{
  
  
  
  /**
   * Note the argument order: the new locator comes before the old one.
   */
  public SimpleMapNodeToLocatorChange(NodeRef ref, Locator newLoc, 
                                      Locator oldLoc)
  {
    super();
    _nodeRef = ref;
    _newLoc = newLoc;
    _oldLoc = oldLoc;
  }
  
  
  
  public void preUndo(DomModel model, DomChange domChange)
  {
    _map(model, _oldLoc);
  }  
  
  public void postRedo(DomModel model, DomChange domChange)
  {
    _map(model, _newLoc);
  }  
  
  
  
  /**
   * Detaching before mapping keeps the manager from tracking a locator the node no longer uses. A
   * null target leaves the node with the copy of null and attaches nothing. Copying keeps the
   * stored locator unchanged across repeated undo and redo.
   */
  private void _map(DomModel model, Locator newLocator)
  {
    BufferDomModel bdm = (BufferDomModel) model;
    Node node = TextSyncUtils.getNode(model, _nodeRef);
    LocatorManager manager = bdm.getLocatorManager();
    Locator before = bdm.getLocator(node);
    if (before != null) before.attach(manager, false);
    newLocator = Locator.getCopy(newLocator);
    bdm.mapNodeToLocator(node, newLocator);
    if (newLocator != null)  newLocator.attach(manager, true);
  }
  
  
  
  
  private final NodeRef _nodeRef;
  private final Locator _newLoc;
  private final Locator _oldLoc;
}
