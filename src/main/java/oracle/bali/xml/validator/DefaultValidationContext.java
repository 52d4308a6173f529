package oracle.bali.xml.validator;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.resolver.GrammarResolver;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A ValidationContext that reports to an ErrorHandler and hands each node to a
 * ValidatorCallback. The errors the callback reports count as the validator's do.
 */
public class DefaultValidationContext implements ValidationContext
{
  /**
   * @param callback the callback, or null for none
   */
  public DefaultValidationContext(
    GrammarResolver resolver,
    ErrorHandler errorHandler,
    ValidatorCallback callback)
  {
    _resolver = resolver;
    _errorHandler = errorHandler;
    _callback = callback;
  }

  public GrammarResolver getGrammarResolver()
  {
    return _resolver;
  }

  public void reportError(ValidationException e)
  {
    reportErrorImpl(e);
  }

  public void reportWarning(ValidationException e)
  {
    reportWarningImpl(e);
  }

  public int getErrorCount()
  {
    return _errorCount;
  }

  public void performAdditionalValidation(PerValidationState state, Document document)
  {
    // The callback gets the counting handler, so its errors count in getErrorCount like the
    // validator's.
    if (_callback != null)
      _callback.validateDocument(document, _countingHandler);
  }

  public void performAdditionalValidation(
    PerValidationState state,
    Element element,
    ElementDef def,
    int errorLevel,
    boolean inDTD)
  {
    if (_callback != null)
      _callback.validateElement(element, _countingHandler);
  }

  public void performAdditionalValidation(
    PerValidationState state,
    Attr attribute,
    AttributeDef def,
    int errorLevel)
  {
    if (_callback != null)
      _callback.validateAttribute(attribute, _countingHandler);
  }

  /**
   * Counts the error and hands it to the ErrorHandler.
   */
  protected void reportErrorImpl(ValidationException e)
  {
    try
    {
      // Errors go through the counting handler; a SAXException from the handler does not stop the
      // pass.
      _countingHandler.error(e);
    }
    catch (SAXException saxe)
    {
      // The handler asks to stop; the pass goes on and only the count matters.
    }
  }

  /**
   * Hands the warning to the ErrorHandler.
   */
  protected void reportWarningImpl(ValidationException e)
  {
    try
    {
      // Warnings go straight to the handler and are never counted.
      _errorHandler.warning(e);
    }
    catch (SAXException saxe)
    {
      // As for errors.
    }
  }

  /**
   * Hands problems on to the ErrorHandler, counting the errors.
   */
  private final ErrorHandler _countingHandler = new ErrorHandler()
  {
    public void warning(SAXParseException e) throws SAXException
    {
      _errorHandler.warning(e);
    }

    public void error(SAXParseException e) throws SAXException
    {
      // Counted before handing on, so the error counts even if the handler throws.
      _errorCount++;
      _errorHandler.error(e);
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
      // Fatal errors count as errors too.
      _errorCount++;
      _errorHandler.fatalError(e);
    }
  };

  private final GrammarResolver _resolver;
  private final ErrorHandler _errorHandler;
  private final ValidatorCallback _callback;
  /**
   * Never reset: using this context for a second pass adds to the same count.
   */
  private int _errorCount;
}
