package oracle.bali.xml.util;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * A property editor that is told where the value it edits comes from (the older form of
 * {@link oracle.bali.xml.model.metadata.ContextualPropertyEditor}).
 *
 * @see oracle.bali.xml.model.metadata.PropertyEditorContext#setContext
 */
public interface ContextualPropertyEditor
{
  /**
   * Sets the context of the value being edited; all four null clears it.
   */
  public void setContext(XmlContext context, XmlKey key, Node node, Node ownerNode);
}
