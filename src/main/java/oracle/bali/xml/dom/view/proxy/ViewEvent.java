package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.events.Event;

/**
 * An event dispatched on view nodes.  The view document does not pass
 * such events to listeners; it only runs their default action.
 */
public abstract class ViewEvent implements Event
{
  /**
   * Runs the default action of this event.
   * @return false if the default action was prevented, else true
   */
  public abstract boolean __doDefault();
}
