package oracle.bali.xml.dom.buffer.locator;

import oracle.javatools.buffer.LineMap;

/**
 * A SimpleLocator describes contiguous text in the data for another
 * component. The start and end offset are inclusive and exclusive of the
 * corresponding text.
 * 
 * <p>SimpleLocators are the basic level of (character range) information.
 * These are low level objects with as little code as possible in them.
 * 
 * <p>Simple locators *should* be created by the LocatorManager. 
 */
public class SimpleLocator extends Locator 
  implements Comparable
{ 
  // begin methods from Locator
  
  /**
   * Returns a copy of this Locator.
   */
  public Locator getCopy()
  {
    return new SimpleLocator(getLineMap(), _startOffset, _endOffset);
  }
  
  /**
   * Returns the offset in the data buffer this SimpleLocator begins at. 
   * Other methods in the LineMap or in the Buffer can be used to find the 
   * line and column position.
   */
  public int getStartOffset()
  {
    return _startOffset;
  }
  
  /**
   * Returns the offset in the data buffer this SimpleLocator ends at. 
   * The character at the end offset is not covered by this locator.
   */
  public int getEndOffset()
  {
    return _endOffset;
  }
    
  /**
   * Calls attach or detach on the given LocatorManager.
   */
  public void attach(LocatorManager manager, boolean attach)
  {
    manager.attach(this, attach);
  }
  
  // end methods from Locator
  
  // SimpleLocator modifiers

  /**
   * Sets the absolute start offset of this SimpleLocator.
   */
  public void setStartOffset(int startOffset)
  {
    _startOffset = startOffset;
  }
  
  public void setEndOffset(int endOffset)
  {
    _endOffset = endOffset;
  }
  
  /**
   * Move the starting offset and ending offset up an identical amount.
   */
  public void move(int delta)
  {
    setStartOffset(getStartOffset() + delta);
    setEndOffset(getEndOffset() + delta);
  }
  
  /**
   * The length of this locator in DOM text from this locator's perspective.
   * By default a SimpleLocator's length is the end offset - start offset.
   */
  public int getDomLength()
  {
    return getLength();
  }
  
  /**
   * Constructs a String for this SimpleLocator, suitable for debugging.
   */
  public String toString()
  {
    return new StringBuffer().append(_startOffset).append("-").append(_endOffset).toString();
  }
  
  /**
   * Returns true if obj is a SimpleLocator with the same start and end
   * offsets. Returns false for null.
   * 
   *  @param obj the Object to compare with
   */
  public boolean equals(Object obj)
  {
    // Equality is by offsets only, so separate locators covering the same range are equal.
    if (!(obj instanceof SimpleLocator))
      return false;
    else
      return compareTo(obj) == 0;
  }
  
  /**
   * Compares this object with the specified object for order.
   * 
   * @param obj the Object to be compared. must be a SimpleLocator.
   * @return a negative integer, zero, or a positive integer as this 
   *  object is less than, equal to, or greater than the specified object.
   *  negative and positive integers return the actual difference 
   *  in source document offsets.
   * @exception IllegalArgumentException if obj is not a SimpleLocator.
   * 
   * 2 locators are compared based on start offset, and secondarily
   * on end offset.
   */
  public int compareTo(Object obj)
  {
    if (!(obj instanceof SimpleLocator))
      throw new IllegalArgumentException("can't compare " + this + " and " + obj);
    
    SimpleLocator locator = (SimpleLocator) obj;        
    // Differences of offsets are returned directly; with non-negative buffer offsets the
    // subtraction cannot overflow.
    int startOffsetDiff = getStartOffset() - locator.getStartOffset();
    
    if (startOffsetDiff != 0)
      return startOffsetDiff;
    else 
      return getEndOffset() - locator.getEndOffset();    
  }
  
  protected void adjustForCharactersAdded(int offset, int length)
  {
    // An empty locator moves as a whole when text is inserted at or before it, so it stays empty
    // and lands after the inserted text.
    if (getLength() == 0)
    {
      // All insertions at the insertion point
      //  of empty positions gets stuffed into the right side.
      if (_startOffset >= offset)
        move(length);
    }
    else
    {
        // For a non-empty locator, an insertion exactly at the start pushes the start right, while
        // an insertion exactly at the end does not extend it (end shifts only when offset is
        // strictly less).
        if (_startOffset >= offset)
        {
          _startOffset += length;
        }
        if (_endOffset > offset)
        {
          _endOffset += length;
        }
    }
  }
  
  /**
   * Adjusts the offsets for the removal of length characters at
   * rangeStart. Returns true if this locator lies completely within the
   * removed range and should be detached.
   */
  protected boolean adjustForCharactersRemoved(int rangeStart, int length)
  {
    // Example: rangeStart 5, length 3 gives rangeEnd 8; a locator 8-12 becomes 5-9, a locator 5-8
    // is reported for detaching.
    int rangeEnd = rangeStart + length;    

    // empty locators after the removed range just move back
    if (getLength() == 0 && _startOffset >= rangeEnd)
    {
      move(-length);
      return false;
    }

    if (_startOffset >= rangeStart)
    {
      if (_endOffset <= rangeEnd)
      {
        // locator is totally within the region they're removing
        return true;
      }
      else if (_startOffset < rangeEnd)
      {
        // The removed range starts before this locator and ends in the
        //  middle of it.
        throw new IllegalArgumentException("charactersRemoved called with " +
              "dubious offset and length. offset=" + rangeStart + 
              " length=" + length + " dubious locator=" + this);
      }
      else
      {
        _startOffset -= length;
      }
    }
    // Runs even after the start was shifted, so a locator starting at or after rangeEnd has its
    // end shifted by the same length.
    if (_endOffset > rangeStart)
    {
      // An end strictly inside the removed range means the range cuts off the locator's tail,
      // which is rejected.
      if (_endOffset < rangeEnd)
      {
        // The removed character range overlaps the end of this Locator.
        throw new IllegalArgumentException("charactersRemoved called with " +
              "dubious offset and length. offset=" + rangeStart + 
              " length=" + length + " dubious locator=" + this);
      }
      else
      {
        _endOffset -= length;
      }
    }
    return false;
  }
  
  /**
   * Constructs a new SimpleLocator on the given LineMap.
   */  
  protected SimpleLocator(LineMap lineMap, int startOffset, int endOffset)
  {
    super(lineMap);
    initFields();
    _startOffset = startOffset;
    _endOffset = endOffset;
  }
  
  /**
   * Resets the offsets to their defaults.
   */
  private void initFields()
  {
    _startOffset = 0;
    _endOffset = 0;
  }
  
  /**
   * The beginning offset of this locator.
   */
  private int _startOffset;
  
  /**
   * The ending offset of this locator.
   */
  private int _endOffset;
}
