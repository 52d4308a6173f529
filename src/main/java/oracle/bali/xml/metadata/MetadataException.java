package oracle.bali.xml.metadata;

/**
 * Tells that a metadata function or expression failed.
 */
public class MetadataException extends Exception
{
  /**
   * @param message what failed
   */
  public MetadataException(String message)
  {
    super(message);
  }

  /**
   * @param message what failed
   * @param cause the exception that made it fail
   */
  public MetadataException(String message, Throwable cause)
  {
    // The cause is kept so the logged failure shows the underlying exception.
    super(message, cause);
  }
}
