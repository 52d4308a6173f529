// Stand-in for the host IDE's project (outside code that can't be had): a folder and the nodes
// added to it.
package oracle.ide.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A project: a folder on disk and the nodes that belong to it.
 */
public class Project
{
  /**
   * Creates a project kept in a folder.
   */
  public Project(File folder)
  {
    _folder = folder.getAbsoluteFile();
  }

  /**
   * Returns the project's folder.
   */
  public File getFolder()
  {
    return _folder;
  }

  /**
   * Adds a node to the project's contents, once. The stand-in has no listeners to notify.
   */
  public synchronized void add(Node node, boolean notify)
  {
    if (!_contents.contains(node))
    {
      _contents.add(node);
    }
  }

  private final File _folder;
  private final List _contents = new ArrayList();
}
