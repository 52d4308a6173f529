// Stand-in for oracle.bali.share.collection.CompoundEnumeration (outside code that can't be had).
package oracle.bali.share.collection;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An Enumeration over all the elements of a first Enumeration, then all of a second.
 */
public class CompoundEnumeration implements Enumeration
{
  public CompoundEnumeration(Enumeration first, Enumeration second)
  {
    _first = first;
    _second = second;
  }

  public boolean hasMoreElements()
  {
    return _first.hasMoreElements() || _second.hasMoreElements();
  }

  public Object nextElement()
  {
    if (_first.hasMoreElements())
      return _first.nextElement();
    if (_second.hasMoreElements())
      return _second.nextElement();
    throw new NoSuchElementException();
  }

  private final Enumeration _first;
  private final Enumeration _second;
}
