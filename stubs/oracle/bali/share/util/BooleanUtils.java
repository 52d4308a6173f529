// Stand-in for oracle.bali.share.util.BooleanUtils (outside code that can't be had):
// hands on to Boolean.valueOf.
package oracle.bali.share.util;

/**
 * Boolean helpers.
 */
public final class BooleanUtils
{
  /**
   * Returns the shared Boolean instance for a boolean.
   */
  public static Boolean getBoolean(boolean b)
  {
    return Boolean.valueOf(b);
  }

  private BooleanUtils()
  {
  }
}
