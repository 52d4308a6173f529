// Stand-in for the host IDE's data-transfer plug-in registry (outside code that can't be had):
// one registry per context and a global one, with no plug-ins registered.
package oracle.javatools.datatransfer;

import java.util.List;

/**
 * Plug-ins that augment transferables, for example with data in other flavors.
 */
public class DataTransferPluginRegistry
{
  /**
   * Returns the registry shared by the whole process.
   */
  public static DataTransferPluginRegistry getGlobalInstance()
  {
    return _sGLOBAL;
  }

  /**
   * Lets the plug-ins of each registry augment a transferable. No plug-in is registered with
   * this stand-in, so the transferable is left as it is.
   */
  public static void performAugmentation(AugmentableTransferable t, List registries)
  {
  }

  private static final DataTransferPluginRegistry _sGLOBAL = new DataTransferPluginRegistry();
}
