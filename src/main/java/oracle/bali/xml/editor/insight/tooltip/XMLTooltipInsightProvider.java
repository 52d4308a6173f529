package oracle.bali.xml.editor.insight.tooltip;

import oracle.bali.xml.dom.buffer.ParserConfiguration;
import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.bali.xml.editor.insight.AbstractXMLInsightProvider;
import oracle.bali.xml.editor.insight.parser.InsightLocation;
import oracle.bali.xml.editor.insight.parser.InsightParser;
import oracle.bali.xml.model.XmlContext;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.insight.InsightData;
import oracle.javatools.editor.insight.InsightView;
import oracle.javatools.editor.insight.TooltipInsightView;

/**
 * A provider for attribute values tooltip insight for XML.
 */
public class XMLTooltipInsightProvider extends AbstractXMLInsightProvider
{
  /**
   * Milliseconds the no-insight message stays visible.
   */
  private static final int FEEDBACK_MESSAGE_DELAY          = 5000;
  private static final String RESOURCE_KEY_NO_INSIGHT      =
    "XMLEDITOR.INSIGHT.NO_INSIGHT";

  /**
   * @param xmlContext the current XML context
   * @param parserConfiguration the current parser configuration
   */
  public XMLTooltipInsightProvider(XmlContext xmlContext,
                                   ParserConfiguration parserConfiguration)
  {
    super(xmlContext, parserConfiguration);

    _feedBackString =
      XMLLanguageModule.
        getXMLEditorResource(RESOURCE_KEY_NO_INSIGHT);
  }

  /**
   * Return the type of insight supplied by this provider.
   * @return the tooltip insight type
   */
  public int getInsightType()
  {
    // Constant insight type used by the editor framework to pick this provider.
    return 2;
  }

  /**
   * Returns whether or not the particular character which is typed in should
   * trigger insight or not.
   * @param character the character which may trigger insight
   * @return false
   */
  public boolean isInsightTriggerChar(char character)
  {
    // Tooltip insight is never started by typing, only by explicit request.
    return false;
  }

  /**
   * Return the data relevant for building the editor insight. The editor pane
   * is passed to the provider so that both the editor's text as well as
   * the caret position can be examined.
   * @param editorPane the edited text
   * @return a data item which contains the list of popup entries.
   * @see InsightData
   */
  public InsightData getInsightData(BasicEditorPane editorPane)
  {
    // Scans the buffer afresh on each request, so the result follows the current text and caret.
    InsightParser p = getInsightParser();
    InsightLocation insightLocation = p.determineInsightLocation(getTextBuffer(),
                                                                 getCaretPosition());

    // check which context the caret is in
    int type = getContextType(insightLocation);
    InsightData insightData = null;

    switch (type)
    {
    case ATTRIBUTE_VALUE:
      insightData = new ValueTypeTooltipInsightData(this, insightLocation);
      break;
    }
      
    // An empty result is treated as no insight, so the feedback message is shown instead of an
    // empty tooltip.
    if (insightData != null)
    {
      Object[] dataList = insightData.getData();
      if (dataList.length == 0)
        insightData = null;
    }
 
    if (insightData == null)
    {
      showFeedback(_feedBackString, FEEDBACK_MESSAGE_DELAY);
    }
    else
    {
      hideFeedback();
    }

    return insightData;
  }

  /**
   * Keeps the previous data while the caret remains in an attribute value context and refreshes it
   * in place. Any other context returns null so the tooltip closes. Data of an unrelated type is
   * passed back unchanged.
   */
  public InsightData updateInsightData(BasicEditorPane editorPane,
                                       InsightData lastData)
  {
    if (lastData instanceof XMLTooltipInsightData)
    {
      XMLTooltipInsightData tooltipData =
        (XMLTooltipInsightData)lastData;
      
      InsightParser p = getInsightParser();
      InsightLocation insightLocation =
        p.determineInsightLocation(getTextBuffer(), getCaretPosition());
      
      int type = getContextType(insightLocation);
      
      // check to see if the node context is still of the correct type. if not
      // then invalidate the insight by setting it to null.
      switch (type)
      {
      case ATTRIBUTE_VALUE:
        tooltipData.updateData();
        break;
      default:
        lastData = null;
        break;
      }
    }
    
    return lastData;
  }

  /**
   * Return an instance of InsightView which is used to display the
   * insight information to the user.
   * @return a new tooltip insight view
   */
  public InsightView getInsightView()
  {
    return new TooltipInsightView();
  }

  // a string for display when no insight is available
  private String _feedBackString;
}
