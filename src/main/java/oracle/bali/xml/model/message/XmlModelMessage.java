package oracle.bali.xml.model.message;

import java.util.logging.Level;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.share.FastMessageFormat;

import org.w3c.dom.Node;

/**
 * Base class for messages about an XmlModel. Subclasses supply category, level and text. The
 * offsets come from getRelatedNode unless a subclass overrides them.
 */
public abstract class XmlModelMessage {
  // Severity levels of messages
  public static final Level 
    ERROR   = Level.SEVERE,
    WARNING = Level.WARNING,
    INFO    = Level.INFO;
  
  /**
   * Get the category of this message, which should help group messages in meaningful
   * ways
   */
  public abstract MessageCategory getCategory();
  
  /**
   * Get the level of this message
   */
  public abstract Level getLevel();
  
  /**
   * Get short description (suitable for a tooltip)
   */
  public abstract String getShortDescription();
  
  /**
   * Get starting text offset in the document where the related node starts (-1 if
   * unknown) or before it starts, depending on which is appropriate.
   */
  public int getTextStartOffset() {
    // The model's read lock is taken for this lookup, so callers must not hold locks that conflict
    // with it.
    return _textOffset(getRelatedNode(), true);
  }
  
  /**
   * Get ending text offset in the document where the related node ends (-1 if
   * unknown) or after it ends, depending on which is appropriate.
   */
  public int getTextEndOffset() {
    return _textOffset(getRelatedNode(), false);
  }
  
  /**
   * Get node related to this message, if there is any
   */
  public Node getRelatedNode() {
    return null;
  }
  
  /**
   * Get longer description, which by default is the same as the short description.
   * Subclasses can override this to provide more detail (e.g. because the short
   * description is too cryptic).
   */
  public String getLongDescription() {
    return getShortDescription();
  }
  
  /**
   * Get object that was the cause of this message.
   */
  public Object getCause() {
    return null;
  }
  
  /**
   * Returns true if this level is at least the specified level
   */
  public final boolean isAtLeastLevel(Level level) {
    // The check compares intValue. For example, SEVERE (1000) is at least WARNING (900), but INFO
    // (800) is not.
    return getLevel().intValue() >= level.intValue();
  }

  /**
   * Returns true if this level is exactly the specified level
   */
  public final boolean isExactLevel(Level level) {
    return getLevel().intValue() == level.intValue();
  }

  /**
   * Returns true if this message represents an error
   */
  public final boolean isError() {
    return isAtLeastLevel(ERROR);
  }

  /**
   * Returns true if this message represents a warning
   */
  public final boolean isWarning() {
    // Unlike the other checks this one is exact, so an ERROR is not a warning.
    return isExactLevel(WARNING);
  }

  /**
   * Returns true if this message represents a warning or higher
   */
  public final boolean isAtLeastWarning() {
    return isAtLeastLevel(WARNING);
  }

  /**
   * Returns true if this message represents an info message or higher
   */
  public final boolean isAtLeastInfo() {
    return isAtLeastLevel(INFO);
  }
  
  /**
   * Returns a string representation including the level, the message,
   * and any node name (see {@link #getRelatedNode})
   */
  @Override
  public String toString() {
    final String HAS_NODE_FMT = "{0}: {1} [ node = {2} ]";
    final String NO_NODE_FMT = "{0}: {1}";
    
    Node node = getRelatedNode();
    // The long description is used, so subclasses that extend it get the extra detail here.
    if (node == null)
      return FastMessageFormat.formatMessage(NO_NODE_FMT, getLevel().getLocalizedName(), getLongDescription());
    else
      return FastMessageFormat.formatMessage(HAS_NODE_FMT, getLevel().getLocalizedName(), getLongDescription(), node.getNodeName());    
  }

  /**
   * Get the model to which this message applies
   */
  public final XmlModel getModel() {
    return _model;
  }
    
  protected XmlModelMessage(XmlModel model) {
    _model = model;
  }
  
  /**
   * Returns the text offset (before the starting text of the node if isBefore is true, or
   * after the ending text of the node if isBefore is false).  May return -1 if 
   * unknown.
   */
  private int _textOffset(Node node, boolean isBefore) {
    if (node != null) {
      // The lock is released in finally, even if the position lookup throws.
      _model.acquireReadLock();
      try {
        DomPosition pos = null;
        switch (node.getNodeType()) {
        // A document node has no position and yields -1.
        case Node.DOCUMENT_NODE:
          // no position for the document itself
          break;
        case Node.ATTRIBUTE_NODE:
          // to show the full attr value, put the caret maximally inside the attr value:
          pos = isBefore ? DomPositionFactory.createInsideOrBeforePosition(node) :
            DomPositionFactory.createInsideOrAfterPosition(node);
          break;
        default:
          // Other node types use relative 1 when isBefore is true and 2 otherwise.
          int relative = isBefore ? 1 : 2;
          pos = DomPositionFactory.createDomPosition(node, relative);
        }
        // A null position maps to -1, which the comparator sorts last.
        return pos == null ? -1 : _model.getTextOffset(pos);
      }
      finally {
        _model.releaseReadLock();
      }
    }
    return -1;
  }
  
  private final XmlModel _model;
}
