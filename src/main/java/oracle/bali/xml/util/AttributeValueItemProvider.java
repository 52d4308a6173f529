package oracle.bali.xml.util;

/**
 * Metadata that gives the items offered for the value of an attribute, in place of those of
 * its grammar.
 *
 * @see oracle.bali.xml.model.XmlMetadataResolver#getAttributeValueProvider
 */
public interface AttributeValueItemProvider
{
}
