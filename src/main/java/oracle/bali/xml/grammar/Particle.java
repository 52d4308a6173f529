package oracle.bali.xml.grammar;

/**
 * A part of a content model: an element definition, a wildcard or a content group, with the
 * number of times it may occur.
 */
public interface Particle extends GrammarComponent
{
  /**
   * Returns the least number of occurrences.
   */
  public int getMinOccurs();

  /**
   * Returns the greatest number of occurrences, or -1 for unbounded.
   */
  public int getMaxOccurs();
}
