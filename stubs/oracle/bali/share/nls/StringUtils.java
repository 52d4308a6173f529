// Stand-in for oracle.bali.share.nls.StringUtils (outside code that can't be had):
// mnemonic markup ("&") in labels.
package oracle.bali.share.nls;

import java.awt.event.KeyEvent;

/**
 * Helpers for labels with a mnemonic marker: the character after a single "&amp;" is the
 * mnemonic, and "&amp;&amp;" stands for a literal "&amp;".
 */
public final class StringUtils
{
  /**
   * Returns the label without its mnemonic marker, or null for null.
   */
  public static String stripMnemonic(String s)
  {
    if (s == null)
      return null;

    StringBuilder buffer = new StringBuilder(s.length());
    boolean stripped = false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '&' && i + 1 < s.length() && s.charAt(i + 1) == '&')
      {
        buffer.append('&');
        i++;
      }
      else if (c == '&' && !stripped)
      {
        stripped = true;
      }
      else
      {
        buffer.append(c);
      }
    }

    return buffer.toString();
  }

  /**
   * Returns the KeyEvent key code of the mnemonic character, or 0 when there is none.
   */
  public static int getMnemonicKeyCode(String s)
  {
    int index = _getMnemonicIndex(s);
    if (index < 0)
      return KeyEvent.VK_UNDEFINED;

    char c = s.charAt(index);
    if (Character.isLetterOrDigit(c) && c < 128)
      return Character.toUpperCase(c);

    return KeyEvent.getExtendedKeyCodeForChar(c);
  }

  private static int _getMnemonicIndex(String s)
  {
    if (s == null)
      return -1;

    for (int i = 0; i + 1 < s.length(); i++)
    {
      if (s.charAt(i) == '&')
      {
        if (s.charAt(i + 1) != '&')
          return i + 1;
        i++;
      }
    }

    return -1;
  }

  private StringUtils()
  {
  }
}
