/*
 * Walks a DOM tree, matches each element to a grammar definition and reports every problem it
 * finds through the ValidationContext. validateSubtree starts a pass with a fresh
 * PerValidationState, _validateRoot finds an element's definition through its ancestors or as a
 * global one, and _validate recurses: attributes first, then content, whose child elements drive a
 * content-model automaton built from the type's content group. The level argument records how a
 * node is handled: 0 with a definition, 1 without one, 2 under a skip wildcard. The document, each
 * element and each non-namespace attribute are also passed to the context's
 * performAdditionalValidation. The result comes from comparing the context's error count before
 * and after the pass.
 */
package oracle.bali.xml.validator;

import java.util.Collection;
import java.util.Iterator;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.Particle;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.Type;
import oracle.bali.xml.grammar.Wildcard;
import oracle.bali.xml.grammar.automata.State;
import oracle.bali.xml.grammar.util.TypeUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Validates DOM trees against the grammars of a ValidationContext, schema or DTD alike, and
 * reports each problem as a ValidationException naming the node at fault: the unexpected child,
 * the attribute with a bad value, the element with bad text, missing content or a missing
 * required attribute. Elements of a namespace without grammar are reported once (code 11, a
 * warning) and their children validated as roots. Type substitution (xsi:type), identity
 * constraints and ID uniqueness are not checked.
 */
public final class Validator
{
  /**
   * Validates a document, an element or the elements under another node, handing each node
   * to the context's further checks.
   * @return true if no error was reported during the pass
   */
  public static boolean validateSubtree(ValidationContext context, Node root)
  {
    CachingValidatorCallback.__newValidationPass();
    PerValidationState state = new PerValidationState(context);
    // The context may already hold errors, so only errors added during this pass make the result
    // false.
    int errorCount = context.getErrorCount();

    // A document gets its extra check before any element, then falls to the loop below, since it
    // is not an element itself.
    if (root.getNodeType() == Node.DOCUMENT_NODE)
      context.performAdditionalValidation(state, (Document)root);
    // For any non-element root only the element children are validated, each as a root; text,
    // comments and doctype children are passed over.
    if (root.getNodeType() == Node.ELEMENT_NODE)
      _validateRoot(state, (Element)root);
    else
      for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
        if (child.getNodeType() == Node.ELEMENT_NODE)
          _validateRoot(state, (Element)child);

    return context.getErrorCount() == errorCount;
  }

  /**
   * Validates an element whose definition is found from its ancestors, or as a global one.
   */
  private static void _validateRoot(PerValidationState state, Element element)
  {
    // Even for an element deep in a tree, the definition is looked up through its ancestors'
    // definitions first.
    ElementDef def = _findDef(state, element);
    Grammar grammar = _getGrammar(state, element);
    // Three cases: no definition and no grammar gives the once-per-namespace warning, a grammar
    // without a definition gives error 9, and a definition gives no report here.
    if ((def == null) && (grammar == null))
      _reportMissingGrammar(state, element);
    else if (def == null)
      _report(state, _ELEMENT_NOT_DECLARED,
              "Element '" + element.getNodeName() + "' is not declared", element);
    _checkAbstract(state, element, def);
    // Without a definition the element goes on at level 1, so its attributes are not looked up and
    // its children are retried as roots.
    _validate(state, element, def, (def == null) ? 1 : 0, (grammar != null) && grammar.isDtd());
  }

  private static void _validate(
    PerValidationState state,
    Element element,
    ElementDef def,
    int level,
    boolean inDTD)
  {
    // Attributes come before content, and the extra check after both, as the callback's element
    // check expects.
    _validateAttributes(state, element, def, level);
    if (def != null)
      _validateContent(state, element, def, inDTD);
    else
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        if (child.getNodeType() == Node.ELEMENT_NODE)
        {
          // Under a skip wildcard, descendants stay at level 2 with no lookup at all; at level 1
          // each child is retried as a root, so declared elements inside undeclared ones are still
          // checked.
          if (level == 2)
            _validate(state, (Element)child, null, 2, false);
          else
            _validateRoot(state, (Element)child);
        }

    state.getContext().performAdditionalValidation(state, element, def, level, inDTD);
  }

  private static void _validateAttributes(
    PerValidationState state,
    Element element,
    ElementDef def,
    int level)
  {
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
    {
      Attr attribute = (Attr)attributes.item(i);
      String namespace = attribute.getNamespaceURI();
      String name = _getLocalName(attribute);
      // Namespace declarations and xsi attributes are left out entirely, even from the extra
      // check; the name tests catch xmlns attributes from a DOM that has no namespace URIs on
      // them.
      if (_XMLNS_NAMESPACE.equals(namespace) || _XSI_NAMESPACE.equals(namespace) ||
          attribute.getNodeName().equals("xmlns") || attribute.getNodeName().startsWith("xmlns:"))
        continue;

      AttributeDef attributeDef = null;
      int attributeLevel = level;
      // Only at level 0 is there a definition to look in; at levels 1 and 2 attributeDef stays
      // null and the element's level is passed on unchanged.
      if (level == 0)
      {
        attributeDef = def.getAttributeDefByName(namespace, name);
        Type type = def.getType();
        Wildcard wildcard = (type instanceof ComplexType) ?
                            ((ComplexType)type).getAttributeWildcard() : null;
        // The attribute wildcard is consulted only when the element's own definition lacks the
        // attribute.
        if ((attributeDef == null) && (wildcard != null) && wildcard.allowsNamespace(namespace))
        {
          int rule = wildcard.getProcessingRule();
          Grammar grammar = state.getContext().getGrammarResolver().getGrammarForNamespace(namespace);
          // Skip never looks a definition up; lax looks one up and stays quiet if none is found;
          // strict reports its absence below.
          if ((grammar != null) && (rule != Wildcard.PROCESS_SKIP))
            attributeDef = grammar.getAttributeDefByName(name);
          if ((attributeDef == null) && (rule == Wildcard.PROCESS_STRICT))
            _report(state, _ATTRIBUTE_NOT_ALLOWED,
                    "Attribute '" + attribute.getNodeName() + "' is not declared", attribute);
          // For example, a lax wildcard and a namespace without grammar give a null definition and
          // level 1, skip gives 2, and a found definition gives 0.
          attributeLevel = (attributeDef != null) ? 0 : (rule == Wildcard.PROCESS_SKIP) ? 2 : 1;
        }
        else if ((attributeDef == null) && _XML_NAMESPACE.equals(namespace))
          continue;
        else if (attributeDef == null)
        {
          _report(state, _ATTRIBUTE_NOT_ALLOWED, "Attribute '" + attribute.getNodeName() +
                  "' is not allowed on element '" + element.getNodeName() + "'", attribute);
          attributeLevel = 1;
        }
      }

      if (attributeDef != null)
        _checkValue(state, attributeDef.getType(), attributeDef.getFixedValue(),
                    attribute.getValue(), "attribute '" + attribute.getNodeName() + "'",
                    attribute, _INVALID_ATTRIBUTE_VALUE);
      state.getContext().performAdditionalValidation(state, attribute, attributeDef,
                                                     attributeLevel);
    }

    // Required attributes can be checked only when there is a definition.
    if (level != 0)
      return;
    for (Iterator i = def.getAttributeDefs().iterator(); i.hasNext();)
    {
      AttributeDef attributeDef = (AttributeDef)i.next();
      String namespace = attributeDef.getTargetNamespace();
      // Attributes with no target namespace are found by plain name, the others by namespace and
      // local name.
      Attr attribute = (namespace == null) ? element.getAttributeNode(attributeDef.getName()) :
                       element.getAttributeNodeNS(namespace, attributeDef.getName());
      // Only presence is checked here; values were checked in the loop above.
      if (attributeDef.isRequired() && (attribute == null))
        _report(state, _ATTRIBUTE_REQUIRED, "Element '" + element.getNodeName() +
                "' needs attribute '" + attributeDef.getName() + "'", element);
    }
  }

  /**
   * Checks the text and the children of an element against its type, and validates the
   * children.
   */
  private static void _validateContent(
    PerValidationState state,
    Element element,
    ElementDef def,
    boolean inDTD)
  {
    Type type = def.getType();
    int variety = type.getVariety();
    // A text-only type has no automaton, so current stays null and every child element is then
    // reported as not allowed.
    boolean textOnly = TypeUtils.isSimpleTypeOrComplexTextOnlyElement(def);
    State current = textOnly ? null :
                    state.getStartState(((ComplexType)type).getContentGroup());
    // Text from all text and CDATA children is joined, even across child elements, and checked
    // once at the end.
    StringBuilder text = new StringBuilder();

    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      short nodeType = child.getNodeType();
      if ((nodeType == Node.TEXT_NODE) || (nodeType == Node.CDATA_SECTION_NODE))
      {
        text.append(child.getNodeValue());
        // Whitespace-only text, such as "\n  ", is allowed in element-only and empty types because
        // it trims to nothing.
        if (((variety == Type.VARIETY_ELEMENT_ONLY) || (variety == Type.VARIETY_EMPTY)) &&
            (child.getNodeValue().trim().length() > 0))
          _report(state, _TEXT_NOT_ALLOWED,
                  "Text is not allowed in element '" + element.getNodeName() + "'", child);
      }
      else if (nodeType == Node.ELEMENT_NODE)
      {
        Element childElement = (Element)child;
        QualifiedName name = QualifiedName.getQualifiedName(childElement.getNamespaceURI(),
                                                            _getLocalName(childElement));
        // A null next state means the child matched nothing the model allows at this point.
        State next = (current == null) ? null : current.getNextState(name);
        if (next == null)
        {
          _report(state, _ELEMENT_NOT_ALLOWED, "Element '" + child.getNodeName() +
                  "' is not allowed here; " + _describeExpected(current), child);
          // The unexpected child is still validated against its global definition, or at level 1,
          // so errors inside it are still found.
          Grammar grammar = _getGrammar(state, childElement);
          ElementDef global = (grammar == null) ? null :
                              grammar.getElementDefByName(name.getName());
          _validate(state, childElement, global, (global == null) ? 1 : 0,
                    (grammar != null) && grammar.isDtd());
        }
        else
        {
          // The matching particle must be asked of the current state before current moves on to
          // next.
          Particle particle = current.getMatchingParticle(name);
          current = next;
          // Each particle is either an ElementDef or a Wildcard; the cast below takes that for
          // granted.
          if (particle instanceof ElementDef)
            _validate(state, childElement, (ElementDef)particle, 0, inDTD);
          else
            _validateWildcardMatch(state, childElement, ((Wildcard)particle).getProcessingRule());
        }
      }
    }

    // For element content the automaton must end in a final state; otherwise the element is
    // reported as incomplete, with what was still expected.
    if (textOnly)
    {
      String fixed = def.getFixedValue();
      String value = text.toString();
      // Empty text is left unchecked only when a fixed or default value exists: <e/> with default
      // "5" passes, while <e/> with neither has "" checked against the type, which may reject it.
      if ((value.length() > 0) || ((fixed == null) && (def.getDefaultValue() == null)))
        _checkValue(state, TypeUtils.getSimpleTypeAncestor(type), fixed, value,
                    "element '" + element.getNodeName() + "'", element, _INVALID_TEXT_VALUE);
    }
    else if (!current.isFinalState())
      _report(state, _CONTENT_INCOMPLETE, "Element '" + element.getNodeName() +
              "' is incomplete; " + _describeExpected(current), element);
  }

  /**
   * Validates an element that a wildcard allows, with the given processing rule.
   */
  private static void _validateWildcardMatch(PerValidationState state, Element element, int rule)
  {
    // A skip wildcard takes the element and its descendants at level 2 with no lookup.
    if (rule == Wildcard.PROCESS_SKIP)
    {
      _validate(state, element, null, 2, false);
      return;
    }

    Grammar grammar = _getGrammar(state, element);
    ElementDef def = (grammar == null) ? null :
                     grammar.getElementDefByName(_getLocalName(element));
    // Strict with no definition gives error 9 even when the namespace has no grammar; otherwise a
    // missing grammar only gives the warning, and lax with a grammar but no definition reports
    // nothing.
    if ((def == null) && (rule == Wildcard.PROCESS_STRICT))
      _report(state, _ELEMENT_NOT_DECLARED,
              "Element '" + element.getNodeName() + "' is not declared", element);
    else if (grammar == null)
      _reportMissingGrammar(state, element);
    _checkAbstract(state, element, def);
    _validate(state, element, def, (def == null) ? 1 : 0, (grammar != null) && grammar.isDtd());
  }

  /**
   * Reports an element taken as an instance of an abstract global definition. Content models
   * never match abstract definitions.
   */
  private static void _checkAbstract(PerValidationState state, Element element, ElementDef def)
  {
    if ((def != null) && def.isAbstract())
      _report(state, _ABSTRACT_ELEMENT,
              "Element '" + element.getNodeName() + "' is abstract and cannot be used", element);
  }

  /**
   * Checks a value against its type and its fixed value.
   */
  private static void _checkValue(
    PerValidationState state,
    SimpleType type,
    String fixed,
    String value,
    String what,
    Node node,
    int errorType)
  {
    try
    {
      // A null type skips the type check but still compares against the fixed value.
      if (type != null)
        type.validateValue(value);
    }
    catch (GrammarException e)
    {
      _report(state, errorType, "Invalid value of " + what + ": " + e.getMessage(), node);
      // A value that fails its type is not also compared with the fixed value, so it gets one
      // report.
      return;
    }
    // Both sides are trimmed at the ends only, so fixed "a" matches " a " but not "a  b".
    if ((fixed != null) && !fixed.trim().equals(value.trim()))
      _report(state, _FIXED_VALUE_MISMATCH,
              "The value of " + what + " must be '" + fixed + "'", node);
  }

  /**
   * Returns the definition of an element, found through the definitions of its ancestors,
   * else as a global definition of its grammar; or null.
   */
  private static ElementDef _findDef(PerValidationState state, Element element)
  {
    ElementDef def = null;
    Node parent = element.getParentNode();
    if ((parent != null) && (parent.getNodeType() == Node.ELEMENT_NODE))
    {
      // Recursion climbs to the topmost element; for <a><b/></a>, b takes a's local definition
      // named b if there is one, else the global b.
      ElementDef parentDef = _findDef(state, (Element)parent);
      if (parentDef != null)
        def = parentDef.getElementDefByName(element.getNamespaceURI(), _getLocalName(element));
    }
    Grammar grammar = _getGrammar(state, element);
    if ((def == null) && (grammar != null))
      def = grammar.getElementDefByName(_getLocalName(element));
    return def;
  }

  private static Grammar _getGrammar(PerValidationState state, Node node)
  {
    // The grammar is chosen by namespace URI alone, null included.
    return state.getContext().getGrammarResolver().getGrammarForNamespace(node.getNamespaceURI());
  }

  private static void _reportMissingGrammar(PerValidationState state, Node node)
  {
    String namespace = node.getNamespaceURI();
    // The per-pass state remembers namespaces already reported, so later elements of the same
    // namespace add no warning.
    if (state.isNewMissingGrammar(namespace))
      state.getContext().reportWarning(new ValidationException(_NO_GRAMMAR,
        (namespace == null) ? "No grammar is known for elements without namespace" :
                              "No grammar is known for namespace '" + namespace + "'", node));
  }

  private static void _report(PerValidationState state, int type, String message, Node node)
  {
    state.getContext().reportError(new ValidationException(type, message, node));
  }

  /**
   * Says what the state expects next.
   */
  private static String _describeExpected(State state)
  {
    // A null state stands for a text-only element.
    if (state == null)
      return "the element holds text only";

    Collection expected = state.getExpectedParticles();
    // No expected particles means the automaton can take no further child.
    if (expected.isEmpty())
      return "no more child elements are expected";

    StringBuilder b = new StringBuilder("expected one of: ");
    for (Iterator i = expected.iterator(); i.hasNext();)
    {
      Object particle = i.next();
      // For expected particles b, a wildcard and c this yields "expected one of: b, any element,
      // c", in the collection's order.
      b.append((particle instanceof ElementDef) ? ((ElementDef)particle).getName() : "any element");
      if (i.hasNext())
        b.append(", ");
    }
    return b.toString();
  }

  private static String _getLocalName(Node node)
  {
    // Nodes made without namespace support have no local name, so the full node name, prefix and
    // all, is used.
    return (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
  }

  private Validator()
  {
  }

  /**
   * Codes 1 to 10 go with errors and 11 only with the missing-grammar warning.
   */
  private static final int _ELEMENT_NOT_ALLOWED = 1;
  private static final int _CONTENT_INCOMPLETE = 2;
  private static final int _TEXT_NOT_ALLOWED = 3;
  private static final int _INVALID_TEXT_VALUE = 4;
  private static final int _ATTRIBUTE_NOT_ALLOWED = 5;
  private static final int _ATTRIBUTE_REQUIRED = 6;
  private static final int _INVALID_ATTRIBUTE_VALUE = 7;
  private static final int _FIXED_VALUE_MISMATCH = 8;
  private static final int _ELEMENT_NOT_DECLARED = 9;
  private static final int _ABSTRACT_ELEMENT = 10;
  private static final int _NO_GRAMMAR = 11;

  private static final String _XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
  private static final String _XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
  private static final String _XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
}
