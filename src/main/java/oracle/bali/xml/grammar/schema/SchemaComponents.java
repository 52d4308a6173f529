package oracle.bali.xml.grammar.schema;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ContentGroup;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.Particle;
import oracle.bali.xml.grammar.Type;
import oracle.bali.xml.grammar.Wildcard;

import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSNamespaceItemList;
import org.apache.xerces.xs.XSObject;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.ls.LSInput;

/**
 * The grammar objects of one schema model. Each schema component gets one wrapper, made when
 * it is first asked for, so that callers may compare them by identity.
 */
final class SchemaComponents
{
  /**
   * Loads a schema, with its includes and imports, and returns its grammars, one per target
   * namespace, the XML Schema namespace left out.
   * @throws GrammarException listing the problems found, if the schema has errors
   */
  static Set load(LSInput input, boolean dtd) throws GrammarException
  {
    final StringBuilder problems = new StringBuilder();
    XMLSchemaLoader loader = new XMLSchemaLoader();
    // Only errors and fatal errors are collected; warnings are dropped. Returning true keeps
    // loading, so that every problem is reported in one exception.
    loader.setParameter("error-handler", new DOMErrorHandler()
    {
      public boolean handleError(DOMError error)
      {
        if (error.getSeverity() >= DOMError.SEVERITY_ERROR)
        {
          // Each problem becomes one line in the form uri:line:column: message, for example
          // "a.xsd:12:5: ...".
          DOMLocator l = error.getLocation();
          problems.append(l.getUri()).append(':').append(l.getLineNumber()).append(':').
            append(l.getColumnNumber()).append(": ").append(error.getMessage()).append('\n');
        }
        return true;
      }
    });

    XSModel model = loader.load(input);
    // A null model with no reported problems still fails, with the system id in the message.
    if (problems.length() > 0 || model == null)
      throw new GrammarException((problems.length() > 0) ? problems.toString().trim() :
                                 "Schema could not be built: " + input.getSystemId());

    SchemaComponents components = new SchemaComponents(model, dtd);
    Set grammars = new LinkedHashSet();
    XSNamespaceItemList items = model.getNamespaceItems();
    for (int i = 0; i < items.getLength(); i++)
    {
      XSNamespaceItem item = items.item(i);
      // The namespace item of the built-in XML Schema types is skipped, so no grammar is made for
      // it.
      if (!_XSD_NAMESPACE.equals(item.getSchemaNamespace()))
        grammars.add(components._get(item, null));
    }
    return grammars;
  }

  XSModel getModel()
  {
    return _model;
  }

  /**
   * Returns the definition of an element as a global declaration (particle null) or as the
   * term of a particle.
   */
  ElementDef getElementDef(XSElementDeclaration decl, XSParticle particle)
  {
    // A particle is keyed by the particle, not the declaration, so one declaration used in two
    // particles gets two wrappers, each with its own occurrences. A global declaration is keyed by
    // the declaration itself.
    return (ElementDef)_get((particle == null) ? decl : particle, decl);
  }

  /**
   * Returns the definition of an attribute use, or of a global attribute declaration.
   */
  AttributeDef getAttributeDef(XSObject useOrDecl)
  {
    return (AttributeDef)_get(useOrDecl, null);
  }

  Type getType(XSTypeDefinition type)
  {
    return (type == null) ? null : (Type)_get(type, null);
  }

  /**
   * Returns the wrapper of a particle: an ElementDef, a ContentGroup or a Wildcard.
   */
  Particle getParticle(XSParticle particle)
  {
    // The term is passed so that _create can tell an element, a wildcard and a model group apart.
    return (Particle)_get(particle, particle.getTerm());
  }

  /**
   * Returns the content group of a complex type's particle; an empty sequence if it is null.
   */
  ContentGroup getContentGroup(XSParticle particle)
  {
    if (particle == null)
      return (ContentGroup)_get(this, null);
    return (ContentGroup)getParticle(particle);
  }

  Wildcard getAttributeWildcard(XSWildcard wildcard)
  {
    return (wildcard == null) ? null : (Wildcard)_get(wildcard, null);
  }

  boolean isDtd()
  {
    return _dtd;
  }

  private SchemaComponents(XSModel model, boolean dtd)
  {
    _model = model;
    _dtd = dtd;
  }

  /**
   * Returns the wrapper kept for the key, making it from the key and, for particles and
   * element declarations, their term or declaration.
   */
  private synchronized Object _get(Object key, Object term)
  {
    Object wrapper = _wrappers.get(key);
    if (wrapper == null)
    {
      wrapper = _create(key, term);
      _wrappers.put(key, wrapper);
    }
    return wrapper;
  }

  private Object _create(Object key, Object term)
  {
    // The order of the checks matters: an attribute wildcard is keyed by the XSWildcard itself and
    // must be caught before the term switch below.
    if (key == this)
      return new SchemaContentGroup(this, null);
    if (key instanceof XSNamespaceItem)
      return new SchemaGrammar(this, (XSNamespaceItem)key);
    if (key instanceof XSAttributeUse)
      return new SchemaAttributeDef(this, (XSAttributeUse)key,
                                    ((XSAttributeUse)key).getAttrDeclaration());
    if (key instanceof XSAttributeDeclaration)
      return new SchemaAttributeDef(this, null, (XSAttributeDeclaration)key);
    if (key instanceof XSSimpleTypeDefinition)
      return new SchemaSimpleType(this, (XSSimpleTypeDefinition)key);
    if (key instanceof XSComplexTypeDefinition)
      return new SchemaComplexType(this, (XSComplexTypeDefinition)key);

    // Keys that are not particles get 1..1. A max of -1 stands for unbounded; for example
    // maxOccurs="unbounded" gives -1.
    XSParticle particle = (key instanceof XSParticle) ? (XSParticle)key : null;
    int min = (particle == null) ? 1 : particle.getMinOccurs();
    int max = (particle == null) ? 1 :
              particle.getMaxOccursUnbounded() ? -1 : particle.getMaxOccurs();
    // Only attribute wildcards reach here as keys; element wildcards are keyed by their particle
    // and get its occurrences below.
    if (key instanceof XSWildcard)
      return new SchemaWildcard((XSWildcard)key, 1, 1);

    // A global element declaration reaches here with itself as the term.
    switch (((XSTerm)term).getType())
    {
      case XSConstants.ELEMENT_DECLARATION:
        return new SchemaElementDef(this, (XSElementDeclaration)term, min, max);
      case XSConstants.WILDCARD:
        return new SchemaWildcard((XSWildcard)term, min, max);
      // Only model group terms fall through to here.
      default:
        return new SchemaContentGroup(this, particle);
    }
  }

  private static final String _XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";

  private final XSModel _model;
  private final boolean _dtd;
  /**
   * Keys are compared by identity, so a wrapper is found again only for the very same model
   * object.
   */
  private final Map _wrappers = new IdentityHashMap();
}
