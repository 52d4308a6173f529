package oracle.bali.xml.model.metadata;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.MetadataEvaluator;

import org.w3c.dom.Node;

/**
 * This class defines the static metadata methods for the refInfo
 * metadata namespace.
 */
public class XmlModelMetadataMethods
{
  /**
   * Returns the refInfo metadata item for an XML model item.
   *
   * @param eval MetadataEvaluator to use
   * @param key key to get the metadata item for
   * @param node node to get the metadata item for
   * @return the refInfo metadata item, or null if an error occurs
   */
  public static Object getRefInfo(MetadataEvaluator eval, Object key,
                                  Node node)
  {
    // The refInfo item is looked up under this fixed namespace and local name.
    QualifiedName itemKey =
      QualifiedName.getQualifiedName("http://xmlns.oracle.com/bali/xml/metadata/model", "refInfo");
    Object val = eval.getMetadataItem(key, itemKey, node);
    // Only the return sits inside the try, so errors thrown by getMetadataItem are not caught here
    // and reach the caller; on success the value is returned unchanged, including null.
    try
    {
      return val;
    }
    catch (Exception ce)
    {
      System.err.println("Error getting metadata for key " + key +
              ", node " + node +
              ", itemKey Qualified Name http://xmlns.oracle.com/bali/xml/metadata/model:refInfo");
      System.err.println("Value from evaluator is " + val);
      ce.printStackTrace();
    }
    return null;
  }
}
