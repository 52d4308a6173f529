// Stand-in for the host IDE's data-transfer item (outside code that can't be had): one datum of
// a transferable, under one flavor, with a suitability rank and metadata.
package oracle.javatools.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;

/**
 * One datum of an ExtendedTransferable.
 */
public abstract class TransferDataInfo
{
  /** Metadata key of a short description (a String). */
  public static final String METADATA_SHORT_DESCRIPTION = "shortDescription";
  /** Metadata key of a medium description (a String). */
  public static final String METADATA_MEDIUM_DESCRIPTION = "mediumDescription";
  /** Metadata key of a long description (a String). */
  public static final String METADATA_LONG_DESCRIPTION = "longDescription";

  /**
   * Returns the flavor of the datum.
   */
  public abstract DataFlavor getDataFlavor();

  /**
   * Returns the datum, or null when it cannot be had in this mode.
   */
  public abstract Object getData(FetchMode mode, boolean asReference)
    throws IOException;

  /**
   * Returns how suitable the datum is among those of its transferable: higher is better.
   */
  public abstract float getSuitabilityRank();

  /**
   * Returns the metadata under a key, or null; this default has none.
   */
  public Object getMetadata(Object key)
  {
    return null;
  }
}
