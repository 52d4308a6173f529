/*
 * Wraps a ValidationException as a GRAMMAR_VALIDITY message at a level the caller chooses. Its
 * description, invalid node and cause all come from the exception.
 */
package oracle.bali.xml.model.message;

import java.util.logging.Level;

import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.validator.ValidationException;

import org.w3c.dom.Node;

/**
 * A message which wraps a ValidationException.
 */
public class ValidationExceptionMessage extends XmlModelMessage {
  public ValidationExceptionMessage(XmlModel model, ValidationException ex,
                                    Level level) {
    super(model);
    _ex = ex;
    _level = level;
  }

  @Override
  public MessageCategory getCategory() {
    return MessageCategory.GRAMMAR_VALIDITY;
  }

  @Override
  public Level getLevel() {
    return _level;
  }

  @Override
  public String getShortDescription() {
    return _ex.getLocalizedMessage();
  }

  /**
   * Appends the nested exception's message after a blank line when there is one, so short text "A"
   * with a nested "B" gives "A\n\nB".
   */
  @Override
  public String getLongDescription() {
    String longDescription = getShortDescription();
    Exception cause = _ex.getException();
    if (cause != null) {
      longDescription += "\n\n" + cause.getLocalizedMessage();
    }
    return longDescription;
  }

  /**
   * The inherited offsets are computed from this node, so a null invalid node gives -1 for both.
   */
  @Override
  public Node getRelatedNode() {
    return _ex.getInvalidNode();
  }

  @Override
  public Object getCause() {
    return _ex;
  }

  private final ValidationException _ex;
  private final Level _level;
}
