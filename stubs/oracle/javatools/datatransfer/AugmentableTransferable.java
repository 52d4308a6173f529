// Stand-in for the host IDE's augmentable transferable (outside code that can't be had): an
// ExtendedTransferable to which data infos can be added.
package oracle.javatools.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ExtendedTransferable that grows by augment. Each flavor's infos are kept best rank first,
 * and flavors are ordered by their best rank; equal ranks keep the order of addition.
 */
public class AugmentableTransferable
  extends ExtendedTransferable
{
  AugmentableTransferable()
  {
  }

  /**
   * Adds a data info under its flavor.
   */
  public synchronized void augment(TransferDataInfo info)
  {
    List infos = (List)_flavorToInfos.get(info.getDataFlavor());
    if (infos == null)
    {
      infos = new ArrayList();
      _flavorToInfos.put(info.getDataFlavor(), infos);
    }

    int i = 0;
    while (i < infos.size() &&
           ((TransferDataInfo)infos.get(i)).getSuitabilityRank() >= info.getSuitabilityRank())
    {
      i++;
    }
    infos.add(i, info);
  }

  public synchronized List getDataInfos(DataFlavor flavor)
  {
    List infos = (List)_flavorToInfos.get(flavor);
    return (infos == null) ? Collections.EMPTY_LIST : new ArrayList(infos);
  }

  public synchronized Iterator getOrderedFlavorIterator()
  {
    List flavors = new ArrayList(_flavorToInfos.keySet());
    flavors.sort(Comparator.comparing(f -> -_bestRank((DataFlavor)f)));
    return flavors.iterator();
  }

  /**
   * Returns the short description of the best-ranked info that has one, else a description
   * made from the best flavor; null when there is no data.
   */
  public String getShortDescription()
  {
    return _getDescription(TransferDataInfo.METADATA_SHORT_DESCRIPTION);
  }

  /**
   * Returns the medium description of the best-ranked info that has one, else the short
   * description.
   */
  public String getMediumDescription()
  {
    String desc = _getDescription(TransferDataInfo.METADATA_MEDIUM_DESCRIPTION);
    return (desc != null) ? desc : getShortDescription();
  }

  protected synchronized int getFlavorCount()
  {
    return _flavorToInfos.size();
  }

  protected synchronized boolean isFlavorSupported(DataFlavor flavor)
  {
    return _flavorToInfos.containsKey(flavor);
  }

  private synchronized String _getDescription(String key)
  {
    List all = new ArrayList();
    for (Iterator itor = _flavorToInfos.values().iterator(); itor.hasNext(); )
    {
      all.addAll((List)itor.next());
    }
    all.sort(Comparator.comparing(info -> -((TransferDataInfo)info).getSuitabilityRank()));

    for (Iterator itor = all.iterator(); itor.hasNext(); )
    {
      Object desc = ((TransferDataInfo)itor.next()).getMetadata(key);
      if (desc != null)
      {
        return desc.toString();
      }
    }

    if (key.equals(TransferDataInfo.METADATA_SHORT_DESCRIPTION) && !all.isEmpty())
    {
      return TransferUtils.inventDescription(((TransferDataInfo)all.get(0)).getDataFlavor());
    }

    return null;
  }

  private float _bestRank(DataFlavor flavor)
  {
    return ((TransferDataInfo)((List)_flavorToInfos.get(flavor)).get(0)).getSuitabilityRank();
  }

  private final Map _flavorToInfos = new LinkedHashMap();
}
