package oracle.bali.xml.model.event;

import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlModelListener;

/**
 * An XmlModelListener that does nothing, for subclasses that handle only some events.
 */
public abstract class XmlModelAdapter implements XmlModelListener
{
  /**
   * Does nothing.
   */
  public void modelChanged(XmlModelEvent e)
  {
  }

  /**
   * Does nothing.
   */
  public void invalidate(XmlModelEvent e)
  {
  }

  /**
   * Does nothing.
   */
  public void noChange(XmlModelEvent e)
  {
  }

  /**
   * Does nothing.
   */
  public void listenerAttached(XmlModelEvent e)
  {
  }

  /**
   * Does nothing.
   */
  public void listenerDetached(XmlModelEvent e)
  {
  }
}
