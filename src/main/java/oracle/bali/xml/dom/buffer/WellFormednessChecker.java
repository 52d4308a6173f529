package oracle.bali.xml.dom.buffer;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.bali.xml.dom.DomParseProblem;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.grammar.schema.error.XmlErrorLog;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferFactory;
import oracle.javatools.logging.LogUtils;
import oracle.xml.parser.v2.DTD;
import oracle.xml.parser.v2.SAXParser;
import oracle.xml.parser.v2.XMLParseException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses the underlying model using a simple, non-validating parse,
 * and reports raw parsing errors (mostly problems with well-formedness
 * of the buffer).
 */
public class WellFormednessChecker {
  private final BufferDomModel _model;
  /**
   * Accepts an optional "<Line n, Column m>:" prefix, then " code: (kind) text". Group 2 is the
   * code and group 4 the text; DOTALL lets the text span lines. For example, "<Line 3, Column 5>:
   * E1: (Fatal Error) bad tag" gives code "E1" and text "bad tag".
   */
  private static final Pattern _XDK_ERR_PATTERN =
    Pattern.compile
      ("(<Line [0-9]+, Column [0-9]+>:)? ([^:]+): \\(([^)]+)\\) " + "(.*)",
        Pattern.DOTALL);
  private static final Logger _LOGGER =
    Logger.getLogger(WellFormednessChecker.class.getName());

  /**
   * <p>Check well-formedness of the contents of <code>src</code>, using a
   * non-validating parse.</p>
   * <p>
   * If re-using <code>src</code>'s underlying {@link Reader}, this method
   * will not reset its position to the beginning.
   * </p>
   *
   * @param locale The locale given to the parser.
   * @param src A SAX {@link InputSource} with data to check for well-formedness.
   *
   * @return An {@link XmlErrorLog} with the errors, fatal errors and
   *         warnings reported by the parser.
   */
  public static XmlErrorLog doWFCheck(
    Locale locale,
    InputSource    src
    )
  {
    XmlErrorLog errorLog = new XmlErrorLog();
    SAXParser parser = new SAXParser();
    try {
      parser.setLocale(locale);
    } catch (SAXException ex) {
      _LOGGER.log(Level.WARNING, "SAXException encountered in SAXParser.setLocale", ex);
    }
    parser.setDoctype(new DTD());
    // non-validating
    parser.setValidationMode(0);
    parser.setErrorHandler(errorLog);

    // The parser is expected to fail on ill-formed text, so these exceptions are dropped; problems
    // reach the caller only through errorLog.
    try {
      parser.parse(src);
    } catch (IOException iex) {
      // ignored
    } catch (XMLParseException pex) {
      // ignored
    } catch (SAXException sax) {
      // ignored
    } catch (ThreadDeath death) {
      // ThreadDeath is rethrown so that stopping the thread is not swallowed by the Throwable
      // catch below.
      throw death;
    } catch (Throwable t) {
      _LOGGER.log(Level.SEVERE, "Unexpected exception from XDK in WFCheck", t);
      // Any other failure is recorded as a fatal error with no locator. Its line then becomes
      // negative in _appendErrors, so the WFError gets no buffer location.
      SAXParseException spe = new SAXParseException(t.getMessage(), null);
      spe.initCause(t);
      try {
        // A failure while recording is ignored so that the log is still returned.
        errorLog.fatalError(spe);
      } catch (Exception ex) {
      }
    }

    return errorLog;
  }



  // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
  // CONSTRUCTORS
  // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
  public WellFormednessChecker(BufferDomModel model) {
    super();
    _model = model;
  }

  /**
   * Returns one WFError per logged problem. The time is measured only when FINE is loggable.
   */
  public List check() {
    // work function will do fine time logging if level supported
    Logger l = _LOGGER;

    boolean fineTime = l.isLoggable(Level.FINE);

    if (fineTime) {
      long start = System.currentTimeMillis();

      List result = _check();

      long end = System.currentTimeMillis();
      long time = end - start;

      l.log(Level.FINE, "WFCheck completed in {0}ms", new Long(time));

      return result;
    }

    return _check();
  }

  private List _check() {
    Reader reader = null;

    try {
      // The reader is closed in the finally block even when parsing or log processing throws.
      reader = TextBufferFactory.createReader(_getBuffer());
      InputSource is = new InputSource(reader);

      XmlErrorLog log = doWFCheck(_model.getContext().getLocale(), is);

      return _processLog(log);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ex) {
          _LOGGER.log(Level.SEVERE, "IOException closing text buffer reader", ex);
        }
      }
    }
  }

  // get our text buffer out of the model
  private TextBuffer _getBuffer() {
    return _model.getTextBuffer();
  }

  // get our locator manager out of the model
  private LocatorManager _getLocatorManager() {
    return _model.getLocatorManager();
  }

  private List _processLog(XmlErrorLog log) {
    XmlErrorLog.Error[] errors = log.getErrors();
    XmlErrorLog.Error[] fatals = log.getFatalErrors();
    XmlErrorLog.Error[] warnings = log.getWarnings();

    List l = new ArrayList(errors.length + fatals.length + warnings.length);

    // errors, fatal errors and warnings get severities 2, 3 and 1
    _appendErrors(l, errors, 2);
    // The list is grouped by kind (errors, then fatal errors, then warnings), not sorted by buffer
    // position.
    _appendErrors(l, fatals, 3);
    _appendErrors(l, warnings, 1);

    return l;
  }

  // process errors from the given error array and append to list
  private void _appendErrors(List l, XmlErrorLog.Error[] errors, int sev) {
    for (int i = 0; i < errors.length; i++) {
      XmlErrorLog.Error err = errors[i];

      // 1-based to 0-based
      int offset = _getOffset(err.getLine() - 1, err.getColumn() - 1, err);

      SimpleLocator locator;

      // A negative offset means the position could not be mapped. The WFError then has no locator
      // and falls back to the superclass offsets and line/column -1.
      if (offset >= 0) {
        // Start equals end, so the problem marks a point in the buffer rather than a range.
        locator = _createLocator(offset, offset);
      } else {
        locator = null;
      }

      String message = err.getMessage();
      String errCode = null;
      Matcher m = _XDK_ERR_PATTERN.matcher(message);

      // only SAX style XDK messages are split into code and text;
      // any other message is kept whole
      if (m.matches()) {
        message = m.group(4);
        errCode = m.group(2);
      }

      WFError wferr = new WFError(sev, message, errCode, locator);
      l.add(wferr);
    }
  }

  // creates a new locator
  private SimpleLocator _createLocator(int start, int end) {
    return _getLocatorManager().createSimpleLocator(start, end, true);
  }

  // given a text buffer line/column pair, returns
  // the buffer offset of that position
  // or -1
  private int _getOffset(int line, int col, XmlErrorLog.Error err) {
    // Reached when the parser gave no line (0 or negative before the 1-based shift).
    if (line < 0) {
      return -1;
    }

    TextBuffer buff = _getBuffer();
    LineMap map = buff.getLineMap();

    if (line >= map.getLineCount()) {
      return _bogusOffsetLineColumn(err, line, col, "Line # > line count");
    }

    // ask map for the offset of character #0 in the line
    int result = map.getLineStartOffset(line);

    if (result < 0) {
      return -1;
    }

    // A column of 0 or less leaves the offset at the start of the line. For example, a line
    // starting at offset 40 with column 5 gives 45.
    if (col > 0) {
      result += col;
    }

    // An offset equal to the line end is allowed; only positions past it are rejected.
    if (result > map.getLineEndOffset(line)) {
      return _bogusOffsetLineColumn(err, line, col, "Offset (" + result + ") exceeds end of the line");
    }

    return result;
  }

  // logs details of an out of range error location and returns -1
  private int _bogusOffsetLineColumn(XmlErrorLog.Error err, int line, int column,
    String extra)
  {
    TextBuffer buff = _getBuffer();
    int size = buff.getLength();
    int lineCount = buff.getLineMap().getLineCount();
    // The whole buffer text is copied into the warning, together with a stack trace of this call.
    String buffStr = buff.getString(0, size);

    LogUtils.log
      (_LOGGER, Level.WARNING,
        "Out of bounds error location detected: {0}. line={1} column={2} error={3} LineMap.count={4} bufferSize={5}; buffer:\n----\n{6}\n----",
        new Object[]{extra, String.valueOf(line),
          String.valueOf(column), err, String.valueOf(lineCount), String.valueOf
          (size),
          buffStr}, new Throwable("stack trace"));
    return -1;
  }


  /**
   * A problem applying XML well-formedness rules, reported by the
   * XDK parser.
   */
  public class WFError extends DomParseProblem {
    private final int _severity;
    private final String _message;
    private final String _errCode;
    private SimpleLocator _locator;

    public WFError(
      int severity,
      String message,
      String errCode,
      SimpleLocator locator
      )
    {
      _severity = severity;
      _message = message;
      _errCode = errCode;
      _locator = locator;
    }

    public String getMessage() {
      return _message;
    }

    public String getErrCode() {
      return _errCode;
    }

    /**
     * While a locator is attached, the offsets come from it. Without one (no mapped position, or
     * after dispose), the superclass values are used.
     */
    public int getProblemTextEndOffset() {
      if (_locator != null) {
        return _locator.getEndOffset();
      }
      return super.getProblemTextEndOffset();
    }

    public int getProblemTextStartOffset() {
      if (_locator != null) {
        return _locator.getStartOffset();
      }
      return super.getProblemTextStartOffset();
    }

    public int getSeverity() {
      return _severity;
    }

    public void dispose() {
      super.dispose();
      if (_locator != null) {
        // Uses the enclosing checker's locator manager. The locator is then cleared, so a second
        // dispose does not detach it again.
        _getLocatorManager().detach(_locator);
      }
      _locator = null;
    }

    public int getLineNumber() {
      // Returns -1 when the problem has no buffer location.
      if (_locator != null) {
        return _locator.getLineNumber();
      } else {
        return -1;
      }
    }

    public int getColumnNumber() {
      if (_locator != null) {
        return _locator.getColumnNumber();
      } else {
        return -1;
      }
    }

    public String toString() {
      StringBuffer sb = new StringBuffer();

      sb.append("[").append(getProblemTextStartOffset()).
        append(" - ").append(getProblemTextEndOffset()).
        append("] ").append(getMessage());

      sb.append(" (severity ").append(getSeverity()).append(")");

      return sb.toString();
    }
  }
}
