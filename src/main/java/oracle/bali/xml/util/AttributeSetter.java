package oracle.bali.xml.util;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * Stores the value of an attribute through means of its own, in place of setting the DOM
 * attribute.
 *
 * @see oracle.bali.xml.model.XmlMetadataResolver#getAttributeSetter
 */
public interface AttributeSetter
{
  /**
   * Sets the value of the attribute of the key on its owner node.
   *
   * @param context the context of the model
   * @param key the key of the attribute
   * @param attr the attribute, or null if it is not in the document
   * @param ownerNode the node that owns the attribute
   * @param value the new value; null resets the attribute to its default, "" sets it empty
   * @return true if the value was set
   */
  public boolean setAttribute(XmlContext context, XmlKey key, Attr attr, Node ownerNode,
                              String value);
}
