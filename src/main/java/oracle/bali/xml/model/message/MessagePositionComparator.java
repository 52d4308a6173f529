package oracle.bali.xml.model.message;

import java.util.Comparator;

/**
 * This comparator accepts only XmlModelMessage objects; any other argument throws
 * IllegalArgumentException. Messages with a start offset of -1 sort after all positioned ones.
 */
public class MessagePositionComparator implements Comparator {
  /**
   * Compare two XmlModelMessage objects by their start and end positions.
   * Messages with no position are greater than messages with positions.
   */
  @Override
  public int compare(Object o1, Object o2) {
    _check(o1);
    _check(o2);
    XmlModelMessage m1 = (XmlModelMessage)o1;
    XmlModelMessage m2 = (XmlModelMessage)o2;
    int start1 = m1.getTextStartOffset();
    int start2 = m2.getTextStartOffset();

    // if start positions are not known, the messages without a position sort last:
    if (start1 == -1) {
      if (start2 == -1) return 0;
      return 1;
    }
    if (start2 == -1) return -1;

    // compare the starting positions first:
    if (start1 > start2) return 1;
    // A smaller start offset sorts first. For example, start 10 comes before start 40.
    if (start2 > start1) return -1;

    // ok, the messages have identical starting positions.
    // Are their end positions known?
    int end1 = m1.getTextEndOffset();
    int end2 = m2.getTextEndOffset();
    // A negative end counts as the start, so a message with no end ties with a zero-length one at
    // the same start.
    if (end1 < 0) end1 = start1;
    if (end2 < 0) end2 = start2;

    // compare the ending positions:
    return end1 - end2;
  }

  private void _check(Object o) {
    if (!(o instanceof XmlModelMessage))
      throw new IllegalArgumentException(o + " is not an XmlModelMessage!");
  }

  /**
   * This is the only instance because the constructor is private. It keeps no state, so it can be
   * shared.
   */
  public static final Comparator INSTANCE = new MessagePositionComparator();

  private MessagePositionComparator() {
  }
}
