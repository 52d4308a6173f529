package oracle.bali.xml.share;

import java.util.Comparator;

/**
 * Composes two comparators, returning the result of comparison from
 * the first if non-equal, or the second otherwise.
 */
public final class SecondaryComparator implements Comparator
{
  public SecondaryComparator(Comparator first, Comparator second)
  {
    if((first == null) ||
       (second == null))
    { throw(new IllegalArgumentException("comparators must be non null")); }
    _first = first;
    _second = second;
  }
  
  public Comparator getFirst()
  { return(_first); }

  public Comparator getSecond()
  { return(_second); }
  
  public int compare(Object o1, Object o2)
  {
    // The second comparator is consulted only on a tie. With length first and alphabetical second,
    // "b" sorts before "ab", and "ab" sorts before "cd".
    int r1 = getFirst().compare(o1, o2);
    return((r1 != 0)?r1:getSecond().compare(o1, o2));
  }
  
  
  private Comparator _first;
  private Comparator _second;
}
