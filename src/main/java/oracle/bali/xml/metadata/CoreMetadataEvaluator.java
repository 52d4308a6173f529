package oracle.bali.xml.metadata;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.ResourceBundle;

import oracle.bali.xml.grammar.resolver.GrammarResolver;

import org.w3c.dom.Node;

/**
 * The evaluator of the items of one MetadataProvider, with the built-in function
 * <code>md:getTranslatedString(key)</code> of the metadata namespace: the string of the default
 * bundle that the metadata names for the key asked about (see
 * {@link XmlMetadataMethods#getDefaultBundle}).
 */
public class CoreMetadataEvaluator extends LayeredMetadataEvaluator
{
  /**
   * @param provider the provider of the items, or null for none
   * @param resolver the resolver of the grammars the keys belong to
   */
  public CoreMetadataEvaluator(MetadataProvider provider, GrammarResolver resolver)
  {
    _provider = provider;
  }

  public Collection getPseudoXmlKeys(Object key)
  {
    // With no provider there are no pseudo keys and no layer info.
    return (_provider == null) ? Collections.EMPTY_LIST : _provider.getPseudoXmlKeys(key);
  }

  protected MetadataInfo getLayerMetadataInfo(Object key, Object itemKey, Node node)
  {
    return (_provider == null) ? null : _provider.getMetadataInfo(key, itemKey);
  }

  protected MetadataFunction resolveFunction(
    String       namespaceURI,
    String       localName,
    MetadataInfo info)
  {
    // Only md:getTranslatedString is handled here. Every other function goes to the superclass.
    if (METADATA_NAMESPACE.equals(namespaceURI) && "getTranslatedString".equals(localName))
      return _translatedString;
    return super.resolveFunction(namespaceURI, localName, info);
  }

  private final MetadataFunction _translatedString = new MetadataFunction()
  {
    public Object evaluate(Map implicitObjects, Object[] args) throws MetadataException
    {
      Object key = implicitObjects.get("key");
      // The bundle comes from the key being evaluated and its node. A key that is not an XmlKey
      // has no bundle.
      ResourceBundle bundle = (key instanceof XmlKey) ?
        XmlMetadataMethods.getDefaultBundle(CoreMetadataEvaluator.this, (XmlKey)key,
                                            (Node)implicitObjects.get("node")) : null;
      // This throws rather than returning null, so a missing bundle reaches the metadata as an
      // error.
      if (bundle == null)
        throw new MetadataException("No default bundle for " + key);
      // The string key must be in the bundle. Otherwise ResourceBundle.getString throws
      // MissingResourceException, not MetadataException.
      return bundle.getString((String)args[0]);
    }

    public Class[] getArgumentTypes()
    {
      // The one argument is the bundle key, a String.
      return new Class[] { String.class };
    }

    public Class getReturnType()
    {
      return String.class;
    }

    public boolean isMacro()
    {
      return false;
    }
  };

  private final MetadataProvider _provider;
}
