package oracle.bali.xml.util;

/**
 * Gives the namespace that a preferred prefix stands for.
 */
public interface DefaultNamespaceLookup
{
  /**
   * Returns the namespace preferred for the prefix, or null if there is none.
   */
  public String getDefaultNamespace(String prefix);
}
