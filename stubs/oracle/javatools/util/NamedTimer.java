// Stand-in for the host's named timer (outside code that can't be had): a java.util.Timer whose
// thread has a name and a priority.
package oracle.javatools.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer whose thread has the given name, priority and daemon state.
 */
public class NamedTimer extends Timer
{
  public NamedTimer(String threadName, final int threadPriority, boolean isDaemon)
  {
    super(threadName, isDaemon);
    schedule(new TimerTask()
    {
      public void run()
      {
        Thread.currentThread().setPriority(threadPriority);
      }
    }, 0);
  }
}
