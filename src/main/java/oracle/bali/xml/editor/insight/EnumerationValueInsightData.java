/*
 * Supplies the value choices for an attribute value being completed and turns a chosen item into
 * the text to insert. First, under the model's read lock, it looks up the DOM element at the
 * caret. If that element starts at the same offset as the parsed declaration and already has the
 * attribute, values come from the property inspector's metadata. Otherwise values come from the
 * grammar's attribute definition, so the result can be empty when neither source yields any.
 */
package oracle.bali.xml.editor.insight;

import java.beans.PropertyVetoException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.parser.AttributeDeclarations;
import oracle.bali.xml.dom.buffer.parser.ElementDeclaration;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.editor.insight.data.AttributeValueItemItem;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.base.inspector.BaseInspectorGui;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.util.AttributeValueItem;
import oracle.javatools.editor.insight.ListDataItem;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XMLInsightData implementation for Enumeration Values.
 */
public class EnumerationValueInsightData extends ValueInsightData
{

  /**
   * Returns the items in sorted order. Once the attribute is found in the DOM, the set becomes
   * non-null even when the inspector supplies no values, so grammar values are used only when that
   * point was never reached.
   */
  public ListDataItem[] getListDataItems(
    QualifiedName attrQName
  , ElementDef parentElementDef
  , AttributeDef attributeDef
  , ElementDeclaration elementDecl
  , AttributeDeclarations attributes
  , int attrIndex
  , int caretPosition
  )
  {
    TreeSet listData = null;
    
    XmlContext xmlContext = this.getProvider().getXmlContext();
    
    if (xmlContext != null)
    {
      XmlModel xmlModel = xmlContext.getModel();
      
      DomModel domModel = xmlModel.getDomModel();
      
      // The read lock covers every DOM lookup and is released in the finally block even if a
      // lookup throws.
      xmlModel.acquireReadLock();
      
      try
      {
        DomPosition domPos = domModel.getDomPosition(caretPosition);
        
        if (domPos != null)
        {
          Node nodeAtCaretPosition = domPos.getTargetNode();
          // if we have no node, or the node is not an element then don't proceed
          if (nodeAtCaretPosition != null && nodeAtCaretPosition.getNodeType() == Node.ELEMENT_NODE)
          {
            // check if the caret position is on the same element that was matched by the parse
            Element element = (Element)nodeAtCaretPosition;
            // The offset just before the DOM element is compared with the parsed element's start
            // offset, so inspector values are used only when both refer to the same tag.
            int elementStartOffset = domModel.getTextOffset(DomPositionFactory.createDomPosition(element, DomPosition.BEFORE));

            ElementLocator elementLocator = elementDecl.getElementLocator();
            if (elementLocator.getStartOffset() == elementStartOffset)
            {
              // see if we have an attribute with the given qname
              Attr attr = element.getAttributeNodeNS(attrQName.getNamespace(), attrQName.getName());
              
              if (attr != null)
              {
                listData = new TreeSet();

                // now ask the property inspector for metadata-specified values 
                BaseInspectorGui gui = (BaseInspectorGui)((GuiXmlContext)xmlContext).getGui(XmlUsage.PROPERTY_INSPECTOR);
                Set metadataValues = gui.getAttributeValues(attr);
                if (metadataValues != null)
                {
                  for (Iterator iter = metadataValues.iterator(); iter.hasNext();)
                  {
                    AttributeValueItem value = (AttributeValueItem) iter.next();
                    
                    // Values without display text are skipped and never appear in the list.
                    if (value.getDisplayText() != null)
                    {
                      listData.add(new AttributeValueItemItem(value, attr));
                    }                       
                  }            
                }
              }
            }
          }
        }      
      }
      finally
      {
        xmlModel.releaseReadLock();
      }
    }
    
    if (listData == null)
    {
      listData = new TreeSet();

      if (attributeDef != null)
      {
        InsightUtils.getAttributeValues(attributeDef, listData);
      }
    }

    ListDataItem[] insightDataList = new ListDataItem[listData.size()];
    listData.toArray(insightDataList);

    return insightDataList;
  }

  /**
   * Inspector-backed items produce their text through the value's own selection, and a veto from
   * it yields null instead of text; all other items fall back to the superclass.
   */
  protected String getSelectedText(Object selectedObject)
  {
    if (selectedObject instanceof AttributeValueItemItem)
    {
      AttributeValueItem item = ((AttributeValueItemItem) selectedObject).getItem();

      try
      {
        return item.selectValue();
      }
      catch (PropertyVetoException e)
      {
        return null;
      }
    }
    else
    {
      return super.getSelectedText(selectedObject);
    }
  }

}
