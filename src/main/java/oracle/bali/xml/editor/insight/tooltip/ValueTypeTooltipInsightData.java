/*
 * Builds tooltip data for an attribute value. At construction it takes the last element
 * declaration from the insight location, finds the attribute under the caret, looks up that
 * attribute in the grammar definition of the element and, if the attribute's simple type is named,
 * makes one data item for it. getData returns that array of zero or one item, getListModel wraps
 * it in a cached list model, and updateData empties it once the caret leaves the value token.
 */
package oracle.bali.xml.editor.insight.tooltip;

import java.util.List;

import javax.swing.ListModel;

import oracle.bali.xml.dom.buffer.parser.AttributeDeclarations;
import oracle.bali.xml.dom.buffer.parser.ElementDeclaration;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.editor.insight.InsightUtils;
import oracle.bali.xml.editor.insight.parser.InsightLocation;
import oracle.bali.xml.editor.insight.tooltip.data.ValueTypeTooltipDataItem;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.SimpleType;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.editor.insight.TooltipDataItem;
import oracle.javatools.editor.insight.TooltipDataItemListModel;

public class ValueTypeTooltipInsightData extends XMLTooltipInsightData
{
  protected ValueTypeTooltipInsightData(XMLTooltipInsightProvider insight,
                                        InsightLocation insightLocation)
  {
    _insight = insight;
    _insightLocation = insightLocation;
    // Filled eagerly so a caller can test getData for an empty result right after construction.
    _fillDataList();
  }

  public ListModel getListModel()
  {
    return _buildListModel();
  }

  public Object[] getData()
  {
    return _insightDataList;
  }

  public void updateData()
  {
    ReadTextBuffer textBuffer = _insight.getTextBuffer();
    int caretOffset = _insight.getCaretPosition();
    int startOffset;
    // Scans back from the character before the caret to the nearest '=' or quote; if none is found
    // the loop ends at -1 and the increment gives 0.
    for (startOffset = caretOffset - 1; startOffset >= 0; startOffset--)
    {
      if (textBuffer.getChar(startOffset) == '=' ||
          textBuffer.getChar(startOffset) == '\"')
        break;
    }
    startOffset++;
    int endOffset;
    // Scans forward to whitespace, '=', '<', '>', a quote or the end of the buffer.
    for (endOffset = startOffset; endOffset < textBuffer.getLength();
         endOffset++)
    {
      if (textBuffer.getChar(endOffset) == ' ' ||
          textBuffer.getChar(endOffset) == '\t' ||
          textBuffer.getChar(endOffset) == '\n' ||
          textBuffer.getChar(endOffset) == '=' ||
          textBuffer.getChar(endOffset) == '<' ||
          textBuffer.getChar(endOffset) == '>' ||
          textBuffer.getChar(endOffset) == '\"')
        break;
    }
    // For 'a="xs"' starting at 0 with the caret at 4, the back scan stops at the quote at 2, so
    // start is 3, and the forward scan stops at the quote at 5; 4 lies in 3 to 5, so the data is
    // kept.
    if (caretOffset >= startOffset && caretOffset <= endOffset)
      ; // we're still in the token so there is no need to reset the data items
    else
      _clearData();
  }

  private void _clearData()
  {
    // An already empty array is kept; dropping the model makes the next getListModel wrap the
    // empty array.
    if (_insightDataList == null || _insightDataList.length > 0)
      _insightDataList = new TooltipDataItem[0];
    _listModel = null;
  }

  private TooltipDataItemListModel _buildListModel()
  {
    // The model is built once and reused until _clearData discards it.
    if (_listModel == null)
      _listModel = new TooltipDataItemListModel(_insightDataList);
    return _listModel;
  }

  private void _fillDataList()
  {
    // create at most one data item, for the type of the attribute at the caret
    TooltipDataItem item = null;
    List declarations = _insightLocation.getElementDeclarations();
    if (declarations.size() > 0)
    {
      int caretPosition = _insight.getCaretPosition();
      // The last declaration is the tag whose attributes are checked for the caret.
      int lastIndex = declarations.size() - 1;
      ElementDeclaration elementDecl =
        (ElementDeclaration)declarations.get(lastIndex);
      ResolvedName attrName = null;
      AttributeDeclarations attributes =
        elementDecl.getAttributeDeclarations();
      int attrIndex =
        InsightUtils.getAttributeAtCaretPosition(attributes, caretPosition);
      // -1 means the caret is on no attribute, leaving the item null.
      if (attrIndex != -1)
        attrName = attributes.getResolvedName(attrIndex);
      if (attrName != null)
      {
        String namespace = attrName.getNamespace();
        String localName = attrName.getLocalName();
        if (localName != null && localName.length() > 0)
        {
          // look up the attribute definition in the parent element's
          // definition to find the attribute's type
          ElementDef parentElementDef =
            InsightUtils.getElementDef(_insight.getGrammarProvider(),
                                       declarations, lastIndex);
          if (parentElementDef != null)
          {
            AttributeDef attributeDef =
              parentElementDef.getAttributeDefByName(namespace, localName);
            if (attributeDef != null)
            {
              SimpleType attType = attributeDef.getType();
              // An attribute whose type is missing or unnamed yields no item.
              if (attType != null && attType.getName() != null)
                item = new ValueTypeTooltipDataItem(attType);
            }
          }
        }
      }
    }

    // Any failed lookup leaves an empty array, which the provider treats as no insight.
    if (item == null)
      _insightDataList = new TooltipDataItem[0];
    else
    {
      _insightDataList = new TooltipDataItem[1];
      _insightDataList[0] = item;
    }
  }

  private XMLTooltipInsightProvider _insight;
  private TooltipDataItemListModel _listModel;
  private InsightLocation _insightLocation;
  private TooltipDataItem[] _insightDataList;
}
