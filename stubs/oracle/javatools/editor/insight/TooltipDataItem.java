// Stand-in for the host editor's tooltip insight item (outside code that can't be had).
package oracle.javatools.editor.insight;

/**
 * A line of a tooltip insight.
 */
public abstract class TooltipDataItem
{
  /**
   * Returns the text shown in the tooltip.
   */
  public abstract String getDisplayText();
}
