package oracle.bali.xml.dom.changes;

import oracle.bali.xml.dom.ref.NodeRef;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Represents an attribute change wherein an attribute was removed from an
 * element.
 */
public class AttrRemovedChange extends AbstractAttrChange
{
  public AttrRemovedChange(Attr attr, Node owner)
  {
    super(attr, owner);
  }

  AttrRemovedChange(Attr attr, NodeRef ownerElementRef)
  {
    super(attr, ownerElementRef);
  }

  public void process(DomChangeHandler handler)
  {
    handler.handleAttrRemovedChange(this);
  }

  public DomChange getOppositeChange()
  {
    // The opposite change reuses the same clone and owner ref, so undoing a removal re-adds the
    // attribute at the same element path.
    return new AttrAddedChange(getRemovedAttributeClone(),
                               getOwnerElementRef());
  }

  /**
   * @return the removed attribute's clone
   */
  public Attr getRemovedAttributeClone()
  {
    return getAffectedAttrClone();
  }
}
