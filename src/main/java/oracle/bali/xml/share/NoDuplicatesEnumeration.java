package oracle.bali.xml.share;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;

/**
 * A wrapper on the enumeration object that will ignore the duplicated elements.
 * 
 * We expect, that the number of duplicates is low compared to the number of
 * elements returned and thus that the number of elements kept in the hashset
 * is low.
 */
public class NoDuplicatesEnumeration 
  implements Enumeration 
{

  public NoDuplicatesEnumeration(Enumeration baseEnumeration) 
  {
    this(baseEnumeration, 17);
  }
  
  public NoDuplicatesEnumeration(Enumeration baseEnumeration,
                                 int uniqueElementCount) 
  {
    initFields();
    if (baseEnumeration == null) 
    {
      throw new IllegalArgumentException("No wrapped enumeration specified");
    }
    if (uniqueElementCount <= 0) 
    {
      throw new IllegalArgumentException("The uniqueElementCount has to be " +
                                         "positive");
    }
    _baseEnumeration = baseEnumeration;
    // The set grows with every distinct element seen. The initial capacity is 1.5 times the
    // expected count, e.g. the default 17 gives 25.
    _visitedElements = new HashSet((int)(uniqueElementCount*1.5));
  }

  public boolean hasMoreElements() 
  {
    // _nextElement is a one-element lookahead. _INVALID_ELEMENT means not fetched yet. The
    // sentinels are private objects compared with ==, so no element from the base enumeration can
    // be mistaken for one.
    if (_nextElement == _INVALID_ELEMENT) 
    {
      _updateNextElement();
    }
    return _nextElement != _NO_MORE_ELEMENTS;
  }

  public Object nextElement() 
  {
    if (_nextElement == _INVALID_ELEMENT) 
    {
      _updateNextElement();
    }
    if (_nextElement == _NO_MORE_ELEMENTS) 
    {
      throw new NoSuchElementException();
    }
    Object nextElement = _nextElement;
    // Clearing the lookahead makes the next call fetch again.
    _nextElement = _INVALID_ELEMENT;
    return nextElement;
  }
  
  private void _updateNextElement()
  {
    Object nextElement = _NO_MORE_ELEMENTS;
    while (_baseEnumeration.hasMoreElements()) 
    {
      Object currElement = _baseEnumeration.nextElement();
      // add returns false for an element already seen by equals/hashCode, so repeats are skipped.
      // Only the first occurrence is returned.
      boolean isNewElement = _visitedElements.add(currElement);
      if (isNewElement) 
      {
        nextElement = currElement;
        break;
      }
    }
    _nextElement = nextElement;
  }
  
  private static Object _NO_MORE_ELEMENTS = new Object();
  private static Object _INVALID_ELEMENT = new Object();
    
  private Enumeration _baseEnumeration;
  private transient HashSet _visitedElements;
  private transient Object _nextElement;

  /**
   * This method is intended for fields initialization only.
   */
  private void initFields() {
    _nextElement = _INVALID_ELEMENT;
  }
}
