package oracle.bali.xml.util;

import java.text.Collator;
import java.util.Comparator;

/**
 *  <p>An AttributeValueItemComparator is a {@link Comparator} for {@link AttributeValueItem}s that
 *  is based upon the AttributeValueItem display text. This class follows the Singleton pattern.</p>
 *
 */
public final class AttributeValueItemComparator
  implements Comparator {
  /**
   *  Returns only instance of this class that will be used by all clients. The instance returned
   *  conforms to the Singleton pattern.
   *
   * @return the only instance of this class that will be used by all clients
   */
  public static final Comparator getComparator() {
    // Lazy creation is not synchronized, so concurrent first calls may each build an instance;
    // only the last one stored is kept.
    if (_sComparator == null) {
      _sComparator = new AttributeValueItemComparator();
    }

    return _sComparator;
  }

  // Make this class uninstantiable by outsiders

  /**
   *  Creates an instance of this AttributeValueItemComparator. This class is uninstantiable by
   *  outsiders by means of the constructor. Use the getComparator() static method to get the one
   *  and only AttributeValueItemComparator.
   */
  private AttributeValueItemComparator() {
  }

  /**
   *  Compares two AttributeValueItems for order. Calls the AttributeValueItem.getDisplayText()
   *  method on each of the AttributeValueItems and then compares the texts with a Collator.
   *
   * @param o1 the first AttributeValueItem to compare.
   * @param o2 the second AttributeValueItem to compare.
   * @return a negative integer, zero, or a positive integer as the first argument is less than,
   *  equal to, or greater than the second.
   * @see Collator#compare(String, String)
   */
  public int compare(
    Object o1,
    Object o2
  ) {
    // The identity check returns 0 for the same object, including two nulls, before any cast.
    if (o1 == o2) {
      return 0;
    }
    AttributeValueItem val1 = (AttributeValueItem) o1;
    AttributeValueItem val2 = (AttributeValueItem) o2;

    // Collator ordering is locale-sensitive. A null display text or a non-AttributeValueItem
    // argument makes this throw.
    return _stringCompare.compare(val1.getDisplayText(), val2.getDisplayText());
  }

  /**
   *  Returns true if this AttributeValueItemComparator is identical to the specified Object o.
   *
   * @param obj the Object to compare this AttributeValueItemComparator against.
   * @return true if this AttributeValueItemComparator is identical to the specified Object o.
   */
  public boolean equals(
    Object obj
  ) {
    // Only the singleton itself compares equal. hashCode is inherited, which keeps equals and
    // hashCode consistent.
    return (obj == this);
  }

  // Locale-sensitive comparison of the display texts.
  private Collator _stringCompare = Collator.getInstance();

  // The one and only comparator. Instantiates itself on the first request.
  private static Comparator _sComparator = null;
}
