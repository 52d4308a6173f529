// Stand-in for the host IDE's extended transferable (outside code that can't be had): a
// java.awt.datatransfer.Transferable whose data are TransferDataInfos, ranked, per flavor.
package oracle.javatools.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * A transferable that offers, for each flavor, a list of data infos, best rank first. It also
 * offers itself under FLAVOR_EXTENDED_TRANSFERABLE.
 */
public abstract class ExtendedTransferable
  implements Transferable
{
  /** The local-JVM flavor under which an ExtendedTransferable offers itself. */
  public static final DataFlavor FLAVOR_EXTENDED_TRANSFERABLE =
    TransferUtils.createLocalJvmFlavor(ExtendedTransferable.class);

  /**
   * Returns the ExtendedTransferable of a transferable: the transferable itself if it is one,
   * else its data under FLAVOR_EXTENDED_TRANSFERABLE; null if it has none.
   */
  public static ExtendedTransferable getExtendedTransferable(Transferable t)
  {
    if (t instanceof ExtendedTransferable)
    {
      return (ExtendedTransferable)t;
    }

    Object data = TransferUtils.getDataIfAvailable(t, FLAVOR_EXTENDED_TRANSFERABLE);
    return (data instanceof ExtendedTransferable) ? (ExtendedTransferable)data : null;
  }

  /**
   * Returns the data infos of a flavor, best rank first; empty if there are none.
   */
  public abstract List getDataInfos(DataFlavor flavor);

  /**
   * Returns the flavors, most suitable first.
   */
  public abstract Iterator getOrderedFlavorIterator();

  /**
   * Returns a short description of the data.
   */
  public abstract String getShortDescription();

  /**
   * Returns a medium-length description of the data.
   */
  public abstract String getMediumDescription();

  /**
   * Returns the flavors, most suitable first, then FLAVOR_EXTENDED_TRANSFERABLE.
   */
  public DataFlavor[] getTransferDataFlavors()
  {
    DataFlavor[] flavors = new DataFlavor[getFlavorCount() + 1];
    int i = 0;
    for (Iterator itor = getOrderedFlavorIterator(); itor.hasNext(); )
    {
      flavors[i++] = (DataFlavor)itor.next();
    }
    flavors[i] = FLAVOR_EXTENDED_TRANSFERABLE;
    return flavors;
  }

  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    return FLAVOR_EXTENDED_TRANSFERABLE.equals(flavor) || isFlavorSupported(flavor);
  }

  /**
   * Returns this for FLAVOR_EXTENDED_TRANSFERABLE, else the data of the best-ranked info of the
   * flavor.
   */
  public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException
  {
    if (FLAVOR_EXTENDED_TRANSFERABLE.equals(flavor))
    {
      return this;
    }

    List infos = getDataInfos(flavor);
    if (infos.isEmpty())
    {
      throw new UnsupportedFlavorException(flavor);
    }

    return ((TransferDataInfo)infos.get(0)).getData(FetchMode.STANDARD, false);
  }

  /**
   * Returns the number of flavors, FLAVOR_EXTENDED_TRANSFERABLE not counted.
   */
  protected abstract int getFlavorCount();

  /**
   * Returns true if the transferable has data infos of a flavor.
   */
  protected abstract boolean isFlavorSupported(DataFlavor flavor);
}
