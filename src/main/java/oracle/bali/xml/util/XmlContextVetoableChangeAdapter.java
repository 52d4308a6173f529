package oracle.bali.xml.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * A VetoableChangeListener implementation is can turned in to a
 * listener that gets called back with XmlContext references.
 * <p>
 */
public abstract class XmlContextVetoableChangeAdapter
  implements VetoableChangeListener
{
  public XmlContextVetoableChangeAdapter()
  {
  }

  /**
   * This unpacks the event and forwards it to the abstract overload. A source that is not a Node
   * arrives as null.
   */
  final public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException
  {
    // The XmlContext is available only from ContextualPropertyChangeEvent, so any other event type
    // is rejected.
    if (!(evt instanceof ContextualPropertyChangeEvent))
    {
      throw new IllegalArgumentException(
        "XmlContextVetoableChangeAdapter should be used with a " +
        "ContextualPropertyChangeEvent");
    }

    ContextualPropertyChangeEvent cpce = (ContextualPropertyChangeEvent)evt;
    XmlContext xmlContext = cpce.getContext();
    Node dom = evt.getSource() instanceof Node ? (Node)evt.getSource() : null;
    String attribute = evt.getPropertyName();
    Object oldValue = evt.getOldValue();
    Object newValue = evt.getNewValue();

    vetoableChange(xmlContext, dom, attribute, oldValue, newValue);
  }

  // called with the unpacked contents of the change event
  protected abstract void vetoableChange(
    XmlContext xmlContext,
    Node dom,
    String attribute,
    Object oldValue,
    Object newValue) throws PropertyVetoException;
}
