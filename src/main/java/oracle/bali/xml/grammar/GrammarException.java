package oracle.bali.xml.grammar;

/**
 * Thrown when a grammar cannot be read, or a value does not fit its type.
 */
public class GrammarException extends Exception
{
  public GrammarException(String message)
  {
    super(message);
  }

  /**
   * Keeps the underlying failure for getCause and stack traces.
   */
  public GrammarException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
