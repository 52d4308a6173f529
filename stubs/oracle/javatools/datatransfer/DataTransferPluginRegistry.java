// Stand-in for the host IDE's data-transfer plug-in registry (outside code that can't be had):
// a list of plug-ins that add data infos to transferables.
package oracle.javatools.datatransfer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Plug-ins that augment transferables, for example with data in other flavors.
 */
public class DataTransferPluginRegistry
{
  /**
   * A plug-in: adds data infos to a transferable.
   */
  public interface Plugin
  {
    /**
     * Adds this plug-in's data infos to a transferable.
     */
    public void augment(AugmentableTransferable t);
  }

  /**
   * Returns the registry shared by the whole process.
   */
  public static DataTransferPluginRegistry getGlobalInstance()
  {
    return _sGLOBAL;
  }

  /**
   * Lets the plug-ins of each registry, in list order, augment a transferable.
   */
  public static void performAugmentation(AugmentableTransferable t, List registries)
  {
    for (Iterator itor = registries.iterator(); itor.hasNext(); )
    {
      DataTransferPluginRegistry registry = (DataTransferPluginRegistry)itor.next();
      Plugin[] plugins;
      synchronized (registry)
      {
        plugins = (Plugin[])registry._plugins.toArray(new Plugin[0]);
      }
      for (int i = 0; i < plugins.length; i++)
      {
        plugins[i].augment(t);
      }
    }
  }

  /**
   * Adds a plug-in.
   */
  public synchronized void registerPlugin(Plugin plugin)
  {
    _plugins.add(plugin);
  }

  private final List _plugins = new ArrayList();

  private static final DataTransferPluginRegistry _sGLOBAL = new DataTransferPluginRegistry();
}
