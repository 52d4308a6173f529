package oracle.bali.xml.gui.base.inspector;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ListCellRenderer;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.util.AttributeValueUtils;
import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.util.AttributeValueItem;
import oracle.bali.xml.util.DefaultAttributeValueItem;

import org.w3c.dom.Attr;

/**
 * The property inspector's gui of a context: it offers the values an attribute may take.
 */
public class BaseInspectorGui extends XmlGui
{
  /**
   * Creates the property inspector gui of the context.
   */
  public BaseInspectorGui(GuiXmlContext context)
  {
    super(context, XmlUsage.PROPERTY_INSPECTOR);
    // The context is kept so that each call reaches the model the context holds at that time.
    _context = context;
  }

  /**
   * Returns the values offered for the attribute, as AttributeValueItems: those its grammar
   * declaration allows, if they are few (an enumeration, a boolean, a fixed value). The caller
   * holds the model's read lock.
   *
   * @return the values; empty when the grammar offers none
   */
  public Set getAttributeValues(Attr attr)
  {
    // A HashSet does not keep the sorted order of the grammar's values, so a caller that shows
    // them in order must sort.
    Set items = new HashSet();
    XmlModel model = _context.getModel();
    // A component that is not an attribute definition, or no component, gives an empty set, never
    // null.
    GrammarComponent component = model.getGrammarComponent(model.getNodeXmlKey(attr));
    if (component instanceof AttributeDef)
    {
      // A fixed value takes the place of the type's values; see AttributeValueUtils.
      Iterator values = AttributeValueUtils.getAttributeValues((AttributeDef)component).iterator();
      while (values.hasNext())
        items.add(new DefaultAttributeValueItem((String)values.next()));
    }
    return items;
  }

  /**
   * Returns the renderer that shows the item in a list of the attribute's values, or null for
   * the list's own; this inspector has no renderers of its own.
   */
  public ListCellRenderer getCustomListCellRenderer(Attr attr, AttributeValueItem item)
  {
    return null;
  }

  private final GuiXmlContext _context;
}
