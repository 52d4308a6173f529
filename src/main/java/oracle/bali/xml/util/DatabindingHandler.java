package oracle.bali.xml.util;

/**
 * Metadata that marks a node, or every attribute of a namespace, as able to hold a data
 * binding.
 *
 * @see oracle.bali.xml.model.XmlMetadataResolver#getDatabindingHandler
 */
public interface DatabindingHandler
{
}
