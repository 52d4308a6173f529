// Stand-in for the host IDE's Java source service (outside code that can't be had): one per
// project, it keeps one SourceFile (over JavaParser) per file and writes committed edits to
// disk, since the stand-in has no editor buffers.
package oracle.jdeveloper.java;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.write.SourceTransaction;

/**
 * The Java sources of a project.
 */
public class JavaManager
{
  /**
   * Returns the manager of a project, made once.
   */
  public static synchronized JavaManager getJavaManager(Project project)
  {
    JavaManager manager = (JavaManager)_sManagers.get(project);
    if (manager == null)
    {
      manager = new JavaManager();
      _sManagers.put(project, manager);
    }

    return manager;
  }

  /**
   * Returns the source file at a file URL, the same object each time. A file not on disk yet
   * starts empty.
   * @throws com.github.javaparser.ParseProblemException if the file is not valid Java
   */
  public synchronized SourceFile getSourceFile(URL url)
  {
    try
    {
      String key = url.toURI().toString();
      SourceFile file = (SourceFile)_files.get(key);
      if (file == null)
      {
        file = new SourceFile(Paths.get(url.toURI()));
        _files.put(key, file);
      }

      return file;
    }
    catch (URISyntaxException e)
    {
      throw new IllegalArgumentException(url.toString(), e);
    }
  }

  /**
   * Commits a transaction: the file's text is written to disk.
   * @throws java.io.UncheckedIOException if the file cannot be written
   */
  public void commitTransaction(SourceTransaction transaction, TransactionDescriptor descriptor)
  {
    transaction.commit();
    _LOG.log(Level.FINE, "Committed {0}", descriptor);
  }

  private JavaManager()
  {
  }

  private final Map _files = new HashMap();

  private static final Map _sManagers = new WeakHashMap();

  private static final Logger _LOG = Logger.getLogger(JavaManager.class.getName());
}
