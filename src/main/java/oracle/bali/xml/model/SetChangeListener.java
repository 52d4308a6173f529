package oracle.bali.xml.model;

import java.util.EventListener;

/**
 * Listener for the objects added to and removed from a set, such as a selection or the
 * namespaces of a document.
 */
public interface SetChangeListener extends EventListener
{
  /**
   * Called after objects were added to or removed from the set.
   */
  public void setChanged(SetChangeEvent event);
}
