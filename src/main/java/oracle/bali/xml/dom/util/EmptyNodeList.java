/*
 * A shared, stateless NodeList with no nodes: its length is always zero, and item returns null for
 * every index, negative ones included.
 */
package oracle.bali.xml.dom.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList without nodes.
 */
public final class EmptyNodeList implements NodeList
{
  /** The shared instance. */
  public static final EmptyNodeList INSTANCE = new EmptyNodeList();

  private EmptyNodeList()
  {
  }

  public int getLength()
  {
    return 0;
  }

  public Node item(int index)
  {
    return null;
  }
}
