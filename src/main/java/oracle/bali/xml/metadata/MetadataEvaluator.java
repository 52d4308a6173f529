package oracle.bali.xml.metadata;

import java.util.Collection;

import org.w3c.dom.Node;

/**
 * Answers metadata items, such as display names, icons and flags, for keys and nodes.
 */
public interface MetadataEvaluator
{
  /**
   * Returns the evaluated value of the item for the key, or null if there is none or its
   * evaluation fails.
   * @param key the key, usually an XmlKey
   * @param itemKey the QualifiedName of the item
   * @param node the node asked about, or null for a question about the key alone
   */
  public Object getMetadataItem(Object key, Object itemKey, Node node);

  /**
   * Returns the extra XmlKeys offered for creation beside the element key; never null.
   */
  public Collection getPseudoXmlKeys(Object key);
}
