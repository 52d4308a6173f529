package oracle.bali.xml.validator;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * An ErrorHandler that records the errors reported to it, ignores the warnings and never
 * throws.
 */
public class ValidationErrorLog implements ErrorHandler
{
  public ValidationErrorLog()
  {
  }

  /**
   * Warnings are dropped, so getErrors holds only errors and fatal errors.
   */
  public void warning(SAXParseException e)
  {
  }

  public void error(SAXParseException e)
  {
    _errors.add(e);
  }

  public void fatalError(SAXParseException e)
  {
    _errors.add(e);
  }

  /**
   * Returns the errors and fatal errors recorded, in order.
   */
  public List getErrors()
  {
    // The live list: errors reported later appear in it.
    return _errors;
  }

  private final List _errors = new ArrayList();
}
