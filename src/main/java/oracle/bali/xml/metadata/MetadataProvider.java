package oracle.bali.xml.metadata;

import java.util.Collection;

/**
 * Gives the raw metadata items that a MetadataEvaluator evaluates. An application hands one
 * to its model.
 */
public interface MetadataProvider
{
  /**
   * Returns the raw item for exactly this key, or null if there is none.
   * @param key the key, usually an XmlKey
   * @param itemKey the QualifiedName of the item
   */
  public LayeredMetadataEvaluator.MetadataInfo getMetadataInfo(Object key, Object itemKey);

  /**
   * Returns the extra XmlKeys offered for creation beside the element key; never null.
   */
  public Collection getPseudoXmlKeys(Object key);

  /**
   * Returns the function that the items of this provider may call by that namespace and local
   * name, or null.
   */
  public MetadataFunction getFunction(String namespaceURI, String localName);
}
