package oracle.bali.xml.editor.insight;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

import oracle.bali.xml.dom.buffer.ParserConfiguration;
import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.bali.xml.editor.insight.data.AttributeItem;
import oracle.bali.xml.editor.insight.data.AttributeValueItemItem;
import oracle.bali.xml.editor.insight.parser.InsightLocation;
import oracle.bali.xml.editor.insight.parser.InsightParser;
import oracle.bali.xml.editor.insight.tooltip.XMLTooltipInsightProvider;
import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.base.inspector.BaseInspectorGui;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlUsage;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.insight.InsightData;
import oracle.javatools.editor.insight.InsightView;
import oracle.javatools.editor.insight.ListDataItem;
import oracle.javatools.editor.insight.ListDataItemCellRenderer;
import oracle.javatools.editor.insight.ListInsightView;

/**
 * Completion (list) insight for XML: picks insight data by the context type found at the caret,
 * and falls back to a tooltip or a feedback message when no items exist.
 */
public class XMLCompletionInsightProvider extends AbstractXMLInsightProvider {
  /**
   * Constructor
   * 
   * @param xmlContext 
   * @param parserConfiguration 
   */
  public XMLCompletionInsightProvider(XmlContext xmlContext, 
                                      ParserConfiguration parserConfiguration) {
    super(xmlContext, parserConfiguration);
  }
  
  /**
   * Assigns an <code>ValueInsightData</code> object to run when a 
   * attribute value is being edited.
   * 
   * @param valueInsight Value insight data to run
   */
  public void setValueInsightData(ValueInsightData valueInsight) {
    _valueInsight = valueInsight;
  }

  /**
   * Returns the <code>ValueInsightData</code> object to run when a 
   * attribute value is being edited.
   * 
   * @return The objects being used
   */
  public ValueInsightData getValueInsightData() {
    return _valueInsight;
  }

  /**
   * Assigns the XMLTooltipInsightProvider to show an insight when no
   * completion data is available for an attribute value.
   * 
   * @param tooltipProvider Tooltip insight provider
   */
  public void setXMLTooltipInsightProvider(XMLTooltipInsightProvider tooltipProvider){
    _tooltipProvider = tooltipProvider;
  }

  /**
   * Returns the XMLTooltipInsightProvider used to show an insight when no
   * completion data is available for an attribute value.
   * 
   * @return The XMLTooltipInsightProvider being used
   */
  public XMLTooltipInsightProvider getXMLTooltipInsightProvider(){
    return _tooltipProvider;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Insight Building methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * The type of insight...
   * 
   * @return The type of insight 
   */
  @Override
  public int getInsightType() {
    // list insight
    return 1;
  }
  
  /**
   * Shows the insight.
   * 
   * @param wasAutoInvoked Was the insight automatically invoked ? If false
   * then the user demanded the insight to be shown
   */
  @Override
  public void showInsight(boolean wasAutoInvoked) {
    // The flag is always passed as false, so an auto-invoked request is handled the same way as
    // one the user asked for.
    super.showInsight(false);
  }
  
  /**
   * Tells the <code>InsightController</code> whether only an exact
   * string match should be chosen.
   * 
   * @param data The insight data.
   * @return true for element end tag insight data, false otherwise
   */
  @Override
  protected boolean isExactMatchSupported(InsightData data) {
    // Only end-tag completion asks for an exact match; instanceof already yields false for null,
    // so the null check adds nothing.
    if( data != null && data instanceof ElementEndTagInsightData ) {
      return true;
    } else {
      return false;    
    }
  }

  /**
   * Determines whether we have bumped on a char that makes insight show up...
   * @param typedChar The char being typed.
   * @return If true, that char should be handled by the insight...
   */
  @Override
  public  boolean isInsightTriggerChar(char typedChar) {
    // These characters open a tag, split a prefix from a local name, or start a new attribute; '/'
    // starts an end tag and '"' opens an attribute value.
    if( typedChar == '<' || typedChar == ':' || typedChar == ' ' ) {
      return true;
    } else if( typedChar == '/' ) {
      return true;
    } else if( typedChar == '"' ) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns the insight view, rendering the items of the list.
   * 
   * @return View renderer
   */
  @Override
   public InsightView getInsightView() {
    return new ListInsightView(new Renderer());
  }
  
  /**
   * Returns the insight data provided by this insight. If there is none,
   * shows the tooltip insight for attribute values or a feedback message.
   * 
   * @param editorPane 
   * @return The insight data result.
   */
  @Override
   public final InsightData getInsightData(BasicEditorPane editorPane) {
    InsightParser parser = getInsightParser();
    // The context is always recomputed from the current buffer and caret; no location from an
    // earlier call is reused.
    InsightLocation insightLocation = parser.determineInsightLocation(getTextBuffer(),
                                                                      getCaretPosition());
    int contextType = getContextType(insightLocation);
    InsightData insightData = getInsightDataImpl(editorPane, insightLocation, contextType);
    if( insightData != null ) {
      Object[] dataList = insightData.getData();
      // A data object with no items is treated as no data, so the fallback below runs instead of
      // an empty list.
      if( dataList.length == 0 ) {
        insightData = null;
      }
    }

    if( insightData == null ) {
      // In an attribute value, a tooltip provider, when set, is shown instead of the "no
      // insight" message.
      if( contextType == ATTRIBUTE_VALUE && _tooltipProvider != null ) {
        _tooltipProvider.showInsight();
      } else {
        showFeedback(_feedBackString, FEEDBACK_MESSAGE_DELAY);
      }
    } else {
      // Any earlier "no insight" message is cleared once real items are found.
      hideFeedback();
    }
    return insightData;
  }
  
  /**
   * Returns the updated insight data for the current caret position.
   *
   * @param editorPane 
   * @param lastData 
   *
   * @return InsightData 
   */
  @Override
  public final InsightData updateInsightData(BasicEditorPane editorPane, InsightData lastData) {                  
    InsightParser parser = getInsightParser();
    InsightLocation insightLocation = parser.determineInsightLocation(getTextBuffer(),
                                                                      getCaretPosition());
    int contextType = getContextType(insightLocation);
    return updateInsightDataImpl(editorPane, lastData, insightLocation,contextType);
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // Protected Interface
  ///////////////////////////////////////////////////////////////////////////
  
  /**
   * Sub-classes to return specific results , based on the location provided
   * 
   * @param editorPane 
   * @param insightLocation 
   * @param contextType 
   * @return The insight data result, may be null
   */
  protected InsightData getInsightDataImpl(BasicEditorPane editorPane, InsightLocation insightLocation, int contextType) {
    InsightData insightData = null;
    // Context types other than the ones below give null, and getInsightData then shows the
    // feedback message.
    switch( contextType ) {
      case ELEMENT_NAME:
        insightData = new ElementInsightData(this, insightLocation, false);
        break;
      case ELEMENT_LOCAL_NAME:
        insightData = new ElementInsightData(this, insightLocation, true);
        break;
      case ATTRIBUTE_NAME:
        insightData = new AttributeInsightData(this, insightLocation, false, supportsAttributeNamespaceInsight());
        break;
      case ATTRIBUTE_LOCAL_NAME:
        insightData = new AttributeInsightData(this, insightLocation, true, supportsAttributeNamespaceInsight());
        break;
      case ATTRIBUTE_VALUE:
        insightData = _getAttributeValueInsightData(insightLocation);
        break;
      case ELEMENT_END_TAG:
        insightData = new ElementEndTagInsightData(this, insightLocation);
        break;
      case TEXT:
        insightData = new TextInsightData(this, insightLocation);
        break;
    }
    return insightData;
  }
  
  /**
   * Can be overwritten by subclasses for custom behavior.
   * If the last insight data fits the current context it is updated,
   * otherwise new insight data is created for the context.
   * 
   * @param editorPane 
   * @param lastData 
   * @param insightLocation 
   * @param contextType The current context
   * @return The insight data result, may be null
   */
  protected InsightData updateInsightDataImpl(BasicEditorPane editorPane,
                                              InsightData lastData,
                                              InsightLocation insightLocation,
                                              int contextType){
    // Data from another provider is returned unchanged; when the context type is not handled, the
    // result is null.
    if( lastData instanceof XMLInsightData ) {
      XMLInsightData insightData =  (XMLInsightData)lastData;
      switch( contextType ) {
        case ELEMENT_NAME:
          // The existing data is refreshed only when its local-name mode matches the context;
          // otherwise a new object replaces it, because that mode is set in the constructor.
          if( insightData instanceof ElementInsightData && 
              !(((ElementInsightData)insightData).inLocalNameMode()) ) {
            insightData.updateData();
          } else {
            insightData = new ElementInsightData(this, insightLocation, false);
          }
          break;
        case ELEMENT_LOCAL_NAME:
          if( insightData instanceof ElementInsightData && 
              (((ElementInsightData)insightData).inLocalNameMode()) ) {
            insightData.updateData();
          } else {
            insightData = new ElementInsightData(this, insightLocation, true);
          }
          break;
        case ATTRIBUTE_NAME:
          if( insightData instanceof AttributeInsightData && 
              !(((AttributeInsightData)insightData).inLocalNameMode()) ) {
            insightData.updateData();
          } else {
            insightData = new AttributeInsightData(this, insightLocation, false, supportsAttributeNamespaceInsight());
          }
          break;
        case ATTRIBUTE_LOCAL_NAME:
          if( insightData instanceof AttributeInsightData &&
              ((AttributeInsightData)insightData).inLocalNameMode()) {
            insightData.updateData();
          } else {
            insightData = new AttributeInsightData(this, insightLocation, true, supportsAttributeNamespaceInsight());
          }
          break;
        case ATTRIBUTE_VALUE:
          // Any ValueInsightData is refreshed in place, whether it is the configured one or the
          // default.
          if( insightData instanceof ValueInsightData ) {
            insightData.updateData();
          } else {
            insightData = _getAttributeValueInsightData(insightLocation);
          }
          break;
        case ELEMENT_END_TAG:
          if( insightData instanceof ElementEndTagInsightData ) {
            insightData.updateData();
          } else {
            insightData = new ElementEndTagInsightData(this, insightLocation);
          }
          break;
        case TEXT:
          if( insightData instanceof TextInsightData ) {
            // Text data is given the new location before it refreshes; the other kinds call
            // updateData without a location.
            TextInsightData textData = (TextInsightData)insightData;
            textData.updateInsightLocation(insightLocation);
            textData.updateData();
          } else {
            insightData = new TextInsightData(this, insightLocation);
          }
          break;
        default:
          insightData = null;
          break;
      }
    
      return insightData;
    } else {
      return lastData;
    }
  }

  /**
   * Whether to support attribute namespace insight. That is, whether if there
   * are attributes of the form "ns:attr" to show the namespace item "ns:" 
   * when the caret is immediately after the ':'. 
   * 
   * By default is turned on.
   *
   * @return boolean 
   */
  protected boolean supportsAttributeNamespaceInsight() {
    return true;
  }
  
  /**
   * Gets the default <code>ValueInsightData</code> to show when
   * editing an attribute value if none is set. Defaults to an instance of
   * <code>EnumerationValueInsightData</code>
   * 
   * @param insightLocation The current insight location
   * @return The default enumeration insight
   */
  protected ValueInsightData getDefaultValueInsightData(InsightLocation insightLocation) {
    // Created on first use and reused afterwards, so every call returns the same shared instance,
    // initialized again each time.
    if( _enumerationValueInsight == null ) {
      _enumerationValueInsight = new EnumerationValueInsightData();
    }
    return _enumerationValueInsight;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Inner Class
  ///////////////////////////////////////////////////////////////////////////
  private class Renderer extends ListDataItemCellRenderer {
    
    /**
     * Items with a custom renderer from the property inspector use that renderer; every other item
     * gets the default cell, shown in bold when it is a required attribute.
     */
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      if( value instanceof AttributeValueItemItem ) {
        AttributeValueItemItem item = (AttributeValueItemItem)value;
        // Assumes the context is a GuiXmlContext with a BaseInspectorGui for PROPERTY_INSPECTOR;
        // otherwise the cast throws.
        GuiXmlContext context = (GuiXmlContext) getXmlContext();
        BaseInspectorGui gui = (BaseInspectorGui) context.getGui(XmlUsage.PROPERTY_INSPECTOR);
        ListCellRenderer renderer = gui.getCustomListCellRenderer(item.getAttribute(),item.getItem());
        if( renderer != null ) {
          return renderer.getListCellRendererComponent(list, value, index, isSelected,   cellHasFocus);
        }
      }
    
      // No custom renderer, render default
      Component c = super.getListCellRendererComponent(list, value, 
                                                      index, isSelected,
                                                      cellHasFocus);
      // The renderer component is reused for every cell, so the flag is reset here before
      // getPreferredSize reads it.
      _required = false;
      
      // Falls back to the list font when the component has no font of its own.
      Font f = c.getFont();
      if( f == null ) {
        f = list.getFont();
      }
      
      // Required attributes are shown in bold
      if ((value instanceof AttributeItem) &&
          ((AttributeItem)value).isRequired()) {
        _required = true;
        if (!f.isBold()) {
          f = f.deriveFont(Font.BOLD);
        }
      }
      
      c.setFont(f);
      return c;
    }
      
      /**
       * Measures required items with the bold font.
       */
      @Override
      public Dimension getPreferredSize() {
        
        // The size is measured with the bold font, then the previous font is put back, so that
        // required items are not clipped.
        if( _required ) {
          Font f = getFont();
          if( f != null && !f.isBold() ) {
            Font newFont = f.deriveFont(Font.BOLD);
            setFont(newFont);
            Dimension d = super.getPreferredSize();
            setFont(f);
            return d;
          }
        }            
        return super.getPreferredSize();
      }

      @Override
      public Object getPrototypeCell(JList list, ListModel listModel) {
        // Picks the widest item as the prototype, measuring required attributes in bold and adding
        // the icon width plus the gap; an empty model gives null.
        ListDataItem largestItem = null;
        int displayWidth = 0;
        Font font = list.getFont();
        FontMetrics metrics = list.getFontMetrics(font);
        Font requiredFont = null;
        FontMetrics requiredMetrics = null;
        for (int i = 0, numElements = listModel.getSize(); i < numElements; ++i) {
          FontMetrics measureMetrics = metrics;
          // Assumes every model element is a ListDataItem; any other type throws
          // ClassCastException.
          ListDataItem item = (ListDataItem)listModel.getElementAt(i);
          if (item instanceof AttributeItem) {
            AttributeItem ai = (AttributeItem)item;
            if (ai.isRequired()) {
              if (requiredMetrics == null) {
                requiredFont = font.deriveFont(Font.BOLD);
                requiredMetrics = list.getFontMetrics(requiredFont);
              }
              measureMetrics = requiredMetrics;
            }
          }
          int elementWidth = measureMetrics.stringWidth(item.getDisplayText());
          Icon icon = item.getIcon();
          if (icon != null) {
            elementWidth += getIconTextGap() + icon.getIconWidth();
          }
          if (elementWidth > displayWidth) {
            displayWidth = elementWidth;
            largestItem = item;
          }
        }
        return largestItem;
      }

    boolean _required = false;
  }
  
  /**
   * Shown for 5000 ms when there are no items and the tooltip is not used.
   */
  private String _feedBackString = XMLLanguageModule.getXMLEditorResource(RESOURCE_KEY_NO_INSIGHT);

  private static final String RESOURCE_KEY_NO_INSIGHT = "XMLEDITOR.INSIGHT.NO_INSIGHT";
  private static final int    FEEDBACK_MESSAGE_DELAY = 5000;
  private ValueInsightData _valueInsight;
  private XMLTooltipInsightProvider _tooltipProvider;
  private EnumerationValueInsightData _enumerationValueInsight;
  
  
  /**
   * Gets value insight data
   * 
   * @param insightLocation The current insight location
   * @return The computed value insight data
   */
  private ValueInsightData _getAttributeValueInsightData(InsightLocation insightLocation) {
    // The configured value insight is used only when it returns items; otherwise the default
    // enumeration insight takes its place, even if the default is empty.
    ValueInsightData insightData = getValueInsightData();
    if (insightData != null) {
      insightData.initialize(this, insightLocation);
      Object[] dataList = insightData.getData();
      if( dataList.length == 0 ) {
        insightData = null;
      }
    }
    
    if( insightData == null ) {
      ValueInsightData defaultData = getDefaultValueInsightData(insightLocation);
      if( defaultData != null ) {
        defaultData.initialize(this, insightLocation);
        insightData = defaultData;
      }
    }
    return insightData;
  }
  
}
