package oracle.bali.xml.dom.view.proxy;

/**
 * A pair of strings, equal to another pair holding equal strings; used as
 * the key of a namespace and a local name.
 */
final class Dual
{
  Dual(String first, String second)
  {
    _first = first;
    _second = second;
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof Dual))
      return false;
    Dual dual = (Dual)other;
    return _equals(_first, dual._first) && _equals(_second, dual._second);
  }

  public int hashCode()
  {
    // The first string is weighted by 31, so ("a","b") and ("b","a") usually hash apart. A null
    // part counts as 0, which matches _equals treating two nulls as equal.
    return ((_first != null) ? _first.hashCode() * 31 : 0) +
           ((_second != null) ? _second.hashCode() : 0);
  }

  private static boolean _equals(String a, String b)
  {
    return (a == null) ? (b == null) : a.equals(b);
  }

  private final String _first;
  private final String _second;
}
