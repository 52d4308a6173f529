package oracle.bali.xml.translation;

/**
 * A store of translated strings, each under a key.
 */
public interface TranslationSource
{
  /**
   * Returns the translation stored for a key. A store may return null or "" for a key it
   * does not hold.
   */
  public String getString(String key);

  /**
   * Stores or replaces the translation for a key and saves it.
   */
  public void setString(String key, String value);

  /**
   * Returns true when translations must not be set through this store.
   */
  public boolean isReadOnly();
}
