package oracle.bali.xml.model.event;

import java.util.EventListener;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;

/**
 * Listener for the life of an XmlContext: the set up of its views and its disposal. Both
 * methods do nothing unless overridden.
 *
 * @see XmlContext#addLifecycleListener
 */
public interface XmlContextLifecycleListener extends EventListener
{
  /**
   * Called after the context created and set up the view for a usage.
   */
  public default void postViewSetup(XmlUsage usage, XmlView view)
  {
  }

  /**
   * Called before the context is disposed.
   */
  public default void preContextDisposal(XmlContext context)
  {
  }
}
