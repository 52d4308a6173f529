package oracle.bali.xml.model.task;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModel;

/**
 * A standard transaction task that changes the semantics of some methods
 * when it is sure it won't be mutating a DOM - i.e., you are sure that
 * the only model mutation will be on the non-dom models.
 */
public abstract class NonDomMutationTransactionTask
  extends StandardTransactionTask
{

  /**
   * Return a transaction name that does not involve the model itself.
   *
   * <p>This implementation returns "non-dom transaction: " followed by
   * the name of the subclass.
   */
  protected final String getTransactionNameWithoutModelAccess()
  {
    // Always non-null, so the base class never calls computeTransactionName for these tasks when
    // the run and wrapper models are the same.
    return "non-dom transaction: " + getClass().getName();
  }

  /**
   * Made final; returns the superclass result.
   */
  protected final String computeTransactionName(
    AbstractModel model)
  {
    // Overridden only to make it final, so subclasses cannot name the transaction from the model.
    return super.computeTransactionName(model);
  }

  /**
   * We commit only the non-dom model.
   *
   * <p>If you define {@link #requiresTask} so that it gives a false
   * answer up front, then this method will not need to be called.
   *
   * @param commitModel The model.
   * @throws XmlCommitException
   *           if something goes wrong.
   */
  void __commitWrapperTransaction(
    AbstractModel commitModel)
    throws XmlCommitException
  {
    // The wrapper model is expected to be an XmlModel here, since
    // __getWrapperTransactionModel supplied it.
    ((XmlModel)commitModel).commitTransaction(false);
  }

  /**
   * This wrapper model is the base model of the model the task is run on.
   */
  AbstractModel __getWrapperTransactionModel(
    AbstractModel runModel)
  {
    // The outer transaction goes on the base model, so run starts an inner transaction on runModel
    // whenever that differs from the base model.
    return runModel.getBaseModel();
  }
}
