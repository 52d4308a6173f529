package oracle.bali.xml.util;

/**
 * Gives the prefix preferred for a namespace when a declaration for it must be added.
 */
public interface DefaultPrefixLookup
{
  /**
   * Returns the preferred prefix for the namespace, or null to declare it as the default
   * namespace.
   */
  public String getDefaultPrefix(String namespaceURI);
}
