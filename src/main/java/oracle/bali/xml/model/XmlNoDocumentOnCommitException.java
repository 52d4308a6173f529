package oracle.bali.xml.model;

/**
 * Exception thrown when a commit is attempted on a model that has no document.
 */
public class XmlNoDocumentOnCommitException extends XmlCommitException
{
  /**
   * Constructs the exception for a model without a document.
   *
   * @param model The model that has no document.
   */
  public XmlNoDocumentOnCommitException(XmlModel model)
  {
    // The message is fixed, and there is no underlying exception to chain.
    super(model, "no document on commit", null);
  }
}
