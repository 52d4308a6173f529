// Stand-in for the host IDE's clipboard history (outside code that can't be had): a bounded
// stack of earlier system clipboard contents, on java.awt.Toolkit.
package oracle.javatools.clipboard;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.util.LinkedList;

/**
 * The history of the system clipboard.
 */
public final class ClipboardStack
{
  /**
   * Pushes the current contents of the system clipboard on the history, dropping the oldest
   * beyond its size. Does nothing without a display or when the clipboard is busy.
   */
  public static void pushCurrentClipboard()
  {
    if (GraphicsEnvironment.isHeadless())
    {
      return;
    }

    try
    {
      Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
      if (contents != null)
      {
        synchronized (_sSTACK)
        {
          _sSTACK.addFirst(contents);
          if (_sSTACK.size() > _MAX_SIZE)
          {
            _sSTACK.removeLast();
          }
        }
      }
    }
    catch (IllegalStateException e)
    {
      // The clipboard is in use by another application; nothing is pushed.
    }
  }

  private ClipboardStack()
  {
  }

  private static final int _MAX_SIZE = 10;
  private static final LinkedList _sSTACK = new LinkedList();
}
