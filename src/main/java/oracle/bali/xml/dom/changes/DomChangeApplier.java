package oracle.bali.xml.dom.changes;

import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Handler that applies each change it is given to the document returned by
 * {@link #getDocument}.
 *
 * @see DomChangeUtils#applyChanges(java.util.List, Document)
 * @see DomChangeUtils#canApplyChanges(java.util.List)
 */
public abstract class DomChangeApplier implements DomChangeHandler
{
  /**
   * Returns the document to which changes are applied.
   */
  protected abstract Document getDocument();

  public void handleAttrAddedChange(AttrAddedChange change)
  {
    preHook(change);
    // The owner element is found in this applier's document through the owner ref; if it is
    // missing, getOwnerElement throws IllegalStateException before anything is changed.
    DomUtils.addAttr(change.getOwnerElement(getDocument()),
                     change.getAddedAttributeClone());
    postHook(change);
  }

  public void handleAttrRemovedChange(AttrRemovedChange change)
  {
    preHook(change);
    DomUtils.removeAttr(change.getOwnerElement(getDocument()),
                        change.getRemovedAttributeClone());
    postHook(change);
  }

  public void handleAttrValueChange(AttrValueChange change)
  {
    preHook(change);
    // getChangedAttr returns null if the owner element has no such attribute, and the following
    // setValue would then fail.
    Attr attr = change.getChangedAttr(getDocument());
    attr.setValue(change.getNewValue());
    postHook(change);
  }

  public void handleNodeInsertedChange(NodeInsertedChange change)
  {
    preHook(change);
    // The node is inserted at the position its ref describes, using the clone held by the change.
    DomUtils.addChild(getDocument(),
                      change.getNodeRef(),
                      change.getInsertedNodeClone());
    postHook(change);
  }

  public void handleNodeRemovedChange(NodeRemovedChange change)
  {
    preHook(change);
    // Removal needs only the ref; the node found at that position in this document is removed.
    DomUtils.removeChild(getDocument(),
                         change.getNodeRef());
    postHook(change);
  }

  /**
   * Called before a change is applied. Does nothing by default.
   *
   * @param change the change that will be applied
   */
  protected void preHook(DomChange change)
  {
  }

  /**
   * Called after a change has been applied. Does nothing by default.
   *
   * @param change the change that has been applied
   */
  protected void postHook(DomChange change)
  {
  }

  public void handleNodeValueChange(NodeValueChange change)
  {
    preHook(change);
    // The node is found by ref in this applier's document, not in the document where the change
    // was recorded.
    Node node = change.getNodeRef().getCorrespondingNode(getDocument());
    // this works on text nodes and attributes, but not Elements.
    node.setNodeValue(change.getNewValue());
    postHook(change);
  }
}
