// Stand-in for the host's read/write lock (outside code that can't be had), written on the
// object monitor. Unlike java.util.concurrent.locks.ReentrantReadWriteLock, a thread holding
// the write lock may take read locks, and a thread that is the only reader may take the write
// lock (an upgrade), which the DOM models and text buffers rely on.
package oracle.javatools.buffer;

import java.util.HashMap;

/**
 * A reentrant read/write lock. Any number of threads may read while no other thread writes;
 * one thread writes while no other thread reads or writes.
 */
public class ReadWriteLock
{
  /**
   * Creates a lock that no thread holds.
   */
  public ReadWriteLock()
  {
  }

  /**
   * Takes a read lock for the current thread, waiting while another thread writes.
   */
  public synchronized void readLock()
  {
    Thread current = Thread.currentThread();
    boolean interrupted = false;
    while (_writer != null && _writer != current)
    {
      interrupted |= _waitForChange();
    }
    Integer count = (Integer)_readers.get(current);
    _readers.put(current, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
    _restoreInterrupt(interrupted);
  }

  /**
   * Releases one read lock of the current thread.
   */
  public synchronized void readUnlock()
  {
    Thread current = Thread.currentThread();
    Integer count = (Integer)_readers.get(current);
    if (count == null)
      throw new IllegalStateException("read lock not held by " + current);
    if (count.intValue() == 1)
      _readers.remove(current);
    else
      _readers.put(current, Integer.valueOf(count.intValue() - 1));
    notifyAll();
  }

  /**
   * Takes the write lock for the current thread, waiting while another thread reads or writes.
   */
  public synchronized void writeLock()
  {
    Thread current = Thread.currentThread();
    boolean interrupted = false;
    while ((_writer != null && _writer != current) || _hasOtherReaders(current))
    {
      interrupted |= _waitForChange();
    }
    _writer = current;
    _writeCount++;
    _restoreInterrupt(interrupted);
  }

  /**
   * Releases one write lock of the current thread.
   */
  public synchronized void writeUnlock()
  {
    if (_writer != Thread.currentThread())
      throw new IllegalStateException("write lock not held by " + Thread.currentThread());
    if (--_writeCount == 0)
    {
      _writer = null;
      notifyAll();
    }
  }

  /**
   * Returns true if the current thread holds a read lock.
   */
  public synchronized boolean isReadLockHeld()
  {
    return _readers.containsKey(Thread.currentThread());
  }

  /**
   * Returns true if the current thread holds the write lock.
   */
  public synchronized boolean isWriteLockHeld()
  {
    return _writer == Thread.currentThread();
  }

  private boolean _hasOtherReaders(Thread current)
  {
    int size = _readers.size();
    return size > 1 || (size == 1 && !_readers.containsKey(current));
  }

  // waits for a change of the lock's state; returns true if the thread was interrupted
  private boolean _waitForChange()
  {
    try
    {
      wait();
      return false;
    }
    catch (InterruptedException e)
    {
      return true;
    }
  }

  private static void _restoreInterrupt(boolean interrupted)
  {
    if (interrupted)
      Thread.currentThread().interrupt();
  }

  private final HashMap _readers = new HashMap();
  private Thread _writer;
  private int _writeCount;
}
