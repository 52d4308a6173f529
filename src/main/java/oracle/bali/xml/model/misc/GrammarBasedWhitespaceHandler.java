package oracle.bali.xml.model.misc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.whitespace.SimpleCollapseWhitespaceHandler;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.bali.xml.dom.whitespace.WhitespaceMode;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ConstrainingFacet;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.Type;
import oracle.bali.xml.grammar.util.TypeUtils;
import oracle.bali.xml.model.XmlModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WhitespaceHandler that makes its whitespace decisions based on the
 * whitespace facet in the source element's type or the source attribute's
 * type.
 *
 * for simple types, WhitespaceFacet preserve    -> MODE_PRESERVE
 * for simple types, WhitespaceFacet replace     -> MODE_REPLACE
 * for simple types, WhitespaceFacet collapse    -> MODE_COLLAPSE
 * for elements with no WhitespaceFacet specified, the mode comes from
 *   getDefaultModeForSimpleTypeElements() or
 *   getDefaultModeForComplexTypeElements(), both MODE_COLLAPSE unless
 *   overridden.
 */
public class GrammarBasedWhitespaceHandler extends WhitespaceHandler
{
  public GrammarBasedWhitespaceHandler(XmlModel model)
  {
    super();

    // The thread locals belong to this instance, so each handler keeps its own caches and each
    // thread must open its own cacheable period. Other threads see no cache and go straight to the
    // grammar provider.
    _initThreadLocals();

    _model = model;
  }


  /**
   * Notify handler that they can cache any potentially
   * expensive information.
   */
  public void beginCacheablePeriod()
  {
    // Replaces any cache already set on this thread, so periods do not nest. An inner begin drops
    // the outer cache, and an inner end leaves the rest of the outer period uncached.
    _elementToElementDefCache.set(new HashMap(27));
    _namespaceToGrammar.set(new HashMap(10));
  }


  /**
   * Release any cached information from the last call to
   * beginCacheablePeriod().
   */
  public void endCacheablePeriod()
  {
    // With the thread locals null, element lookups fall back to an immutable empty map and grammar
    // lookups go to the provider uncached, so nothing is retained after the period ends.
    _elementToElementDefCache.set(null);
    _namespaceToGrammar.set(null);
  }


  /**
   * Specify the source WhitespaceMode for an attribute. If no mode can
   * be derived from the grammar, the base handler is consulted.
   *
   * @param traversal      tree traversal/model
   * @param owningElement  element that owns the attribute
   * @param attrNamespace  the namespace of the attribute
   * @param attrLocalName  the local name of the attribute
   * @return WhitespaceMode the attribute's whitespace handling
   */
  public WhitespaceMode getAttributeContentWhitespaceMode(
    TreeTraversal traversal,
    Element       owningElement,
    String        attrNamespace,
    String        attrLocalName)
  {
    AttributeDef attrDef = null;
    // Attributes declared on the owning element's definition are found first. Only when that fails
    // is the attribute looked up as a top-level definition in the grammar for the attribute's own
    // namespace.
    ElementDef elemDef = _getElementDef(traversal, owningElement);
    if (elemDef != null)
    {
      attrDef = elemDef.getAttributeDefByName(attrNamespace, attrLocalName);
    }
    if (attrDef == null)
    {
      // Try to resolve it the hard way...
      Grammar grammar = _getGrammarForNamespace(attrNamespace);
      if (grammar != null)
      {
        attrDef = grammar.getAttributeDefByName(attrLocalName);
      }
    }
    if (attrDef != null)
    {
      Type type = attrDef.getType();
      WhitespaceMode mode = _getMode(type);
      _log(owningElement, type, mode);
      // A null mode means the type gives no usable whitespace facet, so the base handler decides
      // instead.
      if (mode != null)
      {
        return mode;
      }
    }
    return _BASE.getAttributeContentWhitespaceMode(traversal, owningElement,
                                                   attrNamespace, attrLocalName);
  }


  /**
   * Determines the content whitespace mode of an element from its
   * grammar type, unless a mode has already been specified.
   * @param traversal      tree traversal/model
   * @param element        the element whose content model is being asked about
   * @param specifiedMode  WhitespaceMode in effect, based on the value
   *                       of the xml:space attribute on any ancestor element.
   *                       If this value is non-null, it is returned as is.
   * @return WhitespaceMode the whitespace handling
   */
  protected WhitespaceMode getElementContentWhitespaceModeImpl(
    TreeTraversal traversal,
    Element       element,
    WhitespaceMode specifiedMode)
  {
    // An xml:space value on an ancestor always wins over anything the grammar says.
    if (specifiedMode != null)
      return specifiedMode;

    ElementDef elemDef = _getElementDef(traversal, element);
    if (elemDef != null)
    {
      Type type = elemDef.getType();
      WhitespaceMode mode = _getMode(type);
      _log(element, type, mode);

      if (mode != null)
      {
        return mode;
      }

      // Reached only when the type gives no mode. A type that is neither simple nor complex falls
      // through to the base handler.
      if (type instanceof SimpleType)
      {
        return getDefaultModeForSimpleTypeElements();
      }
      else if (type instanceof ComplexType)
      {
        return getDefaultModeForComplexTypeElements();
      }
    }

    return _BASE.getElementContentWhitespaceMode(traversal, element);
  }


  /**
   * Specify the default whitespace mode for a simple type element.
   * The default (if not overridden) is MODE_COLLAPSE.
   * @return WhitespaceMode the default whitespace handling for simple types
   */
  protected WhitespaceMode getDefaultModeForSimpleTypeElements()
  {
    return WhitespaceMode.MODE_COLLAPSE;
  }


  /**
   * Specify the default whitespace mode for a complex type element.
   * The default (if not overridden) is MODE_COLLAPSE.
   * @return WhitespaceMode the default whitespace handling for complex types
   */
  protected WhitespaceMode getDefaultModeForComplexTypeElements()
  {
    return WhitespaceMode.MODE_COLLAPSE;
  }


  // =======================================================================
  // HELPERS
  // =======================================================================


  /**
   * Tries to find the ElementDef for the element in a cache. If this
   * method is called for an element that hasn't been asked about before,
   * the method first tries to dig up the ElementDef by asking the parent
   * element for its element def, ie: _getElementDefDirectly().
   *
   * @param traversal tree traversal/model
   * @param elem      element to find element def
   * @return ElementDef the element def
   */
  private ElementDef _getElementDef(TreeTraversal traversal, Element elem)
  {
    // Find the grammar to this namespace. If it's not found, we can
    // save ourselves a lot of work!
    String namespace = elem.getNamespaceURI();
    // An element whose namespace has no grammar is answered before the cache is touched, so such
    // elements are never stored in the element cache.
    Grammar grammar = _getGrammarForNamespace(namespace);
    if (grammar == null)
      return null;

    // First we try to find in the element cache
    Map cacheMap = _getElementToElementDefCache();
    Object cached = cacheMap.get(elem);

    ElementDef elemDef;
    // get returns null for an element never asked about. A failed lookup is stored as the sentinel
    // instead, so it is not repeated within the period.
    if (cached == null)
    {
      // Resolve reference directly
      elemDef = _getElementDefDirectly(traversal, grammar, elem);

      // Save the result in the cache
      if (cacheMap != Collections.EMPTY_MAP)
      {
        if (elemDef == null)
        {
          // Couldn't resolve this one -- don't try again next time
          cacheMap.put(elem, _UNSET_VALUE);
        }
        else
        {
          cacheMap.put(elem, elemDef);
        }
      }
    }
    else if (cached == _UNSET_VALUE)
    {
      // We cached the fact that we couldn't resolve this element!
      elemDef = null;
    }
    else
    {
      // Found it in the cache
      elemDef = (ElementDef) cached;
    }
    return elemDef;
  }


  /**
   * Tries to find the ElementDef for the element, starting by looking
   * at the parent element.
   *
   * @param traversal       tree traversal/model
   * @param grammarForElemNs Grammar for element
   * @param element         element to find element def
   * @return ElementDef the element def
   */
  private ElementDef _getElementDefDirectly(
    TreeTraversal traversal,
    Grammar grammarForElemNs,
    Element    element
    )
  {
    // First we try to ask the parent
    String elemNS = element.getNamespaceURI();
    String elemLocalName = DomUtils.getLocalName(element);
    Node parent = traversal.getParentNode(element);
    if (DomUtils.isElement(parent))
    {
      // Mutually recursive with _getElementDef. Resolving an element resolves every ancestor
      // first, one level per call, so recursion depth equals nesting depth. Inside a cacheable
      // period each ancestor is resolved only once.
      ElementDef parentDef = _getElementDef(traversal, (Element) parent);
      if (parentDef != null)
      {
        // Remember that the element doesn't have to be declared as a
        // child -- we still need to check all the element refs anyway
        // So these only hold true if the element is declared as a child!
        ElementDef ourDef = parentDef.getElementDefByName(elemNS, elemLocalName);
        // A child declared under the parent takes precedence over a top-level declaration with the
        // same name, since one name may have different definitions under different parents.
        if (ourDef != null)
        {
          return ourDef;
        }
      }
    }

    // No ElementDef was found through the parent, so we'll just have to
    // do it the hard way -- namely, look it up as a top level element
    // definition.
    if (grammarForElemNs != null)
    {
      // The grammar is already specific to the element's namespace, so the local name alone
      // selects the top-level definition.
      return grammarForElemNs.getElementDefByName(elemLocalName);
    }

    return null;
  }


  /**
   * Returns the cache of Element to ElementDef for the current thread,
   * or an empty map if no cache is set.
   */
  private Map _getElementToElementDefCache()
  {
    Object got = _elementToElementDefCache.get();
    if (got == null)
    {
      return Collections.EMPTY_MAP;
    }
    else
    {
      return (Map) got;
    }
  }


  /**
   * Gets the grammar for the given namespace, using the current thread's
   * cache if one is set.
   * @param namespace namespace for grammar
   * @return Grammar found for namespace
   */
  private Grammar _getGrammarForNamespace(String namespace)
  {
    Object cache = _namespaceToGrammar.get();
    if (cache == null)
    {
      // Cache wasn't initialized, so we don't cache the result!
      return _provider().getGrammarForNamespace(namespace);
    }

    Map map = (Map) cache;
    Object fromCache = map.get(namespace);
    // A null namespace is a valid HashMap key, so elements without a namespace are cached like any
    // other. The sentinel records an unresolved namespace, so the provider is asked at most once
    // per period.
    if (fromCache == null)
    {
      // Resolve reference directly
      Grammar grammar = _provider().getGrammarForNamespace(namespace);

      // Save the result in the cache
      if (grammar == null)
      {
        // Couldn't resolve this one -- don't try again next time
        map.put(namespace, _UNSET_VALUE);
      }
      else
      {
        map.put(namespace, grammar);
      }
      return grammar;
    }
    else if (fromCache == _UNSET_VALUE)
    {
      // We cached the fact that we couldn't resolve this grammar!
      return null;
    }
    else
    {
      // Found it in the cache
      return (Grammar) fromCache;
    }
  }


  /**
   * Gets the provider of grammar objects for the source of this handler.
   * @return GrammarProvider
   */
  private GrammarProvider _provider()
  {
    return _model.getContext().getGrammarProvider();
  }


  /**
   * Gets the whitespace mode for a given type. Uses a cache
   * to reduce the work of determining the right value.
   * @param type type to return mode for
   * @return WhitespaceMode for type
   */
  private WhitespaceMode _getMode(Type type)
  {
    // This cache is static, so it is shared by every handler and thread, which is why it is
    // synchronized. It is weakly keyed so types can be collected once nothing else refers to them.
    // Values are mode constants or the sentinel, neither of which refers back to the key.
    Object cached = _sTypeToModeCache.get(type);
    if (cached == _UNSET_VALUE)
    {
      // Don't recompute what we previously cached as unknown!
      return null;
    }
    else if (cached != null)
    {
      return (WhitespaceMode) cached;
    }
    // The lookup and the put are separate synchronized calls, so two threads may compute the same
    // type at once; the later put overwrites the earlier one.
    WhitespaceMode mode = _getModeDirectly(type);
    if (mode == null)
    {
      _sTypeToModeCache.put(type, _UNSET_VALUE);
    }
    else
    {
      _sTypeToModeCache.put(type, mode);
    }
    return mode;
  }


  /**
   * Gets the whitespace mode for a given type by examining the
   * whitespace facet of a simple type or by looking at the variety
   * of a complex type.
   * @param type type to get whitespace handling mode for
   * @return WhitespaceMode for type
   */
  private WhitespaceMode _getModeDirectly(Type type)
  {
    if (type instanceof SimpleType)
    {
      SimpleType simple = (SimpleType) type;
      ConstrainingFacet whitespaceFacet =
        TypeUtils.findFacet(simple, ConstrainingFacet.WHITESPACE);
      if (whitespaceFacet != null)
      {
        String facetVal = whitespaceFacet.getConstraintValue();
        // Values are compared exactly. Any other facet value yields null, leaving the choice to
        // the caller's defaults.
        if ("preserve".equals(facetVal))
        {
          return WhitespaceMode.MODE_PRESERVE;
        }
        else if ("replace".equals(facetVal))
        {
          return WhitespaceMode.MODE_REPLACE;
        }
        else if ("collapse".equals(facetVal))
        {
          return WhitespaceMode.MODE_COLLAPSE;
        }
      }
    }
    else if (type instanceof ComplexType)
    {
      switch (type.getVariety())
      {
      case Type.VARIETY_ELEMENT_ONLY:
      case Type.VARIETY_EMPTY:
        return WhitespaceMode.MODE_COLLAPSE;

      // Goes through _getMode so the ancestor simple type's mode is cached as well as this type's.
      case Type.VARIETY_TEXT_ONLY:
        // Return simple type ancestor handling
        SimpleType simple = TypeUtils.getSimpleTypeAncestor(type);
        if (simple != null)
        {
          return _getMode(simple);
        }

        // Leave mode to decide default
        break;

      default:
        // Leave mode to decide default
        break;
      }
    }
    return null;
  }


  /**
   * Log FINER logging messages to print details about how the mode was
   * computed.
   */
  private static void _log(
    Element    elem,
    Type       type,
    WhitespaceMode mode)
  {
    // The guard avoids building the argument array and calling getName when FINER is off. type
    // must not be null here; mode may be, and is then logged as null.
    if (_LOGGER.isLoggable(Level.FINER))
    {
      _LOGGER.log(Level.FINER,
                 "Grammar-based whitespace handler: mode={0} type={1} elem={2}",
                 new Object[] { mode, type.getName(), elem.getNodeName() });
    }
  }


  /**
   * Initializes our thread locals.
   */
  private void _initThreadLocals()
  {
    _elementToElementDefCache = new ThreadLocal();
    _namespaceToGrammar = new ThreadLocal();
  }


  // ======================================================================
  // DATA
  // ======================================================================

  private final XmlModel _model;

  private ThreadLocal _elementToElementDefCache;
  private ThreadLocal _namespaceToGrammar;


  private static final Map _sTypeToModeCache =
    Collections.synchronizedMap(new WeakHashMap());

  private static final Logger _LOGGER =
    Logger.getLogger(GrammarBasedWhitespaceHandler.class.getName());

  /**
   * Our base implementation is used in cases where our grammar-oriented
   * tactics don't work.
   */
  private static final WhitespaceHandler _BASE =
    SimpleCollapseWhitespaceHandler.getSimpleCollapseWhitespaceHandler();

    /**
     * Private sentinel compared by identity, so it never collides with a grammar, element def or
     * mode stored in the same maps.
     */
    private static final Object _UNSET_VALUE = new Object();
}
