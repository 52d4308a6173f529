// Stand-in for the host IDE's data-transfer helpers (outside code that can't be had): makes
// augmentable transferables and data infos on java.awt.datatransfer, with no Toolkit calls.
package oracle.javatools.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helpers for data transfer.
 */
public final class TransferUtils
{
  /**
   * Returns a new transferable with no data.
   */
  public static AugmentableTransferable createTransferable()
  {
    return new AugmentableTransferable();
  }

  /**
   * Returns a new transferable holding the data of another: all the data infos of an
   * ExtendedTransferable, else one info per flavor, ranked in the order of the flavors, that
   * fetches the data from the base in STANDARD mode.
   */
  public static AugmentableTransferable createTransferable(Transferable base)
  {
    AugmentableTransferable trans = createTransferable();
    if (base instanceof ExtendedTransferable)
    {
      ExtendedTransferable extended = (ExtendedTransferable)base;
      for (Iterator itor = extended.getOrderedFlavorIterator(); itor.hasNext(); )
      {
        for (Object info : extended.getDataInfos((DataFlavor)itor.next()))
        {
          trans.augment((TransferDataInfo)info);
        }
      }
    }
    else
    {
      DataFlavor[] flavors = base.getTransferDataFlavors();
      float rank = 1.0f;
      for (int i = 0; flavors != null && i < flavors.length; i++)
      {
        trans.augment(new BaseDataInfo(base, flavors[i], rank));
        rank = lowerRank(rank);
      }
    }

    return trans;
  }

  /**
   * Returns the transferable itself if it is augmentable, else a new one holding its data.
   */
  public static AugmentableTransferable asAugmentableTransferable(Transferable t)
  {
    return (t instanceof AugmentableTransferable) ?
             (AugmentableTransferable)t : createTransferable(t);
  }

  /**
   * Returns a data info over data at hand, returned in every mode, with optional metadata.
   */
  public static TransferDataInfo createDataInfo(DataFlavor flavor, Object data, float rank,
                                                Map metadata)
  {
    return new MemoryDataInfo(flavor, data, rank, metadata);
  }

  /**
   * Returns the flavor of objects of a class passed within this JVM.
   */
  public static DataFlavor createLocalJvmFlavor(Class c)
  {
    try
    {
      return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + c.getName() +
                            "\"", c.getSimpleName(), c.getClassLoader());
    }
    catch (ClassNotFoundException e)
    {
      throw new Error(e);
    }
  }

  /**
   * Returns the data of a flavor fetched in STANDARD mode, or null; never throws.
   */
  public static Object getDataIfAvailable(Transferable t, DataFlavor flavor)
  {
    return getDataIfAvailable(t, flavor, Object.class, FetchMode.STANDARD);
  }

  /**
   * Returns the data of a flavor if it is of the expected class, or null; never throws. An
   * ExtendedTransferable's best-ranked info is asked in the mode; any other transferable is
   * asked only in STANDARD mode.
   */
  public static Object getDataIfAvailable(Transferable t, DataFlavor flavor, Class expected,
                                          FetchMode mode)
  {
    try
    {
      Object data = null;
      if (t instanceof ExtendedTransferable)
      {
        List infos = ((ExtendedTransferable)t).getDataInfos(flavor);
        if (!infos.isEmpty())
        {
          data = ((TransferDataInfo)infos.get(0)).getData(mode, false);
        }
      }
      else if (mode == FetchMode.STANDARD && t.isDataFlavorSupported(flavor))
      {
        data = t.getTransferData(flavor);
      }

      return expected.isInstance(data) ? data : null;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Returns a rank slightly lower than another; it stays above 0 for a rank above 0.
   */
  public static float lowerRank(float rank)
  {
    return rank * 0.99f;
  }

  /**
   * Returns a description of data of a flavor: its human-presentable name, else its MIME type.
   */
  public static String inventDescription(DataFlavor flavor)
  {
    String name = flavor.getHumanPresentableName();
    if (name != null && !name.isEmpty())
    {
      return name;
    }

    return flavor.getPrimaryType() + "/" + flavor.getSubType();
  }

  /** A datum at hand. */
  private static final class MemoryDataInfo
    extends TransferDataInfo
  {
    MemoryDataInfo(DataFlavor flavor, Object data, float rank, Map metadata)
    {
      _flavor = flavor;
      _data = data;
      _rank = rank;
      _metadata = metadata;
    }

    public DataFlavor getDataFlavor()
    {
      return _flavor;
    }

    public Object getData(FetchMode mode, boolean asReference)
    {
      return _data;
    }

    public float getSuitabilityRank()
    {
      return _rank;
    }

    public Object getMetadata(Object key)
    {
      return (_metadata == null) ? null : _metadata.get(key);
    }

    private final DataFlavor _flavor;
    private final Object _data;
    private final float _rank;
    private final Map _metadata;
  }

  /** A datum of a plain transferable, fetched when asked for in STANDARD mode. */
  private static final class BaseDataInfo
    extends TransferDataInfo
  {
    BaseDataInfo(Transferable base, DataFlavor flavor, float rank)
    {
      _base = base;
      _flavor = flavor;
      _rank = rank;
    }

    public DataFlavor getDataFlavor()
    {
      return _flavor;
    }

    public Object getData(FetchMode mode, boolean asReference)
      throws IOException
    {
      if (mode != FetchMode.STANDARD)
      {
        return null;
      }

      try
      {
        return _base.getTransferData(_flavor);
      }
      catch (UnsupportedFlavorException e)
      {
        throw new IOException(e);
      }
    }

    public float getSuitabilityRank()
    {
      return _rank;
    }

    private final Transferable _base;
    private final DataFlavor _flavor;
    private final float _rank;
  }

  private TransferUtils()
  {
  }
}
