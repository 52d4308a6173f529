package oracle.bali.xml.share.clipboard;

import java.awt.datatransfer.Transferable;

/**
 * A clipboard manager for tests and non-AWT applications.  There
 * is only one Transferable, which gets updated when setContents is called.
 */
public final class StandaloneClipboardManager
  extends ClipboardManager
{
  public StandaloneClipboardManager()
  {
    // Starts empty so getContents never returns null.
    _contents = ClipboardManager.EMPTY_CONTENTS;
  }

  public synchronized Transferable getContents()
  {
    return _contents;
  }

  public synchronized void setContents(Transferable newContents)
  {
    // Null is stored as empty contents, keeping _contents non-null for the flavor comparison.
    if (newContents == null)
      newContents = ClipboardManager.EMPTY_CONTENTS;
    if (newContents != _contents)
    {
      Transferable oldToNew = _contents;
      _contents = newContents;
      // Listeners hear only of flavor changes; a new object with the same flavors is stored
      // silently.
      if (areDifferent(oldToNew.getTransferDataFlavors(),
                       _contents.getTransferDataFlavors()))
      {
        // notify listeners of change
        notifyFlavorListeners();
      }
    }
  }

  // we want this clipboard to start out empty
  private Transferable _contents;
}
