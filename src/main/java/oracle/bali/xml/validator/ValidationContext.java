package oracle.bali.xml.validator;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.resolver.GrammarResolver;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What a validation pass of the {@link Validator} works with: the grammars, where the problems
 * go, and the checks made of each node besides those of the grammar.
 */
public interface ValidationContext
{
  /**
   * Returns the grammars to validate against.
   */
  public GrammarResolver getGrammarResolver();

  /**
   * Reports an error; it counts against the validity of the nodes validated.
   */
  public void reportError(ValidationException e);

  /**
   * Reports a warning; it does not count against validity.
   */
  public void reportWarning(ValidationException e);

  /**
   * Returns the number of errors reported so far.
   */
  public int getErrorCount();

  /**
   * Makes the further checks of a document, before its element is validated.
   */
  public void performAdditionalValidation(PerValidationState state, Document document);

  /**
   * Makes the further checks of an element, after it and its children are validated.
   * @param def the definition of the element, or null if it has none
   * @param errorLevel 0 if the element was checked against a definition, 1 if it was
   *   allowed without one (lax), 2 if it was not checked (skipped)
   * @param inDTD true if the definition comes from a DTD
   */
  public void performAdditionalValidation(
    PerValidationState state,
    Element element,
    ElementDef def,
    int errorLevel,
    boolean inDTD);

  /**
   * Makes the further checks of an attribute, after it is validated.
   * @param def the definition of the attribute, or null if it has none
   * @param errorLevel as for elements
   */
  public void performAdditionalValidation(
    PerValidationState state,
    Attr attribute,
    AttributeDef def,
    int errorLevel);
}
