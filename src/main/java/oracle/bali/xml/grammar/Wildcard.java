package oracle.bali.xml.grammar;

/**
 * A particle, or an attribute wildcard, standing for any element or attribute of some
 * namespaces.
 */
public interface Wildcard extends Particle
{
  /** The matching node must be declared and valid. */
  public static final int PROCESS_STRICT = 0;

  /** The matching node is checked if it is declared. */
  public static final int PROCESS_LAX = 1;

  /** The matching node is not checked. */
  public static final int PROCESS_SKIP = 2;

  /**
   * Returns one of the PROCESS constants.
   */
  public int getProcessingRule();

  /**
   * Returns true if the wildcard allows the given namespace; null (or "") is no namespace.
   */
  public boolean allowsNamespace(String namespace);
}
