package oracle.bali.xml.grammar;

import java.util.Collection;

/**
 * A type of elements with attributes or child elements.
 */
public interface ComplexType extends Type
{
  /**
   * Returns the content model; never null. A type without child elements gives an empty
   * sequence.
   */
  public ContentGroup getContentGroup();

  /**
   * Returns the attribute definitions of the type, inherited ones included.
   */
  public Collection getAttributeDefs();

  /**
   * Returns the wildcard of the attributes not declared, or null.
   */
  public Wildcard getAttributeWildcard();

  /**
   * Returns the type of the text of a text-only type, else null.
   */
  public SimpleType getSimpleType();
}
