package oracle.bali.xml.dom.buffer.locator;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.javatools.buffer.LineMap;

/**
 * This keeps track of all the Locators it cares about (all 
 * the locators which are attached themselves to a LocatorManager).
 * 
 * <p>The LocatorManager keeps track of a LineMap which all the Locators
 * refer to. The LocatorManager's main purpose is to keep track of Locators
 * it cares about and to propagate offset changes to the attached Locators 
 * as changes happen. Clients can also create new Locators by calling the
 * public methods here.
 * 
 * <p>To attach or detach Locators, call the attach() and detach() 
 * methods here, or call the attach() method on the Locators
 * themselves.
 */
public class LocatorManager 
{
  /**
   * Constructs a new LocatorManager using the given LineMap.
   */
  public LocatorManager(LineMap theLineMap)
  {    
    _lineMap = theLineMap;
    // LinkedHashSet keeps attach order, so offset updates visit locators in the order they were
    // attached; SimpleLocator keeps Object.hashCode, so each locator is its own entry even when
    // another has the same offsets.
    _locatorSet = new LinkedHashSet();
  }

  /**
   * Creates a new SimpleLocator using the LineMap associated with
   * this LocatorManager and attaches it to this LocatorManager.
   * @param startOffset the offset within the raw data that this locator 
   *  begins at. the first character in the buffer is at offset 0.
   *  The SimpleLocator is INCLUSIVE of the character at its start offset.
   * @param endOffset the offset within the raw data that this locator ends
   *  at. The SimpleLocator is EXCLUSIVE of the character in the buffer at
   *  the EndOffset.
   */
  public SimpleLocator 
  createSimpleLocator(int startOffset, int endOffset)
  {
    return createSimpleLocator(startOffset, endOffset, true);
  }
  
  /**
   * Creates a new SimpleLocator using the LineMap associated 
   * with this LocatorManager. Attaches the new Locator to the
   * LocatorManager if attach is true.
   */
  public SimpleLocator
  createSimpleLocator(int startOffset, int endOffset, boolean attach)
  {
    SimpleLocator retLocator = new SimpleLocator(_lineMap, startOffset,
        endOffset);
    if (attach)
      attach(retLocator);
    return retLocator;
  }

  /**
   * Creates a new BackwardsBiasedSimpleLocator based on our LineMap.
   * Attaches the new Locator to the LocatorManager if attach is true.
   */
  public SimpleLocator
  createBackwardsBiasedSimpleLocator(int startOffset, int endOffset, 
                                     boolean attach)
  {
    BackwardsBiasedSimpleLocator retLocator = 
      new BackwardsBiasedSimpleLocator(_lineMap, startOffset, endOffset);
    
    if (attach)
      attach(retLocator);
    return retLocator;
  }
  
  /**
   * Creates a new EntityRefLocator covering startOffset to endOffset, with
   * the text of the entity reference and its replacement text.
   * Attaches the new Locator to the LocatorManager if attach is true.
   */
  public EntityRefLocator createEntityRefLocator(
      int startOffset, int endOffset, 
      String entityRefText, String replacementText,
      boolean attach)
  {
    EntityRefLocator retLocator = 
      new EntityRefLocator(_lineMap, startOffset, endOffset, 
          entityRefText, replacementText);
    
    if (attach)
      attach(retLocator);
    
    return retLocator;
  }
  
  
  /**
   * Creates a new ElementLocator covering the startTagLocator. To complete
   * the ElementLocator, fill it out with the other Locators.
   * 
   * <p>Call 
   * ElementLocator.setNameLocator(SimpleLocator) or 
   * ElementLocator.setEndTagLocator(SimpleLocator) to add more locator info.
   * 
   * @param startTagLocator the locator of the start tag or empty tag.
   */
  public ElementLocator createElementLocator(SimpleLocator startTagLocator)
  {
    return createElementLocator(startTagLocator, null);
  }
  
  /**
   * Creates a new ElementLocator covering the startTagLocator
   * and with the given nameLocator.
   * 
   * <p>Call ElementLocator.setEndTagLocator(SimpleLocator) to add a 
   * new end tag locator.
   * 
   * @param startTagLocator the locator of the start tag or empty tag.
   * @param nameLocator the locator of the element name; can be null.
   */
  public ElementLocator createElementLocator(SimpleLocator startTagLocator,
                                             SimpleLocator nameLocator)
  {
    return createElementLocator(startTagLocator, nameLocator, null);
  }
  
  /**
   * Creates a new ElementLocator covering the startTagLocator,
   * using the given nameLocator and optional endTagLocator.
   * 
   * @param startTagLocator the locator of the start tag or empty tag.
   * @param nameLocator the locator of the element name; can be null.
   * @param endTagLocator the locator of the end tag; can be null.
   */
  public ElementLocator createElementLocator(SimpleLocator startTagLocator,
                                             SimpleLocator nameLocator,
                                             SimpleLocator endTagLocator)
  {
    ElementLocator elementLocator 
      = new ElementLocator(_lineMap, startTagLocator);
    
    if (nameLocator != null)
    {
      elementLocator.setNameLocator(nameLocator);
    }
    
    if (endTagLocator != null)
    {
      elementLocator.setEndTagLocator(endTagLocator);
    }
    
    return elementLocator;
  }
  
  /**
   * Creates a new DeclarationLocator covering the given declarationLocator,
   * without any attribute locators.
   * 
   * @return the newly created DeclarationLocator.
   */
  public DeclarationLocator createDeclarationLocator(
      SimpleLocator declarationLocator)
  {
    return createDeclarationLocator(declarationLocator, null, null, null);
  }
  
  /**
   * Creates a new DeclarationLocator covering the given declarationLocator
   * and sets its version, encoding and standalone attribute locators.
   * 
   * @see LocatorManager#createDeclarationLocator(SimpleLocator)
   */
  public DeclarationLocator createDeclarationLocator(
      SimpleLocator declarationLocator,
      AttributeLocator versionLocator,
      AttributeLocator encodingLocator,
      AttributeLocator standaloneLocator)
  {
    DeclarationLocator declLocator = 
      new DeclarationLocator(_lineMap, declarationLocator);
             
    declLocator.setVersionLocator(versionLocator);
    declLocator.setEncodingLocator(encodingLocator);
    declLocator.setStandaloneLocator(standaloneLocator);
    
    return declLocator;
  }

  /**
   * Creates a new AttributeLocator, but does NOT attach it to any element.
   * Fill it out appropriately and set it on the parent element locator.
   *         
   * @param nameLocator cover the text of the name alone.
   */
  public AttributeLocator
  createAttributeLocator(SimpleLocator nameLocator)
  {
    // Passes quote style 2 and usage 3, the values the _setQuoteStyle table lists as no quotes and
    // none; they are only applied when a value locator is given, so here they are unused.
    return createAttributeLocator(nameLocator, null, null,
        (short) 2, (short) 3);
  }
  
  /**
   * Creates a new AttributeLocator, but does NOT attach it to any element.
   * Fill it out appropriately and set it on the parent element locator.
   * 
   * @param nameLocator cover the text of the name alone.
   * @param equalsLocator cover the '=' sign. can be null.
   * @param valueLocator the locator of the attribute value. can be null, in
   *   which case the quote style and usage are not set.
   * @param quoteStyle describes the type of quote delimiter used.
   * @param quoteUsage describes the usage of the quote delimiters.
   */
  public AttributeLocator createAttributeLocator(SimpleLocator nameLocator,
                                                 SimpleLocator equalsLocator,
                                                 TextLocator valueLocator,
                                                 short quoteStyle,
                                                 short quoteUsage)
  {
    AttributeLocator retLocator = new AttributeLocator(_lineMap, nameLocator);
    
    if (equalsLocator != null)
    {
      retLocator.setEqualsLocator(equalsLocator);  
    }
    
    if (valueLocator != null)
    { 
      retLocator.setValueLocator(valueLocator);    
      retLocator.setQuoteStyle(quoteStyle);
      retLocator.setQuoteUsage(quoteUsage);
    }
    
    return retLocator;
  }
  
  /**
   * Creates a new "unspecified" AttributeLocator whose name, equals and
   * value locators are all empty and attached at the given offset.
   * 
   * @param offset an offset somewhere in the middle of a start tag (or
   *  an empty tag). 
   */
  public AttributeLocator createUnspecifiedAttributeLocator(int offset)
  {
    // All three parts are empty at the same offset and attached, so later insertions at that
    // offset push them right together.
    SimpleLocator nameLocator = createSimpleLocator(offset, offset);
    SimpleLocator equalsLocator = createSimpleLocator(offset, offset);
    SimpleLocator valueLocator = createSimpleLocator(offset, offset);
    TextLocator textLocator = createTextLocator(
        Collections.singletonList(valueLocator));
    
    AttributeLocator retLocator = createAttributeLocator(nameLocator, 
        equalsLocator, textLocator, (short) 2, 
        (short) 3);
    
    // Marks the attribute as not present in the source text.
    retLocator.setSpecified(false);
    
    return retLocator;
  }
  
  /**
   * Creates a new TextLocator using this LocatorManager's LineMap.
   * The new TextLocator is NOT attached.
   * 
   * Put in the content SimpleLocators and the whitespace locators.
   */
  public TextLocator createTextLocator(List contentLocators, 
                                       List whitespaceLocators)
  {
    return new TextLocator(getLineMap(), contentLocators, whitespaceLocators);
  }
  
  /**
   * Creates a new TextLocator using this LocatorManager's LineMap.
   * The new TextLocator is NOT attached.
   * 
   * <p>All content is in the contentLocators and none of it is 
   * covered by any whitespace locators.
   */
  public TextLocator createTextLocator(List contentLocators)
  {
    // Collections.EMPTY_LIST is immutable; the TextLocator constructor only sorts lists larger
    // than one element, so an empty list is never modified.
    return createTextLocator(contentLocators, Collections.EMPTY_LIST);
  }
  
  /**
   * Calls the corresponding attach or detach method 
   * depending on the attach parameter. 
   */
  public void attach(SimpleLocator locator, boolean attach)
  {
    if (attach)
      attach(locator);
    else
      detach(locator);
  }
  
  /**
   * Attaches a SimpleLocator to this LocatorManager.
   */
  public void attach(SimpleLocator locator)
  {
    // TODO: sanity check it and that this locator isn't already 
    //  registered with a LocatorManager?!
    if (locator != null)
    {
      _locatorSet.add(locator);
    }
  }
  
  /**
   * Detaches a SimpleLocator from this LocatorManager.
   */
  public void detach(SimpleLocator locator)
  {
    // TODO: sanity check it's registered with this LocatorManger?
    if (locator != null)
    {
      _locatorSet.remove(locator);
    }
  }
  
  /**
   * Returns true if the given SimpleLocator is attached to this
   * LocatorManager.
   */
  public boolean isAttached(SimpleLocator locator)
  {
    return _locatorSet.contains(locator);
  }

  /**
   * Tell the attached Locators to shift appropriately for length
   * characters added at offset.
   */
  public void charactersAdded(int offset, int length)
  {
    if (_LOGGER.isLoggable(Level.FINEST)) 
    {
      _LOGGER.log(Level.FINEST, "LM: charactersAdded; offset={0} length={1}", 
                  new Object[] {String.valueOf(offset), String.valueOf(length)});
    }

    Iterator iter = _locatorSet.iterator();
    while (iter.hasNext())
    {
      SimpleLocator locator = (SimpleLocator) iter.next();
      // adjust all the start & end offsets
      locator.adjustForCharactersAdded(offset, length);
    }
  }

  /**
   * Tell the attached Locators to shift for the removal of length 
   * characters at offset. Any locators completely contained in the removed
   * range become detached from this LocatorManager.
   */
  public void charactersRemoved(int offset, int length)
  {
    if (_LOGGER.isLoggable(Level.FINEST)) 
    {
      _LOGGER.log(Level.FINEST, "LM: charactersRemoved; offset={0} length={1}", 
                  new Object[] {String.valueOf(offset), String.valueOf(length)});
    }

    // adjust the locators AND DETACH the ones that are
    //  completely contained in the range [offset, offset+length)
    Iterator iter = _locatorSet.iterator();
    while (iter.hasNext())
    {
      SimpleLocator locator = (SimpleLocator) iter.next();
      // adjust all the start & end offsets
      boolean shouldDetach = locator.adjustForCharactersRemoved(offset, length);
      if (shouldDetach)
      {
        // Removal goes through the iterator because removing from the set directly while iterating
        // would throw ConcurrentModificationException.
        iter.remove();
      }
    }
  }
  
  /**
   * A convenience method for adding characters. The LocatorManager calls
   * charactersAdded(newLocator.getStartOffset(), newLocator.getLength())
   * with the newLocator detached and attaches it afterwards.
   * <p>precondition: newLocator isn't null
   */
  public void charactersAdded(Locator newLocator)
  {
    // Detaching first keeps the new locator from being shifted by its own insertion; without it, a
    // locator starting at the insertion offset would be moved past its own text.
    newLocator.attach(this, false);
    charactersAdded(newLocator.getStartOffset(), newLocator.getLength());
    newLocator.attach(this, true);
  }
  
  /**
   * A convenience method for removing characters. The LocatorManager 
   * detaches oldLocator and calls
   * charactersRemoved(oldLocator.getStartOffset(), oldLocator.getLength()).
   * <p>precondition: oldLocator isn't null
   */
  public void charactersRemoved(Locator oldLocator)
  {
    // Detached before the removal, so it is not handed to adjustForCharactersRemoved and keeps its
    // offsets for the caller.
    oldLocator.attach(this, false);
    charactersRemoved(oldLocator.getStartOffset(), oldLocator.getLength());
  }
  
  /**
   * Adjust the Locators appropriate to the 
   * given locator changing its length. 
   */
  public void locatorLengthChanged(SimpleLocator locator, int newLength)
  {
    int startOffset = locator.getStartOffset();
    int oldEndOffset = locator.getEndOffset();
    // Example: start 10, old end 15, new length 8 gives new end 18, so 3 characters are reported
    // added at offset 15.
    int newEndOffset = startOffset + newLength;
    locator.setEndOffset(newEndOffset);
    
    // The locator is detached during the shift so that its own already-updated end offset is not
    // moved a second time, then reattached.
    detach(locator);
    if (newEndOffset > oldEndOffset)
    {
      charactersAdded(oldEndOffset, newEndOffset - oldEndOffset);
    }
    else if (newEndOffset < oldEndOffset)
    {
      // Shrinking reports the tail [newEnd, oldEnd) as removed; locators lying wholly inside that
      // tail become detached.
      charactersRemoved(newEndOffset, oldEndOffset - newEndOffset);
    }
    attach(locator);
  }
  
  /**
   * Add an explicit end tag at the given newEndTagLocator.
   *   
   * @param elementLocator an elementLocator without an end tag. 
   */
  public void addEndTagAtLocator(ElementLocator elementLocator, 
                                 SimpleLocator newEndTagLocator)
  {
    // The characters are announced before the locator is set on the element, so the element's
    // existing parts shift first.
    charactersAdded(newEndTagLocator);
    
    elementLocator.setEndTagLocator(newEndTagLocator);
  }
  
  /**
   * Removes the end tag from the ElementLocator.
   */
  public void removeEndTagAtLocator(ElementLocator elementLocator)
  {
    SimpleLocator endTagLocator = elementLocator.getEndTagLocator();
    
    // null this before we call charactersRemoved so that the element no
    //  longer claims an end tag while the characters are removed
    elementLocator.setEndTagLocator(null);
    
    if (endTagLocator != null)
      charactersRemoved(endTagLocator);
  }
  
  /**
   * Make the newSlashLocator be the locator of the slash in an 
   * empty tag.
   *  
   * <p>precondition: the elementLocator does not have a slash at the
   * moment and newSlashLocator does not overlap any other Locator at 
   * the moment.
   */
  public void addSlashAtLocator(ElementLocator elementLocator, 
                                SimpleLocator newSlashLocator)
  {
    charactersAdded(newSlashLocator);      
    elementLocator.setSlashLocator(newSlashLocator);
  }
  
  /**
   * Removes the slash of an empty tag from the ElementLocator.
   */
  public void removeSlashAtLocator(ElementLocator elementLocator)
  {
    SimpleLocator slashLocator = elementLocator.getSlashLocator();
    // see comment in removeEndTagAtLocator
    elementLocator.setSlashLocator(null);
    if (slashLocator != null)
      charactersRemoved(slashLocator);
  }
  
  /**
   * The line map for the data this LocatorManager is attached to.
   */
  public final LineMap getLineMap()
  {
    return _lineMap;
  }

  /**
   * Sets the line map for the data this LocatorManager is attached to.
   */
  public final void setLineMap(LineMap lineMap)
  {
    _lineMap = lineMap;
  }

  /**
   * Clears all Locators out of this LocatorManager and detaches them.
   */
  public final void clear()
  {
    // Only empties the set; the locators keep their offsets but no longer receive updates.
    _locatorSet.clear();
  }
  
  //--------------------------------------------------------------------------
  //
  // private helpers
  //
  //--------------------------------------------------------------------------
  
  /**
   * Given the attributeValue of the attribute attrLocator, find the 
   * attribute quote style and usage. Set them on the attribute locator
   * then return the quote-stripped value.
   */
  private String _setQuoteStyle(AttributeLocator attrLocator, 
                                String attributeValue)
  {
    // TODO: move the quote getting stuff somehow back into AttributeLocator
    int valueStartOffset = 0;
    int valueEndOffset = attributeValue.length();
    
    // style: 0 = single quote, 1 = double quote, 2 = none
    // usage: 0 = both quotes, 1 = closing quote only,
    //        2 = opening quote only, 3 = none
    short quoteStyle = 2;
    short quoteUsage = 3;
    
    // Opening quote check: a leading quote sets the style and moves the start past it.
    if (valueEndOffset - valueStartOffset >= 1)
    {
      char firstChar = attributeValue.charAt(valueStartOffset);
      if (firstChar == '"')
        quoteStyle = 1;
      else if (firstChar =='\'')
        quoteStyle = 0;
      
      if (quoteStyle != 2)
      {
        quoteUsage = 2;
        valueStartOffset++;
      }
    }
  
    // Closing quote check runs on what is left, so a lone quote character like "\"" is taken only
    // as an opening quote, giving usage 2 and an empty value.
    if (valueEndOffset - valueStartOffset >= 1)
    {
      char lastChar = attributeValue.charAt(valueEndOffset - 1);
      if (lastChar == '"')
      {
        if (quoteStyle == 1)
        {
          quoteUsage = 0;
        }
        else if (quoteStyle == 2)
        {
          // A closing quote with no opening quote sets the style from the closing quote alone,
          // usage 1.
          quoteStyle = 1;
          quoteUsage = 1;
        }
      }
      else if (lastChar == '\'')
      {
        if (quoteStyle == 0)
        {
          quoteUsage = 0;
        }
        else if (quoteStyle == 2)
        {
          quoteStyle = 0;
          quoteUsage = 1;
        }
      }
      // Only usage 0 (both) or 1 (closing only) strip the last character; a mismatched closing
      // quote stays in the value.
      if (quoteUsage == 0 || 
          quoteUsage == 1)
      {
        valueEndOffset--;
      }
    }
    
    // Example: "\"abc\"" gives style 1, usage 0, and returns abc; "abc'" gives style 0, usage 1,
    // and returns abc.
    String strippedAttributeValue =
      attributeValue.substring(valueStartOffset, valueEndOffset);
  
    if (attrLocator != null)
    {
      attrLocator.setQuoteStyle(quoteStyle);
      attrLocator.setQuoteUsage(quoteUsage);
    }
    
    return strippedAttributeValue;
  }
  
  //--------------------------------------------------------------------------
  //
  // initialization
  //
  //--------------------------------------------------------------------------
  
  /**
   * The containing LineMap. 
   */
  private LineMap _lineMap;
  
  /**
   * The SimpleLocators attached to this LocatorManager.
   */
  private LinkedHashSet _locatorSet;
  
  // Logging.
  private static final Logger _LOGGER =
    Logger.getLogger(LocatorManager.class.getName()); 
}
