package oracle.bali.xml.dom.changes;

import oracle.bali.xml.dom.ref.NodeRef;

import org.w3c.dom.Attr;

/**
 * Represents an attribute change wherein an attribute was added to an element.
 */
public class AttrAddedChange extends AbstractAttrChange
{
  /**
   * Needs an attribute that is still attached, because the owner ref comes from getOwnerElement; a
   * detached attribute has no owner to build a ref from.
   */
  public AttrAddedChange(Attr attr)
  {
    // the owner element ref isn't knowable from the add change, so use the
    // owner element in this case.
    super(attr, attr.getOwnerElement());
  }

  AttrAddedChange(Attr attr, NodeRef ownerElementRef)
  {
    super(attr, ownerElementRef);
  }

  public void process(DomChangeHandler handler)
  {
    handler.handleAttrAddedChange(this);
  }

  public DomChange getOppositeChange()
  {
    // The opposite change reuses the same clone and owner ref, so undoing an add removes the
    // attribute from the same element path.
    return new AttrRemovedChange(getAddedAttributeClone(),
                                 getOwnerElementRef());
  }

  /**
   * @return a clone of the attr parameter of the constructor
   */
  public Attr getAddedAttributeClone()
  {
    return getAffectedAttrClone();
  }
}
