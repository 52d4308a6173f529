package oracle.bali.xml.model.task;

import java.util.logging.Logger;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;

/**
 * A {@link SafeCheckAndPerformTask} checks whether a task is needed and,
 * if so, performs it in a transaction, without throwing an exception.
 * Anything thrown while performing or committing is passed to
 * {@link #handleCommitThrowable}, which logs it by default, and the
 * transaction is rolled back.
 * You give it a transaction name and it always closes out the transaction.
 * This is more convenient, less open to errors if you don't need to know
 * why the transaction failed.
 */
public abstract class SafeCheckAndPerformTask
{
  /**
   * Check if you have a task to perform.
   * @param model The model.
   * @return True if the task needs to be performed, false otherwise.
   * @throws ClassCastException
   *           if the model is not of the type you expect
   */
  protected abstract boolean requiresTask(AbstractModel model);

  /**
   * Perform the task. It is already known that something needs to be done.
   * The model is in a transaction.
   * @param model The model.
   * @throws ClassCastException
   *           if the model is not of the type you expect
   * @throws XmlCommitException
   *           if something goes wrong and the transaction must be rolled back
   */
  protected abstract void performTask(AbstractModel model)
    throws XmlCommitException;

  /**
   * A handler for exceptions thrown while performing or committing.
   * The default logs the throwable; this can be overridden.
   * @param throwable A throwable we should handle.
   * @param model The model we're committing. This is still
   *              in a transaction, but it shouldn't really be changed.
   */
  protected void handleCommitThrowable(
    Throwable throwable,
    AbstractModel model)
  {
    // The logging class is looked up once and cached in a static field; a race only repeats the
    // same lookup and stores the same Class.
    Class thisClass = _safeCheckAndPerformTaskClass;
    if (thisClass == null)
    {
      thisClass = loadClass("oracle.bali.xml.model.task.SafeCheckAndPerformTask");
      _safeCheckAndPerformTaskClass = thisClass;
    }
    Logger logger = Logger.getLogger(thisClass.getName());
    // Logger.throwing takes a source class and a method; here the message fills the source-class
    // slot and the throwable is logged at FINER.
    logger.throwing(throwable.getLocalizedMessage(), 
                    "SafeCheckAndPerformTask::run", 
                    throwable);
  }    

  /**
   * Check if the task should be run, and run it if necessary.
   * @param model The model.
   * @param transactionName The name for the transaction if one is made.
   * @return true if the task ran, false if not.
   */
  public final boolean run(
    AbstractModel model,
    String transactionName)
  {
    // optimization: see if we don't really need a task
    model.acquireReadLock();
    try
    {
      // This first check runs under a read lock and no transaction, so a task with nothing to do
      // costs no transaction.
      if (!requiresTask(model))
      { return false;}
    }
    finally
    { model.releaseReadLock();}

    model.startTransaction(transactionName);
    try
    {
      // Checked again inside the transaction because the model may have changed between releasing
      // the read lock and starting the transaction.
      if (!requiresTask(model))
      { return false;}

      performTask(model);
      model.commitTransaction();
      return true;
    }
    catch (ThreadDeath exceptionToRethrow)
    {
      model.rollbackTransaction();
      throw exceptionToRethrow;
    }
    catch (Throwable throwable)
    {
      // The handler runs before the rollback, so it still sees the model inside the transaction.
      handleCommitThrowable(throwable, model);
      model.rollbackTransaction();
      return false;
    }
  }

  /**
   * Load a class by name, turning a missing class into a NoClassDefFoundError.
   */
  static Class loadClass(String name)
  {
    try
    {
      // Uses the calling class's loader; a missing class becomes an Error so callers need not
      // declare a checked exception.
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static private Class _safeCheckAndPerformTaskClass = null;
}
