// Stand-in for the host editor's insight provider (outside code that can't be had): the data
// source of an AbstractInsight.
package oracle.javatools.editor.insight;

import oracle.javatools.editor.BasicEditorPane;

/**
 * Gives the insight data for the caret of an editor pane, and the view showing it.
 */
public interface InsightProvider
{
  /**
   * Returns the insight data for the pane's caret, or null for none.
   */
  public InsightData getInsightData(BasicEditorPane pane);

  /**
   * Returns the insight data after the text or caret changed while lastData was shown (it may
   * be lastData itself), or null to close the insight.
   */
  public InsightData updateInsightData(BasicEditorPane pane, InsightData lastData);

  /**
   * Returns a new view for the insight data.
   */
  public InsightView getInsightView();
}
