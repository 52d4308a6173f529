package oracle.bali.xml.model;

import java.util.EventListener;

/**
 * Listener for the events of an XmlModel or XmlView.
 *
 * @see AbstractModel#addModelListener
 */
public interface XmlModelListener extends EventListener
{
  /**
   * Called after a transaction changed the model.
   */
  public void modelChanged(XmlModelEvent e);

  /**
   * Called when the listener must throw away what it knows of the model.
   */
  public void invalidate(XmlModelEvent e);

  /**
   * Called when a transaction ended without changing the model.
   */
  public void noChange(XmlModelEvent e);

  /**
   * Called once the listener is attached to the model.
   */
  public void listenerAttached(XmlModelEvent e);

  /**
   * Called once the listener is detached from the model.
   */
  public void listenerDetached(XmlModelEvent e);
}
