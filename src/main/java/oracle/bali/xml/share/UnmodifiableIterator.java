package oracle.bali.xml.share;

import java.util.Iterator;

/**
 * An Iterator over another one that does not allow removal.
 */
public class UnmodifiableIterator implements Iterator
{
  public UnmodifiableIterator(Iterator real)
  {
    _real = real;
  }

  public boolean hasNext()
  {
    return _real.hasNext();
  }

  public Object next()
  {
    return _real.next();
  }

  /**
   * Always throws, so whoever gets this iterator cannot remove from the collection behind it.
   */
  public void remove()
  {
    throw new UnsupportedOperationException();
  }

  private final Iterator _real;
}
