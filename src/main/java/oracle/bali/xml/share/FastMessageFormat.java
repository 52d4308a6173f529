package oracle.bali.xml.share;

/**
 * A small message formatter compatible with the plain uses of java.text.MessageFormat:
 * "{n}" is replaced by the string value of the n-th argument, text within single quotes is
 * literal, and "''" stands for one quote. An index with no argument is left as it is.
 * No number or date formatting is done.
 */
public final class FastMessageFormat
{
  /**
   * Formats a pattern with its arguments.
   */
  public static String formatMessage(String pattern, Object... args)
  {
    // A quote pair "''" gives one quote inside or outside quoted text and does not toggle quoting;
    // "it''s {0}" with "x" gives "it's x".
    int length = pattern.length();
    StringBuilder buffer = new StringBuilder(length + 16);
    boolean quoted = false;

    for (int i = 0; i < length; i++)
    {
      char c = pattern.charAt(i);
      if (c == '\'')
      {
        if (i + 1 < length && pattern.charAt(i + 1) == '\'')
        {
          buffer.append('\'');
          i++;
        }
        else
        {
          quoted = !quoted;
        }
      }
      else if (c == '{' && !quoted)
      {
        // An unclosed brace gives close -1, so _parseIndex returns -1 and the brace is copied as
        // text.
        int close = pattern.indexOf('}', i);
        int index = _parseIndex(pattern, i + 1, close);
        if (index >= 0 && args != null && index < args.length)
        {
          buffer.append(String.valueOf(args[index]));
          // The loop's i++ then steps past the '}'.
          i = close;
        }
        else
        {
          // Only the brace is copied; the digits and '}' follow as plain text, so "{5}" with two
          // arguments stays "{5}".
          buffer.append(c);
        }
      }
      else
      {
        buffer.append(c);
      }
    }

    return buffer.toString();
  }

  private static int _parseIndex(String pattern, int start, int end)
  {
    if (end <= start)
      return -1;

    int index = 0;
    for (int i = start; i < end; i++)
    {
      char c = pattern.charAt(i);
      // Only decimal digits count: "{12}" gives 12, while "{ 1}" or "{-1}" is left as written.
      if (c < '0' || c > '9')
        return -1;
      index = index * 10 + (c - '0');
    }

    return index;
  }

  private FastMessageFormat()
  {
  }
}
