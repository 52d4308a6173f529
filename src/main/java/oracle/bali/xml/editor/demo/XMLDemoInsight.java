package oracle.bali.xml.editor.demo;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.insight.AbstractInsight;
import oracle.javatools.editor.insight.InsightData;
import oracle.javatools.editor.insight.InsightProvider;
import oracle.javatools.editor.insight.InsightView;
import oracle.javatools.editor.insight.ListInsightData;
import oracle.javatools.editor.insight.ListInsightView;

/**
 * This is an example of how to customize a completion insight.
 * This sample class is used to provide a widget to choose elements from, built
 * upon the ListInsightView interface.
 */
public class XMLDemoInsight
    extends AbstractInsight
{
  private static String insightActionName;

  public XMLDemoInsight()
  {
    // The trigger character is determined by isInsightTriggerChar().
    if (insightActionName == null)
    {
      insightActionName = "completion-insight";
    }
  }

  protected InsightProvider createInsightProvider()
  {
    return new DemoInsightProvider();
  }
  
  public boolean isInsightTriggerChar(char typedChar)
  {
    // Typing '<' opens the element completion list.
    return (typedChar == '<');
  }

  public boolean isInvokeInsightAction(String actionName)
  {
    // Comparing hash codes first is a quick rejection; equals still decides. A null actionName
    // throws here.
    int    hash = actionName.hashCode();

    if ((hash == insightActionName.hashCode())
       && actionName.equals(insightActionName))
    {
      return(true);
    }

    return(false);
  }


  public static class DemoInsightProvider implements InsightProvider
  {
    private InsightData insightData;

    public DemoInsightProvider()
    {
      // The provider keeps one fixed list and returns the same data for every request and update.
      String[] strings = new String[]{"globalHeader", "header", "image", "label", "layouts", "link", "list"};
      insightData = new DemoInsightData(strings);
    }


    /**
     * Get the initial InsightData.
     *
     * @param currentTextEditor The focused edit buffer
     * @return The InsightData to be displayed.
     */
    public InsightData getInsightData(BasicEditorPane currentTextEditor)
    {
      return insightData;
    }


    /**
     * Update the existing InsightData.
     *
     * @param currentTextEditor The focused edit buffer
     * @param lastData          The InsightData currently displayed
     * @return The updated InsightData to be displayed.
     */
    public InsightData updateInsightData(BasicEditorPane currentTextEditor, InsightData lastData)
    {
      return insightData;
    }


    /**
     * Get an InsightView suitable for displaying your InsightData.
     *
     * @return The InsightView.
     */
    public InsightView getInsightView()
    {
      return(new ListInsightView());
    }
  }


  /**
   * XMLDemoInsight has a static set of data that is returned to be displayed
   * in the completion insight UI.
   */
  public static class DemoInsightData implements ListModel, ListInsightData
  {
    private String[] stringList;

    /**
     * Matching is not supported; the full list from getData is always shown.
     */
    public int getMatchingDataCount()
    {
      return 0;
    }

    public Object[] getMatchingData()
    {
      return null;
    }


    public DemoInsightData(String[] stringList)
    {
      this.stringList = stringList;
    }

    public ListModel getListModel()
    {
      return this;
    }

    public Object getPrototypeCellValue()
    {
      return null; // Use default.
    }

    /**
     * Get data to be inserted into doc.
     *
     * @return actual data from which doc text is derived.
     */
    public Object[] getData()
    {
      return stringList;
    }

    /**
     * Get possible default for controller
     *
     * @return first item in dataset.
     */
    public Object getDefault()
    {
      // Throws if the list is empty; the demo always gives it seven entries.
      return stringList[0];
    }

    /**
     * Does not insert anything in this demo.
     *
     * @param    choice   text choice to insert.
     * @return            always false
     */
    public boolean complete(Object choice)
    {
      return false;
    }

    public void partialComplete()
    {
    }

    public int getSize()
    {
      return stringList.length;
    }

    public Object getElementAt(int index)
    {
      return stringList[index];
    }

    /**
     * Listeners are ignored because the list never changes.
     */
    public void addListDataListener(ListDataListener l)
    {
    }

    public void removeListDataListener(ListDataListener l)
    {
    }
  }
}
