package oracle.bali.xml.editor.insight;

import oracle.javatools.editor.insight.ListInsightData;

/**
 * The completion data of one kind of XML insight, kept in step with the caret.
 */
public interface XMLInsightData
  extends ListInsightData
{
  /**
   * Recomputes the default and matching items for the current caret; the data is emptied when
   * the caret has left the token it was made for.
   */
  public void updateData();
}
