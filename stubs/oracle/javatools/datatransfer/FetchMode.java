// Stand-in for the host IDE's data-transfer fetch modes (outside code that can't be had).
package oracle.javatools.datatransfer;

/**
 * How a TransferDataInfo may get its data.
 */
public enum FetchMode
{
  /** Fetch the data, even with side effects such as reading the system clipboard. */
  STANDARD,
  /** Return the data only if it is at hand, else null. */
  NO_SIDE_EFFECTS
}
