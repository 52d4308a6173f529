package oracle.bali.xml.grammar.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ConstrainingFacet;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.Type;

/**
 * The values that attributes and simple types allow, for offering them to the user.
 */
public final class AttributeValueUtils
{
  /**
   * Returns the values the attribute allows: its fixed value, if it has one, else those of its
   * type.
   */
  public static Set getAttributeValues(AttributeDef def)
  {
    String fixed = def.getFixedValue();
    // A fixed value is the only value the attribute may take, so the type is not consulted.
    if (fixed != null)
      return new TreeSet(Collections.singleton(fixed));
    return getAttributeValues(def.getType());
  }

  /**
   * Returns the sorted values a type allows, if it allows only a few: those of its
   * enumeration, of a boolean, of the member types of a union, or of the item type of a list.
   * Otherwise, or for null, the set is empty.
   */
  public static Set getAttributeValues(SimpleType type)
  {
    // The TreeSet keeps the values sorted and drops duplicates that several union members may
    // give.
    Set values = new TreeSet();
    if (type == null)
      return values;

    // Recursion ends at atomic types. A member that allows many values adds nothing.
    if (type.getVariety() == Type.VARIETY_UNION)
      for (Iterator i = type.getMemberTypes().iterator(); i.hasNext();)
        values.addAll(getAttributeValues((SimpleType)i.next()));
    else if (type.getVariety() == Type.VARIETY_LIST)
      values.addAll(getAttributeValues(type.getItemType()));
    else
    {
      for (Iterator i = type.getFacets().iterator(); i.hasNext();)
      {
        ConstrainingFacet facet = (ConstrainingFacet)i.next();
        if (facet.getFacetKind() == ConstrainingFacet.ENUMERATION)
          values.add(facet.getConstraintValue());
      }
      // Only when no enumeration narrows it: a boolean restricted by an enumeration offers just
      // the enumerated values.
      if (values.isEmpty() && "boolean".equals(type.getBuiltInName()))
        Collections.addAll(values, "false", "true");
    }
    return values;
  }

  private AttributeValueUtils()
  {
  }
}
