package oracle.bali.xml.grammar.schema.error;

import java.util.ArrayList;
import java.util.List;

import oracle.xml.parser.v2.XMLError;

import org.xml.sax.SAXParseException;

/**
 * An error handler that records the warnings, errors and fatal errors reported to it.
 */
public class XmlErrorLog extends XMLError
{
  /**
   * Nothing is rethrown from these handlers, so this log never stops a parse itself.
   */
  public XmlErrorLog()
  {
  }

  @Override
  public void warning(SAXParseException e)
  {
    // Each severity goes to its own list, in the order the parser reports them.
    _warnings.add(new Error(e));
  }

  @Override
  public void error(SAXParseException e)
  {
    _errors.add(new Error(e));
  }

  @Override
  public void fatalError(SAXParseException e)
  {
    _fatalErrors.add(new Error(e));
  }

  /**
   * Returns the errors recorded.
   */
  public Error[] getErrors()
  {
    // A new array on each call, so callers may change it without touching the log. It is empty,
    // never null, when nothing was recorded.
    return (Error[])_errors.toArray(new Error[_errors.size()]);
  }

  /**
   * Returns the fatal errors recorded.
   */
  public Error[] getFatalErrors()
  {
    return (Error[])_fatalErrors.toArray(new Error[_fatalErrors.size()]);
  }

  /**
   * Returns the warnings recorded.
   */
  public Error[] getWarnings()
  {
    return (Error[])_warnings.toArray(new Error[_warnings.size()]);
  }

  public boolean hasErrors()
  {
    return !_errors.isEmpty();
  }

  public boolean hasFatalErrors()
  {
    return !_fatalErrors.isEmpty();
  }

  public boolean hasWarnings()
  {
    return !_warnings.isEmpty();
  }

  /**
   * Lists the entries, one a line.
   */
  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    // Most severe first. Within a kind, entries keep their reported order.
    _append(buffer, "Fatal error", _fatalErrors);
    _append(buffer, "Error", _errors);
    _append(buffer, "Warning", _warnings);
    return buffer.toString();
  }

  private static void _append(StringBuilder buffer, String kind, List entries)
  {
    for (int i = 0; i < entries.size(); i++)
      buffer.append(kind).append(": ").append(entries.get(i)).append('\n');
  }

  /**
   * One problem, with its location.
   */
  public static class Error
  {
    Error(SAXParseException exception)
    {
      _exception = exception;
    }

    /**
     * Returns the 1-based line, or a value below 1 when it is not known.
     */
    public int getLine()
    {
      return _exception.getLineNumber();
    }

    /**
     * Returns the 1-based column, or a value below 1 when it is not known.
     */
    public int getColumn()
    {
      return _exception.getColumnNumber();
    }

    public String getMessage()
    {
      return _exception.getMessage();
    }

    @Override
    public String toString()
    {
      String id = _exception.getSystemId();
      // Example: "a.xsd:12:5: message", or "12:5: message" when the exception has no system id. An
      // unknown position prints as it is, such as -1.
      return ((id == null) ? "" : id + ":") + getLine() + ":" + getColumn() + ": " +
             getMessage();
    }

    private final SAXParseException _exception;
  }

  private final List _errors = new ArrayList();
  private final List _fatalErrors = new ArrayList();
  private final List _warnings = new ArrayList();
}
