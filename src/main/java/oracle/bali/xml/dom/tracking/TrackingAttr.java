/*
 * Wraps a DOM Attr so that each Attr accessor first reports the access through handleRead or
 * handleWrite and then forwards to the wrapped attribute. The owner element it returns goes
 * through createTrackingNode, so callers keep getting tracking nodes.
 */
package oracle.bali.xml.dom.tracking;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

public class TrackingAttr extends TrackingNode implements Attr {
  protected TrackingAttr(TrackingEventHandler handler, Attr attr) {
    super(handler, attr);
  }

  // ---------------------------------------------------------------------
  //  Attr Interface
  // ---------------------------------------------------------------------

  public String getName() {
    handleRead();
    return _attr().getName();
  }

  public boolean getSpecified() {
    handleRead();
    return _attr().getSpecified();
  }

  public String getValue() {
    handleRead();
    return _attr().getValue();
  }

  public void setValue(String value) throws DOMException {
    handleWrite();
    // Reported as a write before the change reaches the real attribute.
    _attr().setValue(value);
  }

  public Element getOwnerElement() {
    handleRead();
    return (Element) createTrackingNode(_attr().getOwnerElement());
  }


  private Attr _attr() {
    return (Attr) getRealNode();
  }
  
  public TypeInfo getSchemaTypeInfo() {
    __nyi();
    return null;
  }

  public boolean isId() {
    __nyi();
    return false;
  }
}
