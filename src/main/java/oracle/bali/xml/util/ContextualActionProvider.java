package oracle.bali.xml.util;

/**
 * Metadata, or a context-wide provider, that gives actions for the nodes under the user's
 * hand, such as those of a context menu.
 *
 * @see oracle.bali.xml.model.XmlMetadataResolver#getContextualActionProvider
 * @see oracle.bali.xml.model.XmlContext#registerGlobalContextualActionProvider
 */
public interface ContextualActionProvider
{
}
