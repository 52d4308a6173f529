package oracle.bali.xml.model.task;

import oracle.bali.xml.model.AbstractModel;

/**
 * A {@code ReadOnlyTask} provides a way to get
 * a read lock on a model when your code does not
 * need a write lock and does not need a transaction.
 *
 * <p>The {@link #run} method will get a read lock on the model, run
 * your code, and ensure that the read lock is released.
 */
public abstract class ReadOnlyTask
{
  /**
   * Construct one.
   */
  protected ReadOnlyTask()
  {
  }

  /**
   * Run the task.
   *
   * <p>It will get a read lock, run the code, and ensure the lock is
   * released.
   *
   * @param model The model.
   * @return Whatever you like.
   * @throws IllegalArgumentException
   *           if the {@code model} is null
   */
  public final Object run(
    AbstractModel model)
  {
    if (model == null)
    { throw new IllegalArgumentException("null model");}

    // The lock is taken before the try so that releaseReadLock runs only if the lock was actually
    // acquired.
    model.acquireReadLock();
    try
    {
      // The result of runImpl is returned as is; an exception from runImpl still releases the lock
      // through the finally block.
      return runImpl(model);
    }
    finally
    {
      model.releaseReadLock();
    }
  }

  /**
   * Implement your task. Do not call this yourself.
   *
   * <p>You are running with a read lock on the model, so don't
   * assume that you can modify anything!
   *
   * <p>Do not do heavy computation while running this. Limit it to
   * things like copying into a new array.
   *
   * @param model The model.
   * @return Whatever you like.
   */
  protected abstract Object runImpl(
    AbstractModel model);
}
