// Stand-in for the host IDE's project paths settings (outside code that can't be had): one
// source root per project, the folder "src" in the project's folder.
package oracle.jdeveloper.model;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.ide.model.Project;

/**
 * The paths settings of one project.
 */
public class PathsConfiguration
{
  /**
   * Returns the settings of a project, made once.
   */
  public static synchronized PathsConfiguration getInstance(Project project)
  {
    PathsConfiguration config = (PathsConfiguration)_sInstances.get(project);
    if (config == null)
    {
      config = new PathsConfiguration(project);
      _sInstances.put(project, config);
    }

    return config;
  }

  /**
   * Returns the project's source path: its source roots, in order.
   */
  public PathList getSourcePath()
  {
    return _sourcePath;
  }

  /**
   * An ordered list of folders.
   */
  public static final class PathList
  {
    private PathList(File[] entries)
    {
      _entries = entries;
    }

    /**
     * Returns the absolute file-system path of each entry.
     */
    public String[] toStrings()
    {
      String[] paths = new String[_entries.length];
      for (int i = 0; i < paths.length; i++)
      {
        paths[i] = _entries[i].getAbsolutePath();
      }

      return paths;
    }

    private final File[] _entries;
  }

  private PathsConfiguration(Project project)
  {
    _sourcePath = new PathList(new File[] { new File(project.getFolder(), "src") });
  }

  private final PathList _sourcePath;

  private static final Map _sInstances = new WeakHashMap();
}
