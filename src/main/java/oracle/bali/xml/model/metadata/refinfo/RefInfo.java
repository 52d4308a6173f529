package oracle.bali.xml.model.metadata.refinfo;

import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.base.binding.BaseDatabindingEditorGui;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Describes the nature of a reference held by a node in an XML document.
 * Implementations validate the node and may take the user to the
 * declaration of the referenced item.
 */
public abstract class RefInfo
{
  /**
   * Constant for the return value of {@link #getErrorLevel}.  A return
   * value of ERROR_LEVEL_ERROR from <code>getErrorLevel()</code>
   * indicates that a node is required to satisfy the refInfo.
   */
  public static final int ERROR_LEVEL_ERROR = 0;

  /**
   * Constant for the return value of {@link #getErrorLevel}.  A return
   * value of ERROR_LEVEL_WARNING from <code>getErrorLevel()</code>
   * indicates that a node is recommended, but not required, to satisfy
   * the refInfo.
   */
  public static final int ERROR_LEVEL_WARNING = 1;

  /**
   * Constant for the return value of {@link #getErrorLevel}.  A return
   * value of ERROR_LEVEL_NONE from <code>getErrorLevel()</code> indicates
   * that a node is not required to conform to the refInfo specification.
   */
  public static final int ERROR_LEVEL_NONE = 2;

  /**
   * Returns the error level; ERROR_LEVEL_ERROR, ERROR_LEVEL_WARNING,
   * or ERROR_LEVEL_NONE.
   *
   * @return the error level
   */
  public abstract int getErrorLevel();

  /**
   * Validates that the specified node satisfies the rules specified by
   * the creator of the refInfo instance.
   *
   * @param context the XML context
   * @param node the node
   *
   * @throws ValidationException if the node is invalid
   */
  public abstract void validate(XmlContext context, Node node)
    throws ValidationException;

  /**
   * Validates that the specified node satisfies the rules specified by
   * the creator of the refInfo instance and the specified value being
   * set into the node is valid.
   *
   * @param context the XML context
   * @param node the node
   * @param value the value
   *
   * @throws ValidationException if the node is invalid
   */
  public abstract void validate(XmlContext context, Node node, Object value)
    throws ValidationException;

  /**
   * Returns true if this <code>RefInfo</code> instance knows where to
   * take the user for the specified node.
   *
   * @param context the XML context
   * @param node the node
   * @return true if this instance knows where to take the user for
   *         the specified node
   */
  public abstract boolean canGoToDeclaration(XmlContext context,
                                             Node node);

  /**
   * Takes the user to the declaration of the item the node refers to.
   *
   * @param context the XML context
   * @param node the node
   */
  public abstract void goToDeclaration(XmlContext context, Node node);

  /**
   * Returns true if the specified node is databound.
   *
   * @param context the XML context
   * @param node the node
   * @return true iff this node is databound
   */
  protected boolean isDatabound(XmlContext context, Node node)
  {
    // Only a GuiXmlContext whose model supports databinding for this node can report it as
    // databound; everything else gives false.
    XmlMetadataResolver res = context.getModel().getXmlMetadataResolver();
    if (res.isDatabindingSupported() && node != null && res.getSupportsDatabinding(node))
    {
      if (context instanceof GuiXmlContext)
      {
        GuiXmlContext guiContext = (GuiXmlContext)context;

        // The GUI registered for DATABINDING_PROPERTY_EDITOR must be a BaseDatabindingEditorGui,
        // or the cast fails.
        BaseDatabindingEditorGui gui =
          (BaseDatabindingEditorGui)guiContext.getGui(XmlUsage.DATABINDING_PROPERTY_EDITOR);

        // For an attribute the owner is its element; for any other node it is the parent node.
        Node owner = node.getNodeType() == Node.ATTRIBUTE_NODE ?
                    ((Attr)node).getOwnerElement() : node.getParentNode();
        return gui.isDatabound(node, owner);
      }
    }
    return false;
  }
}
