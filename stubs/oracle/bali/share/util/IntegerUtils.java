// Stand-in for the shared Bali utility class of the same name (outside code that can't be had):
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
