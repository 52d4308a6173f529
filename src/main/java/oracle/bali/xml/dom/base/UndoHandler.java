/*
 * Reverts one recorded DOM change on the model's current document by applying its inverse: added
 * attributes and inserted nodes are removed, removed ones are put back from stored clones, and
 * prior attribute or node values are written back. Each handler calls preHook before its edit and
 * postHook after it, and these pass the change's related changes to the model with 0 and 1
 * respectively. Nodes and attributes are found through the change's references against
 * getDocument, so the inverse lands on whatever document the model holds now. Four handlers are
 * final, while the two removal handlers and both hooks can be overridden by subclasses.
 */
package oracle.bali.xml.dom.base;

import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangeHandler;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler that "undoes" a single change by applying the inverse
 * of the change to the model's document:
 * <ul>
 * <li>insert/remove of nodes and attributes
 * <li>restoring the prior attribute or node value
 * </ul>
 */
class UndoHandler implements DomChangeHandler
{
  private final BaseDomModel _model;

  UndoHandler(BaseDomModel model)
  {
    this._model = model;
  }

 public final void handleAttrAddedChange(AttrAddedChange attrAdded)
  {
    this.preHook(attrAdded);
    // The stored clone of the added attribute tells DomUtils.removeAttr which attribute to take
    // off the owner element.
    Attr removed = attrAdded.getAddedAttributeClone();
    Element e = attrAdded.getOwnerElement(this.getDocument());
    DomUtils.removeAttr(e, removed);
    this.postHook(attrAdded);    
  }

  public final void handleNodeInsertedChange(NodeInsertedChange nodeInserted)
  {
    this.preHook(nodeInserted);
    DomUtils.removeChild(this.getDocument(), nodeInserted.getNodeRef());
    this.postHook(nodeInserted);    
  }

  public final void handleAttrValueChange(AttrValueChange attrVal)
  {
    this.preHook(attrVal);    
    // find the corresponding attribute in this handler's document
    Attr attr = attrVal.getChangedAttr(this.getDocument());
    attr.setValue(attrVal.getPrevValue());
    this.postHook(attrVal);    
  }

  public final void handleNodeValueChange(NodeValueChange nodeValueChanged)
  {
    this.preHook(nodeValueChanged);    
    Node n = nodeValueChanged.getNodeRef().getCorrespondingNode(this.getDocument());
    n.setNodeValue(nodeValueChanged.getPrevValue());
    this.postHook(nodeValueChanged);    
  }
  
  public void handleAttrRemovedChange(AttrRemovedChange attrRemoved)
  {
    this.preHook(attrRemoved);    
    Element e = attrRemoved.getOwnerElement(this.getDocument());
    // The clone keeps the attribute as it was when removed, so re-adding it restores both name and
    // prior value.
    Attr after = attrRemoved.getRemovedAttributeClone();
    DomUtils.addAttr(e, after);  
    this.postHook(attrRemoved);    
  }

  public void handleNodeRemovedChange(NodeRemovedChange nodeRemoved)
  {
    this.preHook(nodeRemoved);
    // The node reference gives the position in the current document where the removed node's clone
    // is reinserted.
    DomUtils.addChild(this.getDocument(),
                      nodeRemoved.getNodeRef(),
                      nodeRemoved.getRemovedNodeClone());
    this.postHook(nodeRemoved);
  }

  protected final BaseDomModel getModel()
  {
    return this._model;
  }   
  
  protected final Document getDocument()
  {
    return _model.getDocument();
  }

  protected void preHook(DomChange dc)
  {
    dc.deliverRelatedChanges(_model, 0);    
  }

  protected void postHook(DomChange dc)
  {
    dc.deliverRelatedChanges(_model, 1);    
  }
}
