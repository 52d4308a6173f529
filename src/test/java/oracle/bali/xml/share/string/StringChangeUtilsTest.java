/*
 * Checks that computeStringChange describes the difference between two strings as one change: a
 * replacement, insertion or removal at an offset, or no change when the strings are equal.
 */
package oracle.bali.xml.share.string;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringChangeUtilsTest
{
  @Test
  public void replacementIsTheSmallestChange()
  {
    // "abcd" and "axcd" share "a" and "cd", so only index 1 differs: one character is removed and
    // "x" is inserted.
    StringChange change = StringChangeUtils.computeStringChange("abcd", "axcd");
    assertEquals(StringChange.REPLACEMENT, change.getChangeType());
    assertEquals(1, change.getOffset());
    assertEquals(1, change.getRemovalCount());
    assertEquals("x", change.getInsertedChars());
  }

  @Test
  public void insertionAndRemoval()
  {
    StringChange insert = StringChangeUtils.computeStringChange("ad", "abcd");
    assertEquals(StringChange.INSERTION, insert.getChangeType());
    assertEquals(1, insert.getOffset());
    assertEquals("bc", insert.getInsertedChars());

    StringChange remove = StringChangeUtils.computeStringChange("abcd", "ad");
    assertEquals(StringChange.REMOVAL, remove.getChangeType());
    assertEquals(1, remove.getOffset());
    assertEquals(2, remove.getRemovalCount());

    assertEquals(StringChange.NO_CHANGE,
                 StringChangeUtils.computeStringChange("ab", "ab").getChangeType());
  }
}
