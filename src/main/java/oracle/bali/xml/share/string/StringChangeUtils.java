package oracle.bali.xml.share.string;

public final class StringChangeUtils
{
  public static StringChange computeStringChange(final String oldValue,
                                                 final String newValue)
  {
    // count same characters at the start and at the end
    final int[] tmp = getSameChars(oldValue, newValue);
    final int startSameChars = tmp[0];
    final int endSameChars = tmp[1];
    
    // find position in old and new value where we cannot count any more
    // same characters from
    final int oldLen = oldValue.length();
    final int newLen = newValue.length();
    // The max keeps the end index from falling before the common prefix when prefix and suffix
    // would overlap, so the counts below never go negative.
    final int endOldIdx = Math.max(oldLen-endSameChars, startSameChars);
    final int endNewIdx = Math.max(newLen-endSameChars, startSameChars);
    
    // Example: old "abcd", new "axcd" gives start 1, end 2, endOldIdx 2, so one char is removed at
    // offset 1 and "x" is inserted.
    final int deletedCharCount = endOldIdx - startSameChars;
    final int insertedCharCount =  endNewIdx - startSameChars;
    // When nothing was inserted this is "", which StringChange turns into null.
    final String insertedChars = 
      newValue.substring(startSameChars, startSameChars+insertedCharCount);
    
    return new StringChange(startSameChars, insertedChars, deletedCharCount);
  }
  
  /**
   * Determines number of characters which both Strings have at the 
   * beginning and end in common.
   * 
   * @return int array with two elements, the number of same characters
   *   at the beginning and at the end
   * @pre one != null
   * @pre two != null
   */
  public static int[] getSameChars(final String one, final String two)
  {
    final int oneLen = one.length();
    final int twoLen = two.length();
    
    int startChars;

    for (startChars = 0; (startChars < oneLen) && (startChars < twoLen); startChars++)
    {
      final char o = one.charAt(startChars);
      final char t = two.charAt(startChars);
      if (o != t)
      {
        break;
      }
    }
    
    int endChars;
    // The suffix scan stops before it reaches the already-matched prefix, so no character is
    // counted twice; for "aa" against "aaa" this gives prefix 2 and suffix 0.
    for (endChars = 0; 
         (endChars < oneLen) && (endChars < twoLen) &&
         ((oneLen-endChars) > startChars) && ((twoLen-endChars) > startChars);
         endChars++)
    {
      final char o = one.charAt(oneLen-endChars-1);
      final char t = two.charAt(twoLen-endChars-1);
      if (o != t)
      {
        break;
      }
    }
    
    return new int[] {startChars, endChars};
  }
  
  private StringChangeUtils()
  {
  }
}
