package oracle.bali.xml.model.task;

/**
 * A StandardTransactionTask that lets you use a null String transaction
 * name for a task.
 */
public abstract class NoNameTransactionTask
  extends StandardTransactionTask
{
  protected NoNameTransactionTask() { }

  /**
   * Lets the task run with a null name; without this, _isOkTxnName rejects null and performTask is
   * skipped.
   */
  final boolean __isNullNameOK()
  { return true;}
}
