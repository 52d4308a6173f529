/*
 * Wraps a Xerces simple type definition as a grammar SimpleType. Base, item and member types are
 * turned into the shared wrappers through SchemaComponents. Values are checked by the Xerces
 * datatype validator, and the facets in force are read into an ordered list built once and cached.
 * The built-in name is found by walking up the base type chain.
 */
package oracle.bali.xml.grammar.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.grammar.ConstrainingFacet;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.Type;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * A simple type of a schema model.
 */
final class SchemaSimpleType implements SimpleType
{
  SchemaSimpleType(SchemaComponents components, XSSimpleTypeDefinition type)
  {
    _components = components;
    _type = type;
  }

  public String getName()
  {
    // An anonymous type reports a null name.
    return _type.getAnonymous() ? null : _type.getName();
  }

  public String getTargetNamespace()
  {
    return _type.getNamespace();
  }

  public int getVariety()
  {
    // Any variety other than list or union, including an absent one, is reported as atomic.
    switch (_type.getVariety())
    {
      case XSSimpleTypeDefinition.VARIETY_LIST:
        return VARIETY_LIST;
      case XSSimpleTypeDefinition.VARIETY_UNION:
        return VARIETY_UNION;
      default:
        return VARIETY_ATOMIC;
    }
  }

  public Type getBaseType()
  {
    XSTypeDefinition base = _type.getBaseType();
    // A complex base, such as the one above anySimpleType, gives null rather than a complex
    // wrapper.
    return (base instanceof XSSimpleTypeDefinition) ? _components.getType(base) : null;
  }

  /**
   * Checks the value against the type; a prefix in a QName value is taken as declared.
   */
  public void validateValue(String value) throws GrammarException
  {
    // Returning the prefix itself as its URI makes every prefix resolve, so a QName value with an
    // undeclared prefix still passes.
    ValidationState state = new ValidationState()
    {
      @Override
      public String getURI(String prefix)
      {
        return prefix;
      }
    };
    // Extra checking is off, while facet checking stays on, so length, pattern, enumeration and
    // range facets are applied.
    state.setExtraChecking(false);
    state.setFacetChecking(true);
    try
    {
      ((XSSimpleType)_type).validate(value, state, new ValidatedInfo());
    }
    catch (InvalidDatatypeValueException e)
    {
      // The datatype exception is passed on as a GrammarException carrying its message and cause.
      throw new GrammarException(e.getMessage(), e);
    }
  }

  public synchronized Collection getFacets()
  {
    if (_facets == null)
    {
      List facets = new ArrayList();
      // Walks _XS_FACETS and _KINDS by the same index, so each facet kind follows the order of
      // that array.
      for (int i = 0; i < _XS_FACETS.length; i++)
      {
        short xsFacet = _XS_FACETS[i];
        if (!_type.isDefinedFacet(xsFacet))
          continue;

        // Enumeration and pattern may hold several values and give one Facet per value; other
        // facets carry a single lexical value. With enumeration {"a", "b"} and maxLength 5 the
        // list is ENUMERATION a, ENUMERATION b, MAX_LENGTH 5.
        StringList values = (xsFacet == XSSimpleTypeDefinition.FACET_ENUMERATION) ?
                            _type.getLexicalEnumeration() :
                            (xsFacet == XSSimpleTypeDefinition.FACET_PATTERN) ?
                            _type.getLexicalPattern() : null;
        if (values == null)
          facets.add(new Facet(_KINDS[i], _type.getLexicalFacetValue(xsFacet)));
        else
          for (int j = 0; j < values.getLength(); j++)
            facets.add(new Facet(_KINDS[i], values.item(j)));
      }
      _facets = Collections.unmodifiableList(facets);
    }
    return _facets;
  }

  public SimpleType getItemType()
  {
    // Non-list types have no item type, and getType turns the null into a null result.
    return (SimpleType)_components.getType(_type.getItemType());
  }

  public List getMemberTypes()
  {
    // A new, modifiable list is built on each call and is not cached.
    List members = new ArrayList();
    XSObjectList types = _type.getMemberTypes();
    for (int i = 0; i < types.getLength(); i++)
      members.add(_components.getType((XSTypeDefinition)types.item(i)));
    return members;
  }

  public String getBuiltInName()
  {
    XSTypeDefinition type = _type;
    // Climbs base types until it reaches one in the XML Schema namespace, so a type restricting a
    // user type that restricts xs:token reports "token".
    while (!_XSD_NAMESPACE.equals(type.getNamespace()))
      type = type.getBaseType();
    return type.getName();
  }

  /**
   * A facet in force on the type.
   */
  private static final class Facet implements ConstrainingFacet
  {
    Facet(int kind, String value)
    {
      _kind = kind;
      _value = value;
    }

    public int getFacetKind()
    {
      return _kind;
    }

    public String getConstraintValue()
    {
      return _value;
    }

    private final int _kind;
    private final String _value;
  }

  private static final String _XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

  /**
   * Must stay index-aligned with _KINDS, entry for entry, since getFacets pairs the two arrays by
   * position.
   */
  private static final short[] _XS_FACETS =
  {
    XSSimpleTypeDefinition.FACET_ENUMERATION, XSSimpleTypeDefinition.FACET_FRACTIONDIGITS,
    XSSimpleTypeDefinition.FACET_LENGTH, XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE,
    XSSimpleTypeDefinition.FACET_MAXINCLUSIVE, XSSimpleTypeDefinition.FACET_MAXLENGTH,
    XSSimpleTypeDefinition.FACET_MINEXCLUSIVE, XSSimpleTypeDefinition.FACET_MININCLUSIVE,
    XSSimpleTypeDefinition.FACET_MINLENGTH, XSSimpleTypeDefinition.FACET_PATTERN,
    XSSimpleTypeDefinition.FACET_TOTALDIGITS, XSSimpleTypeDefinition.FACET_WHITESPACE
  };

  /**
   * The grammar facet kind for the Xerces facet at the same index of _XS_FACETS.
   */
  private static final int[] _KINDS =
  {
    ConstrainingFacet.ENUMERATION, ConstrainingFacet.FRACTION_DIGITS, ConstrainingFacet.LENGTH,
    ConstrainingFacet.MAX_EXCLUSIVE, ConstrainingFacet.MAX_INCLUSIVE, ConstrainingFacet.MAX_LENGTH,
    ConstrainingFacet.MIN_EXCLUSIVE, ConstrainingFacet.MIN_INCLUSIVE, ConstrainingFacet.MIN_LENGTH,
    ConstrainingFacet.PATTERN, ConstrainingFacet.TOTAL_DIGITS, ConstrainingFacet.WHITESPACE
  };

  private final SchemaComponents _components;
  private final XSSimpleTypeDefinition _type;
  private List _facets;
}
