// Stand-in for the host's logging helpers (outside code that can't be had): hands on to
// java.util.logging.
package oracle.javatools.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logs a message with both parameters and a throwable.
 */
public final class LogUtils
{
  /**
   * Logs a message with one parameter and a throwable.
   */
  public static void log(Logger l, Level lv, String msg, Object param, Throwable t)
  {
    log(l, lv, msg, new Object[] { param }, t);
  }

  /**
   * Logs a message with its parameters and a throwable.
   */
  public static void log(Logger l, Level lv, String msg, Object[] params, Throwable t)
  {
    if (!l.isLoggable(lv))
      return;

    LogRecord record = new LogRecord(lv, msg);
    record.setParameters(params);
    record.setThrown(t);
    record.setLoggerName(l.getName());
    StackWalker.getInstance().walk(frames ->
      frames.filter(f -> !f.getClassName().equals(LogUtils.class.getName())).findFirst()).
      ifPresent(f ->
      {
        record.setSourceClassName(f.getClassName());
        record.setSourceMethodName(f.getMethodName());
      });
    l.log(record);
  }

  private LogUtils()
  {
  }
}
