// Stand-in for the host editor's list insight data (outside code that can't be had): items
// shown in a ListInsightView, which the user picks from to complete the text.
package oracle.javatools.editor.insight;

/**
 * The items of a completion list and how the chosen one completes the text.
 */
public interface ListInsightData extends InsightData
{
  /**
   * Returns the items that match the text typed so far, or null when all are shown.
   */
  public Object[] getMatchingData();

  /**
   * Returns the number of matching items.
   */
  public int getMatchingDataCount();

  /**
   * Returns the item to select first, or null.
   */
  public Object getDefault();

  /**
   * Completes the text with the chosen item.
   * @return true to show the insight again
   */
  public boolean complete(Object selected);

  /**
   * Completes the text as far as the matching items agree.
   */
  public void partialComplete();

  /**
   * Returns a value whose rendering gives the width of the list's cells, or null to measure
   * every cell.
   */
  public default Object getPrototypeCellValue()
  {
    return null;
  }
}
