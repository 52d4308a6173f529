package oracle.bali.xml.model.task;

import oracle.bali.xml.model.AbstractModel;

/**
 * A StandardTransactionTask that provides a fixed String name for
 * the transaction up front, without looking at the model (the model
 * is consulted later, however, for the "requires" method). If you have
 * different names depending on the model or the code paths you follow,
 * or if you wish to use a null name, then don't use this class,
 * use StandardTransactionTask.
 */
public abstract class FixedNameTransactionTask
  extends StandardTransactionTask
{
  /**
   * @param txnName The name for the transaction.
   * @throws IllegalArgumentException
   *           if txnName is null
   */
  protected FixedNameTransactionTask(
    String txnName)
  {
    // Rejecting null here keeps getTransactionNameWithoutModelAccess non-null, which is what lets
    // computeTransactionName below be skipped.
    if (txnName == null)
    { throw new IllegalArgumentException("null name");}
    _txnName = txnName;
  }

  protected final String getTransactionNameWithoutModelAccess()
  {
    return _txnName;
  }

  protected final String computeTransactionName(
    AbstractModel model)
  {
    // Not used: the fixed name from getTransactionNameWithoutModelAccess
    // is never null, so the name is never computed from the model.
    return null;
  }

  /**
   * Set once in the constructor and never null, so every run of this task uses the same name.
   */
  private final String _txnName;
}
