package oracle.bali.xml.grammar;

/**
 * A part of a grammar: a grammar itself, an element or attribute definition, a type or a
 * particle of a content model.
 */
public interface GrammarComponent
{
  /**
   * Returns the local name, or null for a component without one, such as an anonymous type,
   * a wildcard or a content group.
   */
  public String getName();

  /**
   * Returns the namespace the component belongs to, or null for none.
   */
  public String getTargetNamespace();
}
