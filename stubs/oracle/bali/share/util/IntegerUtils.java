// Stand-in for oracle.bali.share.util.IntegerUtils (outside code that can't be had):
// hands on to Integer.valueOf.
package oracle.bali.share.util;

/**
 * Integer helpers.
 */
public final class IntegerUtils
{
  /**
   * Returns an Integer for an int, shared for small values.
   */
  public static Integer getInteger(int i)
  {
    return Integer.valueOf(i);
  }

  private IntegerUtils()
  {
  }
}
