package oracle.bali.xml.model;

/**
 * Exception thrown when an attempt is made to commit changes to
 * a read-only XmlModel.  This occurs if {@link XmlModel#isReadOnly()} 
 * returns true.  The reason for not being able to commit can be
 * context specific   (e.g., if a file is readonly or an opreation lock
 * is in place.) 
 *
 *
 */
public class XmlReadOnlyException extends XmlCommitException
{
  /**
   * Constructs an XmlReadOnlyException for a change to the model 
   * indicated with a generic reason. 
   * 
   * 
   * @param model The source model indicating the read-only condition.
   */
  public XmlReadOnlyException(XmlModel model)
  {    
    // No underlying cause is passed; the fixed message marks a commit that failed only because the
    // model is read-only.
    super(model, "read-only on commit", null);
  }
}
