package oracle.bali.xml.dom.buffer.locator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.util.CollectionUtils;
import oracle.javatools.buffer.LineMap;

/**
 * The TextLocator describes a chunk of character data made up of a series
 * of content locators and, optionally, whitespace locators.
 * 
 * <p>The group of content locators don't have to be laid out back to back.
 * Additional whitespace is represented using separate locators.
 * 
 * <p>The text stored in the buffer here (and covered by this locator) may 
 * not be the same text that the DOM Document representation calls the text
 * of the node.
 * 
 * <p>the text locator is mutable.
 */
public class TextLocator 
  extends Locator
{
  /**
   * Returns a list of copies of the locators in the given list.
   */
  public static List copyLocatorList(List in)
  {
    if (in.isEmpty())
      return Collections.EMPTY_LIST;
    List out = new ArrayList(in.size());
    Iterator itor = in.iterator();
    while (itor.hasNext())
    {
      Locator loc = (Locator) itor.next();
      out.add(loc.getCopy());
    }
    return out;
  }
  
  // begin methods from Locator
  /**
   * Returns a deep copy of this TextLocator, with copies of the
   * content locators and the whitespace locators.
   */
  public Locator getCopy()
  {
    List cCopy = copyLocatorList(_contentLocators);
    List wCopy = copyLocatorList(_whitespaceLocators);
    TextLocator copy = new TextLocator(getLineMap(), cCopy, wCopy);
    return copy;
  }
  
  /**
   * Returns the start offset in the data buffer of the first content or
   * whitespace locator.
   */
  public int getStartOffset()
  {
    return _firstLocator.getStartOffset();
  }
  
  /**
   * Returns the end offset in the data buffer of the last content or
   * whitespace locator.
   */
  public int getEndOffset()
  {
    return _lastLocator.getEndOffset();
  }
   
  // end methods from Locator
  
  /**
   * returns the sorted content locators.
   */
  public List getContentLocators()
  {
    return _contentLocators;
  }
  
  /**
   * returns a list of any whitespace locators
   */
  public List getWhitespaceLocators()
  {
    return _whitespaceLocators;
  }

  /**
   * Attaches or detaches all the content and whitespace locators.
   */
  public void attach(LocatorManager manager, boolean attach)
  {
    _attachAll(manager, _contentLocators, attach);
    _attachAll(manager, _whitespaceLocators, attach);
  }
  
  /**
   * Returns the buffer offset of the character at the given index in the
   * content text. An index at an entity reference maps to the start of the
   * entity reference; an index just past the last content character maps
   * to the end offset.
   */
  public int getContentTextOffset(int contentIndex)
  {
    if (contentIndex < 0)
      throw new IllegalArgumentException("negative content index: " + contentIndex);
    
    Iterator contentLocatorItor = _contentLocators.iterator();
    while (contentLocatorItor.hasNext())
    {
      SimpleLocator loc = (SimpleLocator) contentLocatorItor.next();
      int locLength = loc.getDomLength();
      // Indexes are counted in DOM length, which can differ from buffer length for entity
      // references; any index inside an entity maps to its start.
      if (locLength > contentIndex)
      {
        if (loc instanceof EntityRefLocator)
        {
          EntityRefLocator erloc = (EntityRefLocator) loc;
          return erloc.getStartOffset();
        }
        return loc.getStartOffset() + contentIndex;
      }
      else if (locLength == contentIndex && !contentLocatorItor.hasNext())
      {
        // index is just past the end of the content
        return getEndOffset();
      }
      // Indexes past all content fall through and throw below.
      contentIndex -= locLength;
    }
    throw new IllegalArgumentException("index not found: " + contentIndex);
  }
  
  /**
   * Removes the first character covered by this locator. If the first
   * locator becomes empty, it is removed from the content or whitespace locators.
   */
  public void
  removeFirstCharFromContent()
  { 
    // Only the first locator's start moves; the manager is not told, so other locators are not
    // shifted.
    _firstLocator.setStartOffset(_firstLocator.getStartOffset() + 1);
    if (_firstLocator.getLength() == 0)
    {
      if (_firstLocator != _contentLocators.get(0))
      {
        _makeWhitespaceLocatorModifiable();
        _whitespaceLocators.remove(0);
        _firstLocator = (SimpleLocator) _contentLocators.get(0);
        if (!_whitespaceLocators.isEmpty())
        {
          SimpleLocator ws = (SimpleLocator) _whitespaceLocators.get(0);
          if (ws.compareTo(_firstLocator) < 0)
            _firstLocator = ws;
        }
        return;
      }
      // Removing the only content locator would leave the list empty, which the constructor
      // forbids.
      assert _contentLocators.size() > 1;
      _makeContentLocatorModifiable();
      _contentLocators.remove(0);
      // The first locator is taken from content only, even if a whitespace locator was first
      // before.
      _firstLocator = (SimpleLocator) _contentLocators.get(0);
    }
  }
  
  /**
   * Removes the last character covered by this locator. If the last
   * locator becomes empty, it is removed from the content or whitespace locators.
   */
  public void
  removeLastCharFromContent()
  {
    _lastLocator.setEndOffset(_lastLocator.getEndOffset() - 1);
    if (_lastLocator.getLength() == 0)
    {
      if (_lastLocator != _contentLocators.get(_contentLocators.size() - 1))
      {
        _makeWhitespaceLocatorModifiable();
        _whitespaceLocators.remove(_whitespaceLocators.size() - 1);
        _lastLocator = (SimpleLocator) _contentLocators.get(_contentLocators.size() - 1);
        if (!_whitespaceLocators.isEmpty())
        {
          SimpleLocator ws = (SimpleLocator) _whitespaceLocators.get(_whitespaceLocators.size() - 1);
          if (ws.compareTo(_lastLocator) > 0)
            _lastLocator = ws;
        }
        return;
      }
      assert _contentLocators.size() > 1;
      int lastIdx = _contentLocators.size() - 1;
      _makeContentLocatorModifiable();
      _contentLocators.remove(lastIdx);
      // lastIdx-1 is the new last index after the removal; the new last locator is taken from
      // content only.
      _lastLocator = (SimpleLocator) _contentLocators.get(lastIdx-1);
    }
  }
    
  /**
   * Prints the attached content and whitespace locators.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer("TextLocator{");
    buf.append("content=");
    buf.append(_contentLocators);
    buf.append(" ws=");
    buf.append(_whitespaceLocators);
    buf.append("}");
    return buf.toString(); 
  }

  /**
   * Constructs a TextLocator belonging to the given buffer 
   * consisting of the given contentLocators and whitespaceLocators.
   * 
   * <p>contentLocators must have at least one entry, whitespaceLocators 
   * can be empty.
   * 
   * This TextLocator doesn't make a copy of either of the arguments, but
   * does sort the List arguments into increasing SimpleLocator ordering.
   */
  protected TextLocator(LineMap map, List contentLocators, List whitespaceLocators)
  {
    super(map);
    
    // At least one content locator is needed because first and last are derived from it.
    if (contentLocators.isEmpty())
      throw new IllegalArgumentException("need at least one content locator");
    
    _contentLocators     = contentLocators;
    _whitespaceLocators  = whitespaceLocators;
    
    // The caller's list is sorted in place, so the caller sees the new order; an unmodifiable list
    // with more than one element would throw here.
    _sort(_contentLocators);
  
    SimpleLocator first = (SimpleLocator) _contentLocators.get(0);
    SimpleLocator last = (SimpleLocator) _contentLocators.get(_contentLocators.size() - 1);
    
    if (!_whitespaceLocators.isEmpty())
    {
      _sort(_whitespaceLocators);
      SimpleLocator temp = (SimpleLocator) _whitespaceLocators.get(0);
      // First and last come from comparing the sorted ends of both lists, so whitespace before or
      // after the content widens the span.
      if (temp.compareTo(first) < 0)
        first = temp;
      
      // see if the last whitespace locator sorts after the
      //  last content locator
      temp = (SimpleLocator) _whitespaceLocators.get(_whitespaceLocators.size() - 1);
      if (temp.compareTo(last) > 0)
        last = temp;
    }
    _firstLocator = first;
    _lastLocator = last;
  }
  
  /**
   * Delegates to each child's attach, so a nested TextLocator or SimpleLocator attaches or
   * detaches with the same flag.
   */
  private void _attachAll(LocatorManager manager, List list, boolean attach)
  {    
    Iterator itor = list.iterator();
    while (itor.hasNext())
    {
      Locator loc = (Locator) itor.next();
      loc.attach(manager, attach);
    }
  }
  
  private void _sort(List list)
  {
    if (list.size() > 1)
      Collections.sort(list);
  }

  private void _makeContentLocatorModifiable()
  {
    // A copy is made only when the list is unmodifiable, so structural removal on a caller's
    // mutable list also changes the caller's list.
    if (CollectionUtils.isUnmodifiableList(_contentLocators, 0))
    {
      _contentLocators = new ArrayList(_contentLocators);
    }
  }

  private void _makeWhitespaceLocatorModifiable()
  {
    if (CollectionUtils.isUnmodifiableList(_whitespaceLocators, 0))
    {
      _whitespaceLocators = new ArrayList(_whitespaceLocators);
    }
  }
  
  /**
   * The sorted content locators; structurally modified when characters
   * are removed.
   */
  private List _contentLocators;
  
  /**
   * The sorted whitespace locators.
   */
  private List _whitespaceLocators;
  
  /**
   * This is set on creation to be the first locator of
   * either the Content or Whitespace locators.
   */
  private SimpleLocator _firstLocator;
  
  /**
   * This is set on creation to be the last locator of
   * either the Content or Whitespace locators.
   */
  private SimpleLocator _lastLocator;
}
