package oracle.bali.xml.model.message;

/**
 * A type-safe enumeration of message categories.
 */
public final class MessageCategory {
  /** Various categories of messages */
  public static final MessageCategory
    GRAMMAR_VALIDITY = new MessageCategory("grammar validity"),
    PARSING          = new MessageCategory("parsing");

  /**
   * No equals or hashCode is defined, so categories match by identity only. A new instance never
   * equals PARSING or GRAMMAR_VALIDITY, even with the same string.
   */
  public MessageCategory(String debugStr) {
    _debugStr = debugStr;
  }

  /**
   * A friendly string that can be viewed in the debugger
   */
  @Override
  public String toString() {
    return "MessageCategory(" + _debugStr + ")";
  }

  private final String _debugStr;
}
