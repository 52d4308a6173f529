/*
 * Holds a message whose category, level, description and cause are fixed when it is built and
 * returned as given. It has no related node, so the inherited start and end offsets are -1 and the
 * long description equals the short one.
 */
package oracle.bali.xml.model.message;

import java.util.logging.Level;

import oracle.bali.xml.model.XmlModel;

public class SimpleMessage extends XmlModelMessage {
  public SimpleMessage(XmlModel model, MessageCategory category, Level level,
                       String description, Object cause) {
    super(model);
    _category = category;
    _level = level;
    _description = description;
    _cause = cause;
  }
  
  @Override
  public MessageCategory getCategory() {
    return _category;
  }

  @Override
  public Level getLevel() {
    return _level;
  }

  @Override
  public String getShortDescription() {
    return _description;
  }

  @Override
  public Object getCause() {
    return _cause;
  }
  
  private final MessageCategory _category;
  private final Level _level;
  private final String _description;
  private final Object _cause;
}
