package oracle.bali.xml.editor.insight.tooltip;

import oracle.javatools.editor.insight.InsightData;

/**
 * The data of an XML tooltip insight, kept in step with the caret.
 */
public abstract class XMLTooltipInsightData
  implements InsightData
{
  /**
   * Only subclasses create instances; they supply updateData and the InsightData methods.
   */
  protected XMLTooltipInsightData()
  {
  }

  /**
   * Recomputes the data for the current caret; the data is emptied when the caret has left the
   * token it was made for.
   */
  public abstract void updateData();
}
