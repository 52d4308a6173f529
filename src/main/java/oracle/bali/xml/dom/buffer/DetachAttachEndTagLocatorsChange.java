/*
 * Takes the end-tag locators of a fixed set of elements out of the locator manager while an undo
 * or redo is replayed, and puts them back afterwards. Both directions follow the same pattern: the
 * pre hook detaches and the post hook reattaches.
 */
package oracle.bali.xml.dom.buffer;

import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.textsync.TextSyncUtils;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.RelatedChange;
import oracle.bali.xml.dom.ref.NodeRef;

import org.w3c.dom.Node;

public class DetachAttachEndTagLocatorsChange
  extends RelatedChange
{
  
  
  
  public DetachAttachEndTagLocatorsChange(List elementNodeRefs)
  {
    // A change with no elements would do nothing, so it is rejected up front.
    if (elementNodeRefs == null || elementNodeRefs.isEmpty())
      throw new IllegalArgumentException("no nodes");
    _elementNodeRefs = elementNodeRefs;
  }
  
  /**
   * Every reference must resolve to an element whose locator is an ElementLocator with an end-tag
   * locator. Otherwise the cast or the attach call fails.
   */
  public void apply(DomModel model, boolean isAttach)
  {
    BufferDomModel bufferDom = (BufferDomModel) model;
    LocatorManager manager = bufferDom.getLocatorManager();
    Iterator itor = _elementNodeRefs.iterator();
    while (itor.hasNext())
      {
        NodeRef ref = (NodeRef) itor.next();
        Node node = TextSyncUtils.getNode(bufferDom, ref);
        ElementLocator locator;
        locator = (ElementLocator) bufferDom.getLocator(node);
        // The flag decides the direction: false removes the end-tag locator from the manager and
        // true adds it back.
        locator.getEndTagLocator().attach(manager, isAttach);
      }
  }
  
  public void preUndo(DomModel model, DomChange domChange)
  {
    apply(model, false);
  }
  
  public void postUndo(DomModel model, DomChange domChange)
  {
    apply(model, true);
  }
  
  public void preRedo(DomModel model, DomChange domChange)
  {
    apply(model, false);
  }
  
  public void postRedo(DomModel model, DomChange domChange)
  {
    apply(model, true);
  }
  
  
  
  private final List _elementNodeRefs;
}
