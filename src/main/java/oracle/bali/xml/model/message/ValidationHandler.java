/*
 * Collects SAX error-handler callbacks as XmlModelMessage objects for one model and tracks the
 * most severe level seen. Each callback goes through _create, which wraps a ValidationException in
 * a ValidationExceptionMessage and anything else in a SimpleMessage under the category given at
 * construction. Messages stay in arrival order, and getMessages returns a read-only view of the
 * same list, so callers see later additions.
 */
package oracle.bali.xml.model.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.validator.ValidationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ValidationHandler implements ErrorHandler {
  /**
   * _init runs before the fields are set and starts the highest level at FINEST, so any recorded
   * message raises it.
   */
  public ValidationHandler(XmlModel model, MessageCategory category) {
    _init();
    _model = model;
    _category = category;
  }

  @Override
  public void warning(SAXParseException exception) throws SAXException {
    Level level = XmlModelMessage.WARNING;
    if (_isWarningActuallyInfo(exception)) {
      level = XmlModelMessage.INFO;
    }
    _create(exception, level);
  }

  @Override
  public void error(SAXParseException exception) throws SAXException {
    _create(exception, XmlModelMessage.ERROR);
  }

  /**
   * Nothing is rethrown here, and fatal errors get the same ERROR level as ordinary errors.
   */
  @Override
  public void fatalError(SAXParseException exception) throws SAXException {
    _create(exception, XmlModelMessage.ERROR);
  }

  public Level getHighestLevel() {
    return _highestLevel;
  }
  
  public List getMessages() {
    return _immutableMessages;
  }
  
  public boolean isEmpty() {
    return _messages.isEmpty();
  }
  
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    Iterator itor = _messages.iterator();
    while (itor.hasNext()) {
      buf.append(itor.next());
      buf.append("\n");
    }
    return buf.toString();
  }

  /**
   * Only a ValidationException whose type is 11 counts as informational; a plain SAXParseException
   * stays a warning.
   */
  private boolean _isWarningActuallyInfo(SAXParseException exception) {
    if (exception instanceof ValidationException) {
      ValidationException valEx = (ValidationException)exception;
      int exType = valEx.getType();
      if (exType == 11) {
        return true;
      }
    }
    return false;
  }

  private void _create(SAXParseException exception, Level level) {
    XmlModelMessage msg;
    if (exception instanceof ValidationException) {
      msg = new ValidationExceptionMessage(_model, (ValidationException)exception, level);
    }
    else {
      msg = new SimpleMessage(_model, _category, level, exception.getLocalizedMessage(), exception);
    }
    _messages.add(msg);
    // Compares the Level integer values, so a WARNING (900) that arrives after an ERROR (1000)
    // leaves ERROR as the highest level.
    if (level.intValue() > _highestLevel.intValue()) {
      _highestLevel = level;
    }
  }

  private void _init() {
    _highestLevel = Level.FINEST;
    _messages = new ArrayList();
    _immutableMessages = Collections.unmodifiableList(_messages);
  }
  
  private Level _highestLevel;
  private List _messages;
  private final MessageCategory _category;
  private final XmlModel _model;
  private List _immutableMessages;
}
