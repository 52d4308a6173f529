package oracle.bali.xml.util;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * Finishes a node that was just created, e.g. by asking the user for its values.
 *
 * @see oracle.bali.xml.model.XmlMetadataResolver#getCreationWizard
 */
public interface NodeCreator
{
  /**
   * Finishes the new node for the key, to be inserted at the position, and returns the node to
   * insert: the one given or another.
   */
  public Node createNode(XmlContext context, XmlKey key, DomPosition pos, Node node);
}
