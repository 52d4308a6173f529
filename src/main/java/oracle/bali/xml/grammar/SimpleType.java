package oracle.bali.xml.grammar;

import java.util.Collection;
import java.util.List;

/**
 * A type of attribute values and of text-only element content.
 */
public interface SimpleType extends Type
{
  /**
   * Checks a value, given in its lexical form.
   * @throws GrammarException with a message saying what is wrong, if the value is not valid
   */
  public void validateValue(String value) throws GrammarException;

  /**
   * Returns the ConstrainingFacets in force on the type, inherited ones included. An
   * enumeration gives one facet per value.
   */
  public Collection getFacets();

  /**
   * Returns the item type of a list type, else null.
   */
  public SimpleType getItemType();

  /**
   * Returns the member types of a union type, else an empty list.
   */
  public List getMemberTypes();

  /**
   * Returns the name of the nearest built-in type this one derives from, e.g. "token".
   */
  public String getBuiltInName();
}
