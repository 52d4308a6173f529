package oracle.bali.xml.dom.changes;

import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;

/**
 * Represents an attribute value change.
 */
public class AttrValueChange extends AbstractAttrChange
{
  public AttrValueChange(Attr attr, String prevValue, String newValue)
  {
    // Needs an attribute that is still attached, because the owner ref comes from getOwnerElement.
    super(attr, attr.getOwnerElement());
    _prevValue = prevValue;
    _newValue = newValue;
  }

  private AttrValueChange(Attr attr,
                          NodeRef ownerElementRef,
                          String prevValue,
                          String newValue)
  {
    super(attr, ownerElementRef);
    _prevValue = prevValue;
    _newValue = newValue;
  }

  public void process(DomChangeHandler handler)
  {
    handler.handleAttrValueChange(this);
  }

  public DomChange getOppositeChange()
  {
    // notice that the owner ref isn't going to change between changes.
    return new AttrValueChange(getAffectedAttrClone(),
                               getOwnerElementRef(),
                               _newValue,
                               _prevValue);
  }

  /**
   * Returns the changed attr in the given document. Note that the given
   * document parameter must contain the path within the document that ends in
   * the owner element for this change or an exception is thrown.
   * @param doc the document in which to return the attr
   * @return the changed attr in the given document, or null if the owner
   *         element has no such attr
   * @throws IllegalStateException if the owner element isn't found in the
   *                               document along the path of this change
   * @see #getOwnerElement
   */
  public Attr getChangedAttr(Document doc)
  {
    Attr attrCopy = getAffectedAttrClone();
    // The attribute is looked up by namespace and local name from the clone, so this returns null
    // if the owner element has no such attribute.
    return getOwnerElement(doc).getAttributeNodeNS(attrCopy.getNamespaceURI(),
                                                   DomUtils.getLocalName(attrCopy));
  }

  /**
   * Returns the previous value of the attribute.
   * @return the previous value
   */
  public String getPrevValue()
  {
    return _prevValue;
  }

  /**
   * Returns the new value of the attribute.
   * @return the new value
   */
  public String getNewValue()
  {
    return _newValue;
  }

  /**
   * Returns a clone of the changed attribute. Use {@link #getChangedAttr} to
   * obtain the changed attribute node in a particular document.
   * @return a clone of the changed attribute
   */
  public Attr getChangedAttrClone()
  {
    return getAffectedAttrClone();
  }

  private final String _prevValue;
  private final String _newValue;
}
