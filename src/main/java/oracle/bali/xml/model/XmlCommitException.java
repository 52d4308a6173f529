package oracle.bali.xml.model;

//------------------------------------------------------------------------------
/**
 * Exception thrown when the model reports it is not ready to commit somehow.
 */
public abstract class XmlCommitException extends Exception
{
  protected XmlCommitException(XmlModel source, String message, Throwable cause)
  {
    super(message, cause);

   // The source is checked after the superclass constructor, so a null model fails with
   // IllegalArgumentException.
   if (source == null)
   {
     throw new IllegalArgumentException("Source of Exception required");
   }

    _source = source;
  }

  /**
   * Getter for the source of the commit error.
   *
   * @return Model which we're unable to commit.
   */
  public XmlModel getSource()
  {
    return _source;
  }

  private XmlModel  _source;
}
