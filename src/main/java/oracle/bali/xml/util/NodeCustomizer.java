package oracle.bali.xml.util;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * Edits a node through means of its own, such as a dialog.
 *
 * @see oracle.bali.xml.model.XmlMetadataResolver#getCustomizer
 */
public interface NodeCustomizer
{
  /**
   * Edits the node; returns false if the user cancelled, so that the change is rolled back.
   */
  public boolean customizeNode(XmlContext context, Node node, XmlKey key);

  /**
   * Returns true if this customizer can edit the node.
   */
  public boolean isNodeCustomizable(XmlContext context, Node node, XmlKey key);
}
