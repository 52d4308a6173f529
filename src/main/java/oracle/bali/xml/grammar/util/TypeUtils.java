package oracle.bali.xml.grammar.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ConstrainingFacet;
import oracle.bali.xml.grammar.ContentGroup;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.Type;
import oracle.bali.xml.grammar.Wildcard;

/**
 * Questions about types, wildcards and the grammars they allow.
 */
public final class TypeUtils
{
  /**
   * Returns the facet of the given kind (a ConstrainingFacet constant) in force on the type,
   * or null.
   */
  public static ConstrainingFacet findFacet(SimpleType type, int kind)
  {
    // The first match wins. For a kind that can occur more than once, such as enumeration, only
    // the first facet is returned.
    for (Iterator i = type.getFacets().iterator(); i.hasNext();)
    {
      ConstrainingFacet facet = (ConstrainingFacet)i.next();
      if (facet.getFacetKind() == kind)
        return facet;
    }
    return null;
  }

  /**
   * Returns the grammars of the provider whose namespace one of the wildcards allows, in the
   * provider's order.
   */
  public static List getAllowableGrammars(GrammarProvider provider, List wildcards)
  {
    List grammars = new ArrayList();
    for (Iterator i = provider.getGrammars().iterator(); i.hasNext();)
    {
      Grammar grammar = (Grammar)i.next();
      // A grammar is kept if any wildcard allows its target namespace. The order of the wildcards
      // does not matter here.
      if (getMatchingWildcard(wildcards, grammar.getTargetNamespace()) != null)
        grammars.add(grammar);
    }
    return grammars;
  }

  /**
   * Returns the element wildcards of the content model of an element, depth first.
   */
  public static List getElementWildcards(ElementDef def)
  {
    // A simple-typed element has no content model and so no wildcards. The empty list returned is
    // shared and cannot be changed.
    if (!(def.getType() instanceof ComplexType))
      return Collections.EMPTY_LIST;

    List wildcards = new ArrayList();
    _collectWildcards(((ComplexType)def.getType()).getContentGroup(), wildcards);
    return wildcards;
  }

  /**
   * Returns the first of the wildcards that allows the namespace, or null.
   */
  public static Wildcard getMatchingWildcard(List wildcards, String namespace)
  {
    // Order matters: the first wildcard in the list that allows the namespace is returned, not the
    // most specific one.
    for (Iterator i = wildcards.iterator(); i.hasNext();)
    {
      Wildcard wildcard = (Wildcard)i.next();
      if (wildcard.allowsNamespace(namespace))
        return wildcard;
    }
    return null;
  }

  /**
   * Returns the simple type of the values of a type: a simple type itself, the text type of a
   * text-only complex type; else null.
   */
  public static SimpleType getSimpleTypeAncestor(Type type)
  {
    if (type instanceof SimpleType)
      return (SimpleType)type;
    // Only a text-only complex type reaches the cast. A null type gives null.
    if ((type != null) && (type.getVariety() == Type.VARIETY_TEXT_ONLY))
      return ((ComplexType)type).getSimpleType();
    return null;
  }

  /**
   * Returns true if the element has a simple type.
   */
  public static boolean isSimpleTypeElement(ElementDef def)
  {
    return def.getType() instanceof SimpleType;
  }

  /**
   * Returns true if the component is an element definition whose content is text only: of a
   * simple type, or of a text-only complex type.
   */
  public static boolean isSimpleTypeOrComplexTextOnlyElement(GrammarComponent component)
  {
    if (!(component instanceof ElementDef))
      return false;
    Type type = ((ElementDef)component).getType();
    return (type instanceof SimpleType) || (type.getVariety() == Type.VARIETY_TEXT_ONLY);
  }

  /**
   * Returns true if the wildcard allows the namespace; null is no namespace.
   */
  public static boolean wildcardAllowsNamespace(Wildcard wildcard, String namespace)
  {
    return wildcard.allowsNamespace(namespace);
  }

  private static void _collectWildcards(ContentGroup group, List wildcards)
  {
    // Nested groups are searched where they occur, so wildcards come out in the order of the
    // content model, depth first. Particles of other kinds, such as element definitions, are
    // skipped.
    for (Iterator i = group.getComponents().iterator(); i.hasNext();)
    {
      Object particle = i.next();
      if (particle instanceof Wildcard)
        wildcards.add(particle);
      else if (particle instanceof ContentGroup)
        _collectWildcards((ContentGroup)particle, wildcards);
    }
  }

  private TypeUtils()
  {
  }
}
