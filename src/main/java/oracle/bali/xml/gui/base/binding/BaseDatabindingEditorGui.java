package oracle.bali.xml.gui.base.binding;

import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.XmlUsage;

import org.w3c.dom.Node;

/**
 * The gui that edits data bindings: values given as an expression, ${...} or #{...}.
 */
public class BaseDatabindingEditorGui extends XmlGui
{
  /**
   * Creates the databinding gui of the context.
   */
  public BaseDatabindingEditorGui(GuiXmlContext context)
  {
    super(context, XmlUsage.DATABINDING_PROPERTY_EDITOR);
  }

  /**
   * Returns true if the value of the node, an attribute's value or an element's text, is a
   * binding expression.
   *
   * @param node the attribute or element
   * @param owner the attribute's element, or the element's parent
   */
  public boolean isDatabound(Node node, Node owner)
  {
    // For an element, the text content includes the text of all its descendants.
    String value = node.getTextContent();
    if (value == null)
      return false;
    // Surrounding whitespace is ignored. Only the ends are checked: " ${a.b} " and "${a} + ${b}"
    // count, but "{a}" and "${a} x" do not.
    value = value.trim();
    return (value.startsWith("${") || value.startsWith("#{")) && value.endsWith("}");
  }
}
