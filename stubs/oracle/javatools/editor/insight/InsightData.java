// Stand-in for the host editor's insight data (outside code that can't be had): the items an
// InsightProvider offers and an InsightView shows.
package oracle.javatools.editor.insight;

import javax.swing.ListModel;

/**
 * The items of one insight.
 */
public interface InsightData
{
  /**
   * Returns all the items; none means there is no insight.
   */
  public Object[] getData();

  /**
   * Returns a list model of all the items.
   */
  public ListModel getListModel();
}
