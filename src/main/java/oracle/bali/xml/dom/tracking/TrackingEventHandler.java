package oracle.bali.xml.dom.tracking;

import org.w3c.dom.Node;

/**
 * Simple API for handling events that are triggered by tracking nodes.
 */
public abstract class TrackingEventHandler  {
  /**
   * Called when a tracking node is written to. Does nothing by default.
   * @param node the node being written
   */
  public void handleWrite(Node node) { }

  /**
   * Called when a tracking node is read. Does nothing by default.
   * @param node the node being read
   */
  public void handleRead(Node node) { }

}
