// Stand-in for the host IDE's project node (outside code that can't be had): a plain value
// naming one file of a project by its URL.
package oracle.ide.model;

import java.net.URL;

/**
 * One file of a project, named by its URL.
 */
public class Node
{
  /**
   * Creates the node for a URL.
   */
  public Node(URL url)
  {
    _url = url;
  }

  @Override
  public String toString()
  {
    return String.valueOf(_url);
  }

  private final URL _url;
}
