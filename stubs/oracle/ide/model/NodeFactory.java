// Stand-in for the host IDE's node registry (outside code that can't be had): a process-wide
// map from URL to Node that also sees the files already on disk.
package oracle.ide.model;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds and creates the nodes of files.
 */
public class NodeFactory
{
  /**
   * Returns the node registered for a URL, or a node for it when the file exists on disk;
   * otherwise null. Nothing is created for a missing file.
   */
  public static synchronized Node find(URL url)
  {
    Node node = (Node)_sNodes.get(url.toExternalForm());
    if (node == null && _exists(url))
    {
      node = findOrCreate(url);
    }

    return node;
  }

  /**
   * Returns the node registered for a URL, registering a new one if there is none. The file
   * need not exist.
   */
  public static synchronized Node findOrCreate(URL url)
  {
    String key = url.toExternalForm();
    Node node = (Node)_sNodes.get(key);
    if (node == null)
    {
      node = new Node(url);
      _sNodes.put(key, node);
    }

    return node;
  }

  private static boolean _exists(URL url)
  {
    try
    {
      return "file".equals(url.getProtocol()) && new File(url.toURI()).exists();
    }
    catch (URISyntaxException e)
    {
      return false;
    }
  }

  private NodeFactory()
  {
  }

  private static final Map _sNodes = new HashMap();
}
