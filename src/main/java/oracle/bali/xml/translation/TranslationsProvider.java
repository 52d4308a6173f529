package oracle.bali.xml.translation;

import oracle.bali.xml.metadata.XmlKey;

import org.w3c.dom.Attr;

/**
 * Metadata for a translatable attribute: the attribute's value is the key of its translation,
 * kept in a TranslationSource.
 */
public interface TranslationsProvider
{
  /**
   * Returns the store that holds the translations for the attribute, or null.
   */
  public TranslationSource getTranslationSource(Attr attr, XmlKey key);

  /**
   * Returns true if the attribute's value is the key of a translation; false makes the validator
   * warn that the attribute is not from a translatable resource.
   */
  public boolean isTranslated(Attr attr, XmlKey key);
}
