package oracle.bali.xml.grammar;

/**
 * An attribute declaration, as used by a complex type or as a global declaration.
 */
public interface AttributeDef extends GrammarComponent
{
  /**
   * Returns the namespace and local name of the attribute. An unqualified attribute has no
   * namespace.
   */
  public QualifiedName getQualifiedName();

  /**
   * Returns the type of the attribute's value.
   */
  public SimpleType getType();

  /**
   * Returns true if the attribute must be present. A global declaration is never required.
   */
  public boolean isRequired();

  /**
   * Returns the default value, or null.
   */
  public String getDefaultValue();

  /**
   * Returns the fixed value, or null.
   */
  public String getFixedValue();
}
