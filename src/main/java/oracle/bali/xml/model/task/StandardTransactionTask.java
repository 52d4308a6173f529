package oracle.bali.xml.model.task;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.javatools.logging.LogUtils;

/**
 * A base class for running a task that involves making a transaction
 * (if necessary), paying attention to the result of the task (thrown
 * exceptions), and then committing or rolling back the transaction.
 *
 * <p>Read the doc of {@link #run}.
 *
 */
public abstract class StandardTransactionTask
{
  /**
   * Run the task against the given model.
   *
   * <p>The method returns true if the task was indeed performed,
   * and the transaction was committed. It will
   * return false if {@link #requiresTask} returns false,
   * if the task was cancelled, or if an exception thrown while
   * performing the task is not rethrown by its handler.
   * An {@link XmlCommitException} is never passed on by this method.
   *
   * <p>First we will see if a task is required
   * with a read lock on the model.
   * That is in fact the same check that we'll do inside of
   * the transaction.
   * If there's no task required now, then we return false.
   *
   * <p>Then a transaction is started and the task performed.
   * */
  public final boolean run(
    AbstractModel model)
  {
    // An XmlCommitException is turned into false; other exceptions rethrown by the handlers still
    // pass through.
    try
    { return runThrowingXCE(model);}
    catch(XmlCommitException xce)
    { return false;}
  }

  public final boolean runThrowingXCE(
    AbstractModel model)
    throws XmlCommitException
  {
    if (model == null)
      throw new IllegalArgumentException("null model");

    // optimization: see if we don't really need a task
    model.acquireReadLock();
    try
    {
      // A false answer here means no transaction is started and false is returned.
      if (!requiresTask(model))
        return false;
    }
    finally
    { model.releaseReadLock();}

    AbstractModel wrapperModel = __getWrapperTransactionModel(model);

    // A non-null name here means computeTransactionName is never called.
    String txnName = getTransactionNameWithoutModelAccess(); // maybe null.

    // Start the transaction on the wrapper model; it may be
    // the base model.
    wrapperModel.startTransaction(txnName);

    try
    {
      if (requiresTask(model))
      {
        // A nested transaction is used when the wrapper is a different model, or when the name is
        // still null and null is not allowed, so a computed name can be tried.
        if(model != wrapperModel || !_isOkTxnName(txnName)){
      // Run the task in an inner transaction on the model itself.
        if (txnName == null)
          txnName = computeTransactionName(model);

        boolean innerCommitted = false;
        // If no acceptable name is found, performTask is skipped but the wrapper is still
        // committed and true is returned.
        if (_isOkTxnName(txnName))
        {
          model.startTransaction(txnName);
          try
          {
            performTask(model);
            model.commitTransaction();
            innerCommitted = true;
          }
          finally
          {
            // Rolls back the inner transaction on any exception so that the outer rollback in the
            // catch blocks runs on a clean stack.
            if (!innerCommitted)
            { model.rollbackTransaction();}
          }
        }}
      else
        performTask(model);
      }

      // Committing goes through this hook so a subclass whose wrapper differs from the model can
      // commit it in its own way.
      __commitWrapperTransaction(wrapperModel);

      return true;
    }
    catch (CancelTransactionException cte)
    { wrapperModel.rollbackTransaction();}
    catch (XmlCommitException xce)
    { 
      wrapperModel.rollbackTransaction();
      // The handler runs after the rollback; if it returns false, control falls through to return
      // false.
      boolean rethrow = handleThrownXmlCommitException(model, xce, txnName);
      if (rethrow)
        throw xce;
    }
    catch (RuntimeException re)
    { 
      wrapperModel.rollbackTransaction();
      boolean rethrow = handleThrownRuntimeException(model, re, txnName);
      if (rethrow)
        throw re;
    }
    catch (Error error)
    { 
      wrapperModel.rollbackTransaction();
      boolean rethrow = handleThrownError(model, error, txnName);
      if (rethrow)
        throw error;
    }
    // Reached only after a cancel or a handled exception that was not rethrown.
    return false;
  }

  /**
   * If you return non-null from this method,
   * then {@link #computeTransactionName} will not be called.
   * If this returns null, the name is computed with
   * {@link #computeTransactionName} instead.
   *
   * <p>You have no access to the model here.
   *
   * <p>The default method returns null.
   *
   * @return The transaction name.
    */
  protected String getTransactionNameWithoutModelAccess()
  { return null;}

  /**
   * Give a name to the transaction, using the model if needed.
   * Don't modify the model here.
   *
   * <p>If this returns null and null names are not accepted, then the
   * task is not performed.
   *
   * <p>If you return non-null from
   * {@link #getTransactionNameWithoutModelAccess}, then this method
   * is not called.
   *
   * <p>The default method returns null.
   *
   * @param model The model.
   * @return The transaction name.
   */
  protected String computeTransactionName(
    AbstractModel model)
  { return null;}

  /**
   * Do you have a job to perform? Answer that question here, return
   * true if you do, false otherwise. This is called once under a read lock
   * and again inside the transaction.
   *
   * <p>If you answer false the first time, the task is skipped.
   *
   * <p>The default method returns true.
   *
   * @param model The model.
   * @return true.
   */
  protected boolean requiresTask(AbstractModel model)
  { return true;}

  /**
   * Run your task! It will be in a transaction on the model.
   * You should not worry about committing or rolling back the txn.
   *
   * <p>If something goes wrong, and you know that the transaction should
   * not be committed, then throw an {@link XmlCommitException}.
   * To quietly abandon the transaction instead, call {@link #cancelTask}.
   *
   * <p>Other exceptions roll back the transaction and are passed to the
   * handleThrown methods, which log them.
   *
   * @param model The model.
   * @throws ClassCastException
   *           if the model is not of the type you expect
   * @throws XmlCommitException if something goes wrong and we ask that
   * we break the transaction.
   */
  protected abstract void performTask(AbstractModel model)
    throws XmlCommitException;

  /**
   * Called when an XmlCommitException was thrown; the transaction
   * has been rolled back.
   *
   * @param model The model.
   * @param xce  The exception.
   * @param txnName The name of the transaction (may be null).
   * @return True if the exception should be rethrown, false otherwise.
   *         The default impl returns true.
   */
  protected boolean handleThrownXmlCommitException(
    AbstractModel model,
    XmlCommitException xce,
    String txnName)
  {
    logException(model, xce, txnName, Level.FINE);
    return true;
  }

  /**
   * Called when an error was thrown; the transaction has been rolled back.
   *
   * @param model The model.
   * @param error The error.
   * @param txnName The name of the transaction (may be null).
   * @return Whether the error should be rethrown. The default impl
   *         returns true.
   */
  protected boolean handleThrownError(
    AbstractModel model,
    Error error,
    String txnName)
  {
    logException(model, error, txnName, Level.WARNING);
    return true;
  }

  /**
   * Called when a runtime exception was thrown; the transaction has
   * been rolled back.
   *
   * @param model The model.
   * @param re The exception.
   * @param txnName The name of the transaction (may be null).
   * @return True if the exception should be rethrown; false if not.
   *         The default impl returns true.
   */
  protected boolean handleThrownRuntimeException(
    AbstractModel model,
    RuntimeException re,
    String txnName)
  {
    logException(model, re, txnName, Level.WARNING);
    return true;
  }

  /**
   * Log an exception. This is used by the handleThrown methods.
   *
   * @param model The model.
   * @param transferThrowable The thing that got thrown.
   * @param txnName The name of the transaction (may be null).
   * @param level The logging level (currently always replaced by WARNING).
   */
  protected void logException(
    AbstractModel model,
    Throwable transferThrowable,
    String txnName,
    Level level)
  {
    // The level passed in is ignored, so even FINE requests from handleThrownXmlCommitException
    // are logged at WARNING.
    level = Level.WARNING;
    
    Logger log = getLogger(model);
    assert log!=null;

    String extraMsg = "";
    
    // Leave out the stack trace if this throwable was already logged
    // at this level or higher.
    Level alreadyLoggedLevel = (Level) _sAlreadyLoggedExceptions.put(transferThrowable, level);
    // For example, a throwable logged at WARNING and logged again at WARNING has its stack trace
    // left out and is marked as previously logged.
    if(alreadyLoggedLevel != null && alreadyLoggedLevel.intValue() >= level.intValue()){
      transferThrowable = null;
      extraMsg = "(exception previously logged)";
    }
    
    LogUtils.log(log,
                 level,
                 "Exception in task {0} on model {1}; txn name={2} {3}",
                 new Object[]
                 {this, model, txnName, extraMsg},
                 transferThrowable);
  }

  /**
   * Return the logger for this item of work.
   *
   * @param model the model, for whom to get a Logger
   * @return the logger, not null
   */
  protected Logger getLogger(
    AbstractModel model)
  { return Logger.getLogger(getClass().getName());}

  /**
   * Throw an internal exception that cancels the transaction.
   *
   * @throws CancelTransactionException
   *           always
   */
  protected final void cancelTask()
    throws CancelTransactionException
  { throw new CancelTransactionException();}

  /**
   * Get the model to start the outer transaction on. You usually can just
   * accept the default here.
   *
   * <p>The default impl returns runModel.
   *
   * @param runModel The model of the run method.
   * @return runModel.
   */
  // internal: see doc of __commitWrapperTransaction
  AbstractModel __getWrapperTransactionModel(AbstractModel runModel)
  { return runModel;}

  /**
   * If you override __getWrapperTransactionModel, then you need
   * to override this too. This commits the wrapper model.<br>
   * <b>Don't touch.</b>
   * @param commitModel The wrapper.
   * @throws XmlCommitException if needed.
   */
  void __commitWrapperTransaction(AbstractModel commitModel)
    throws XmlCommitException
  { commitModel.commitTransaction();}

  /**
   * Return true if you want to accept a null String name for your transaction.
   * The default is false.
   * @return whether a null string can be used.
   */
  boolean __isNullNameOK()
    { return false;}

  /** Answer true if txnName OK to use. */
  private boolean _isOkTxnName(
    final String txnName)
  {
    // A null name is acceptable only when the subclass opts in through __isNullNameOK.
    return (txnName !=null || __isNullNameOK());
  }

  /** Construct one. */
  protected StandardTransactionTask()
  { }

  /**
   * This is a runtime exception that can be thrown by the #cancelTask method.
   */
  private static class CancelTransactionException
    extends RuntimeException
  {
    public CancelTransactionException()
    { }
  }

  /** Throwables already logged, mapped to the level they were logged at. */
  private static final Map _sAlreadyLoggedExceptions =
  Collections.synchronizedMap(new WeakHashMap());
}
