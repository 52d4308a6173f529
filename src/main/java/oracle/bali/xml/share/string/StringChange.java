package oracle.bali.xml.share.string;

/**
 * Describes a contiguous set of changes to a string.
 */
public final class StringChange
{
  /**
   * @param offset offset of the change, must be >= 0
   * @param insertedChars characters to be inserted, can be <code>null</code>
   * @param removalCount number of characters to be removed, 
   *   can be <code>0</code>
   */
  public StringChange(int offset,
                      String insertedChars,
                      int removalCount)
  {
    // Only the offset is validated eagerly; a negative removal count is clamped below instead of
    // rejected.
    if (offset < 0)
    {
      throw new IllegalArgumentException("negative offset");
    }
    
    // An empty insertion is stored as null so that getChangeType and getInsertionCount treat ""
    // and null alike.
    if ("".equals(insertedChars))
    {
      insertedChars = null;
    }
    
    if (removalCount < 0)
    {
      removalCount = 0;
    }
    
    _insertedChars = insertedChars;
    _removalCount = removalCount;
    
    // A change that neither inserts nor removes reports offset 0 whatever offset was passed, so
    // two no-op changes always compare equal by their fields.
    if (getChangeType() == NO_CHANGE)
    {
      _offset = 0;
    }
    else
    {
      _offset = offset;
    }
  }

  /**
   * 0-based offset, 0 for a change which doesn't change the string
   */
  public int getOffset()
  {
    return _offset;
  }
  
  public int getRemovalCount()
  {
    return _removalCount;
  }
  
  public int getInsertionCount()
  {
    return (_insertedChars == null) ? 0 : _insertedChars.length();
  }

  public String getInsertedChars()
  {
    return _insertedChars;
  }
  
  /**
   * The type is derived from the stored fields on every call rather than cached; removal count
   * takes precedence, so a removal plus insertion is REPLACEMENT.
   */
  public short getChangeType()
  {
    if (_removalCount > 0)
    {
      if (_insertedChars != null)
      {
        // removing text and a string was given with which the text is
        // replaced;  we're done
        
        return REPLACEMENT;
      }
      else
      {
        // removing text but no string with which it is replaced
        
        return REMOVAL;
      }
    }
    else if (_insertedChars != null)
    {
      // something was inserted
      
      return INSERTION;
    }
    else
    {
      // nothing was inserted or removed
      
      return NO_CHANGE;
    }
  }
  
  public String toString()
  {
    StringBuffer buf = new StringBuffer(100);
    buf.append("StringChange(offset=");
    buf.append(_offset);
    if (_insertedChars != null)
    {
      buf.append(", insertedChars=");
      buf.append(_insertedChars);
    }
    if (_removalCount > 0)
    {
      buf.append(", removalCount=");
      buf.append(_removalCount);
    }
    buf.append(")");
    
    return buf.toString();
  }
  
  private final int _offset;
  private final String _insertedChars;
  private final int _removalCount;
  
  public static final short INSERTION = 0;
  public static final short REMOVAL = 1;
  public static final short REPLACEMENT = 2;
  public static final short NO_CHANGE = 3;
}
