package oracle.bali.xml.dom.view.standalone;

import org.w3c.dom.Node;

/**
 * A standalone node that stands for a node of another tree.
 */
public interface ProxyingNode
{
  /**
   * Returns the node this node stands for.
   */
  public Node getProxiedNode();
}
