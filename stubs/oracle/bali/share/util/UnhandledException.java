// Stand-in for oracle.bali.share.util.UnhandledException (outside code that can't be had).
package oracle.bali.share.util;

/**
 * A runtime exception wrapping a checked exception that the caller can't handle.
 */
public class UnhandledException extends RuntimeException
{
  /**
   * Wraps the cause; the message is the cause's toString().
   */
  public UnhandledException(Throwable cause)
  {
    super(cause);
  }
}
