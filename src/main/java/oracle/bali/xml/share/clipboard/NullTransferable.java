/*
 * A Transferable that offers no flavors and rejects every data request; its only state is a name
 * that its toString shows for debugging.
 */
package oracle.bali.xml.share.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/** A transferable that cannot be touched. */
public final class NullTransferable
  implements Transferable
{
  public NullTransferable(String debugName)
  {
    _debugName = debugName;
  }

  public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException
  {
    // Thrown for every flavor, because getTransferDataFlavors never lists any.
    throw new UnsupportedFlavorException(flavor);
  }

  public DataFlavor[] getTransferDataFlavors()
  {
    // One shared zero-length array is returned on each call; with no elements, it holds nothing a
    // caller could change.
    return _EMPTY_ARRAY;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    return false;
  }

  public String toString()
  {
    // A debug name of "empty" prints as NullTransferable(empty), and a null name prints as
    // NullTransferable(null).
    return new StringBuffer().append("NullTransferable(")
                             .append(_debugName)
                             .append(")")
                             .toString();
  }

  /** So that toString can say useful stuff. */
  private final String _debugName;

  /** So that empty arrays can be returned. */
  private static final DataFlavor[] _EMPTY_ARRAY = new DataFlavor[]{};
}
