package oracle.bali.xml.editor.insight;

import java.util.Arrays;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.text.BadLocationException;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.parser.AttributeDeclarations;
import oracle.bali.xml.dom.buffer.parser.ElementDeclaration;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.bali.xml.editor.insight.parser.InsightLocation;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditDescriptor;
import oracle.javatools.editor.insight.ListDataItem;
import oracle.javatools.editor.insight.ListDataItemListModel;

/**
 * Abstract base class for Insight Data providing values for attributes or
 * elements. This class implements a generic, comprehensive Insight data model
 * for values and implements both List Insight and Partial Completion all
 * using generic machinery. Values for attributes or elements can be plugged
 * in by implementing getListDataItems().
 */
public abstract class ValueInsightData
  implements XMLInsightData {

  /**
   * Initialize the Insight data object for display. The Insight object calls
   * this function to indicate that the user is interested in the value of the
   * specified attribute.
   * @param insight      the associated Insight 
   * @param insightLocation an InsightLocation object containing info about
   *                      the current location in the document
   *                      being inserted.
   */
  public void initialize(XMLCompletionInsightProvider insight, 
                         InsightLocation insightLocation) {

    _insight = insight;
    _insightLocation = insightLocation;
    // The locator is reset so that a previous attribute is not edited if the caret is not on one
    // now.
    _attrLocator = null;

    // Clearing before the new list is assigned ensures that no cached model or default from the
    // previous attribute survives.
    _clearData();

    List declarations = _insightLocation.getElementDeclarations();
    // With no element declarations, the data stays cleared and empty.
    if (declarations.size() > 0){
      int caretPosition = _insight.getCaretPosition();
      int lastIndex = declarations.size() - 1;
      ElementDeclaration elementDecl = 
        (ElementDeclaration)declarations.get(lastIndex);
      ResolvedName attrName = null;
      AttributeDeclarations attributes = 
        elementDecl.getAttributeDeclarations();

      int attrIndex = 
        InsightUtils.getAttributeAtCaretPosition(attributes, caretPosition);
      // -1 means the caret is not on any attribute of the last declaration, so no values are
      // offered.
      if (attrIndex != -1) {
        attrName = attributes.getResolvedName(attrIndex);
        _attrLocator = attributes.getLocator(attrIndex);
      }

      if (attrName != null){
        String namespace = attrName.getNamespace();
        String localName = attrName.getLocalName();

        if (localName != null && localName.length() > 0)
        {
          QualifiedName attrQName = 
            QualifiedName.getQualifiedName(namespace, localName);
          AttributeDef attributeDef = null;
          
          ElementDef parentElementDef = 
            InsightUtils.getElementDef(getProvider().getGrammarProvider() , 
                                       declarations, lastIndex);
          // Without a grammar definition for the element, subclasses receive a null AttributeDef.
          if (parentElementDef != null) {
            attributeDef = parentElementDef.getAttributeDefByName(attrQName);
          }

          _insightDataList = getListDataItems(attrQName, 
                                              parentElementDef,
                                              attributeDef,
                                              elementDecl,
                                              attributes,
                                              attrIndex,
                                              caretPosition);

          // A null result is turned into an empty array. updateData is then skipped, so the
          // default and the matching data stay null.
          if (_insightDataList == null) {
            _insightDataList = new ListDataItem[0];
          }
          else {
            // then sort the list
            Arrays.sort(_insightDataList);
            
          
            // This runs after sorting, because partialComplete relies on matching items being
            // adjacent.
            updateData();
            
          }
        }
      }
    }
  }

  /**
   * Return a list of ListDataItems which are potential value completions
   * given the attribute and insight location.
   *
   * Subclasses can provide specialized values for
   * particual attributes.
   *
   * @param attrQName       the QualifiedName of the attribute
   * @param parentElementDef the ElementDef that is the parent of this attribute
   * @param attributeDef    the AttributeDef corresponding to the attribute
   * @param elementDecl     the parent ElementDeclaration for the attribute
   * @param attributes      the AttributeDeclarations
   * @param attrIndex       the index of the attribute that we're getting
   *                        completions for.
   * @param caretPosition   the numerical offset of the text cursor in the document
   * @return the ListDataItem array for this ValueInsightData, or null
   *         if there are no values
   */
  public abstract ListDataItem[] getListDataItems(QualifiedName attrQName, 
                                                  ElementDef parentElementDef,
                                                  AttributeDef attributeDef,
                                                  ElementDeclaration elementDecl, 
                                                  AttributeDeclarations attributes, 
                                                  int attrIndex, int caretPosition);

  /**
   * @return  a ListModel containing ListDataItem's for the base ListInsight
   */
  public javax.swing.ListModel getListModel(){
    return _buildListModel();
  }

  /**
   * @return  a list of data (content) for the associated Insight
   */
  public Object[] getData(){
    return _insightDataList;
  }

  /**
   * Returns a list of data matching the last user-entered text,
   * or null if no matching data is available for the prefix.
   * @return a list of data matching the last user-entered text
   */
  public Object[] getMatchingData(){
    return _matchingDataList;
  }

  /**
   * Returns the number of existing matches to the last user-entered text.
   * @return the number of existing matches to the last user-entered text.
   */
  public int getMatchingDataCount(){
    Object[] matchingData = getMatchingData();

    // A null matching list counts as zero matches.
    return matchingData == null ? 0 : matchingData.length;
  }

  /**
   * Returns the item that could be used to complete the last
   * user-entered text. This is done by comparing the last user-entered
   * text with the list of available values.
   * 
   * In some cases, the last user-entered text may not match any of
   * the options, since it is only a partial completion.  In this
   * case, successively shorter prefixes of the text are tried
   * until a match is found.  It doesn't shorten the text
   * past the first character.
   * 
   * @return the item that could be used to complete the last
   * user-entered text.  This may be null if no data is available
   * to complete the text.
   */
  public Object getDefault(){
     return _defaultData;
  }

  /**
   * Use this completion method to replace the value of the current
   * attribute with the selected value, enclosed in double quotes.
   * If no text is available for the selection, nothing is inserted.
   * @param selectedObject the selected Object to insert into the buffer
   * @return true if we should immediately trigger a new Insight session
   *              (true, in case a completed value should trigger
   *               insert of a new set of attributes)
   */
  public boolean complete(Object selectedObject) {
    boolean retriggerInsight = false;
    String selectedName = getSelectedText(selectedObject);
    if (selectedName != null) {
      BasicEditorPane editorPane = _insight.getEditorPane();
      BasicDocument document = _insight.getDocument();
      ReadTextBuffer textBuffer = _insight.getTextBuffer();

      int caretPosition = _insight.getCaretPosition();
      editorPane.beginEdit(EDIT_DESCRIPTOR);
      Locator valueLocator = _attrLocator.getValueLocator();
      int startOffset = valueLocator.getStartOffset();
      int endOffset = guessValueEndOffset(textBuffer, startOffset);
      String userPrefix =
        new String(textBuffer.getChars(startOffset, endOffset - startOffset));

      try {
        // The removed span includes any quotes that were guessed into the value, so the result
        // always carries exactly one pair of double quotes.
        String insertString = "\"" + selectedName + "\"";
        document.remove(startOffset, (endOffset - startOffset));
        document.insertString(startOffset, insertString, null);
      } catch (BadLocationException e) {
        System.err.println("Exception occurred in completion: " + e);
        e.printStackTrace();
        return false;
      } finally {
        // endEdit runs even when the edit fails, so begin and end stay paired.
        editorPane.endEdit();
      }
    }

    return retriggerInsight;
  }

  /**
   * The behavior of the partial completion function is as follows:
   * 1)  If the text of the attribute value agrees with only one
   *     available list item, then replaces the value text with that
   *     list item's text.
   * 2)  If the text of the attribute value agrees with multiple
   *     available list items, replaces the value text with the
   *     common text that the list items have.
   * 3)  If the text doesn't agree with any list items, nothing
   *     is changed.
   */
  public void partialComplete() {
    ReadTextBuffer textBuffer = _insight.getTextBuffer();
    int caretPosition = _insight.getCaretPosition();

    BasicEditorPane editorPane = _insight.getEditorPane();
    BasicDocument document = _insight.getDocument();
    // Document.readLock() / readUnlock pair below is necessary to ensure 
    // document model is not modified during Insight processing
    document.readLock();
    try {
      // Determine the attribute value and offset location from the
      // text cursor.
      Locator valueLocator = _attrLocator.getValueLocator();
      int startOffset = valueLocator.getStartOffset();
      int endOffset = guessValueEndOffset(textBuffer, startOffset);

      // Chop off the quote (" or ') character at the beginning or
      // end of the span using only ' and " for quotes.
      if (endOffset - startOffset > 0) {
        char firstChar = textBuffer.getChar(startOffset);
        if (firstChar == '"' || firstChar == '\'') {
          startOffset++;
        }
      }

      if (endOffset - startOffset > 0) {
        char lastChar = textBuffer.getChar(endOffset - 1);
        if (lastChar == '"' || lastChar == '\'') {
          endOffset--;
        }
      }

      // Determine the human-entered text of the value.
      String userPrefix =
        new String(textBuffer.getChars(startOffset, endOffset - startOffset));

      // Collect the names of the list of items matching this prefix.
      int listSize = _insightDataList != null
        ?
        _insightDataList.length : 0;
      // Both indexes start at listSize, meaning "no match". If every item from startIndex to the
      // end matches, endIndex stays listSize.
      int startIndex = listSize;
      int endIndex = listSize;
      // Find the list of matching items.
      for (int i = 0; i < listSize; ++i) {
        ListDataItem item = _insightDataList[i];
        String itemName = item.getName();
        if (itemName.startsWith(userPrefix)) {
          startIndex = i;
          break;
        }
      }
      // Loop until we reach the next item that doesn't match.
      for (int i = startIndex; i < listSize; ++i) {
        ListDataItem item = _insightDataList[i];
        String itemName = item.getName();
        if (!itemName.startsWith(userPrefix)) {
          endIndex = i;
          break;
        }
      }

      // Determine the common prefix between all of these items.
      String commonPrefix = null;
      // Start with the first matching item and compare it to the others.
      if (startIndex != listSize) {
        ListDataItem firstItem = _insightDataList[startIndex];
        commonPrefix = firstItem.getName();

        // See if we have more items to compare.
        if ((endIndex - startIndex) > 1) {
          // Example: with the prefix "pu" and the items "public" and "publish", the common prefix
          // narrows to "publi", which replaces the typed text.
          for (int i = startIndex + 1; i < endIndex; ++i) {
            ListDataItem item = _insightDataList[i];
            String itemName = item.getName();
            commonPrefix =
                InsightUtils.getCommonPrefix(commonPrefix, itemName);
          }
        }

        // Confirm that we're correct, and we have the start
        // of the matching string before continuing.
        if (!commonPrefix.startsWith(userPrefix)) {
          System.err.println("userPrefix: " + userPrefix);
          System.err.println("commonPrefix: " + commonPrefix);
          throw new IllegalStateException("Common text/prefix error");
        }

        // Replace value text starting after the quote with the
        // common prefix.  Don't add the "'" or '"'
        // quote characters at the end.
        editorPane.beginEdit(EDIT_DESCRIPTOR);
        try {
          // The end quote is outside the removed span, so it survives the replacement.
          document.remove(startOffset, (endOffset - startOffset));
          document.insertString(startOffset, commonPrefix, null);
        } catch (BadLocationException e) {
          System.err.println("Exception occurred in partial completion: " +
                             e);
          e.printStackTrace();
        } finally {
          editorPane.endEdit();
        }
      }
    }
    finally {
      document.readUnlock();
    }
  }

  /**
   * Update or set the data for this insight data instance and reset any
   * associations with previous data (including the default selection).
   * Subclasses need to call this method after initializing or changing
   * data.
   */
  public void updateData() {
    ReadTextBuffer textBuffer = _insight.getTextBuffer();
    int caretOffset = _insight.getCaretPosition();

    // Determine if the caret is within the attribute value
    Locator valueLocator = _attrLocator.getValueLocator();
    int startOffset = valueLocator.getStartOffset();
    int endOffset = guessValueEndOffset(textBuffer, startOffset);

    // If we are not within the attribute value, then clear content.
    if (caretOffset < startOffset || caretOffset > endOffset) {
      _clearData();
    }
    // Otherwise recompute the default and the matching items.
    else {
      // Trim the quote (" or ') character at the beginning or
      // end of the span using only ' and " for quotes.
      if (endOffset - startOffset > 0) {
        char firstChar = textBuffer.getChar(startOffset);
        if (firstChar == '"' || firstChar == '\'') {
          startOffset++;
        }
      }

      if (endOffset - startOffset > 0) {
        char lastChar = textBuffer.getChar(endOffset - 1);
        if (lastChar == '"' || lastChar == '\'') {
          endOffset--;
        }
      }

      // Determine the human-entered text leading up to the caret.
      String userPrefix = "";
      // A caret on or before the opening quote gives an empty prefix.
      if (caretOffset > startOffset) {

        // The prefix stops at the caret. Example: with "public" at offsets 20 to 28 and the caret
        // at 23, the trimmed span is 21 to 27, the end becomes 23, and the prefix is "pu".
        if (caretOffset < endOffset) {
          endOffset = caretOffset;
        }

        userPrefix =
            new String(textBuffer.getChars(startOffset, endOffset - startOffset));
      }

      // Set the default text boundaries based on the new prefix
      _setDefault(userPrefix);
      // Find matching text based on the new prefix
      fillMatchingData(userPrefix);
    }
  }

  /**
   * Return the text selected by the user.  A subclass may specify
   * specialized formatting based on its parameter type (see getName()
   * and getText()).
   * @param  item the Object selected by the user
   * @return the text to use for replacement
   */
  protected String getSelectedText(Object item) {
    // Any selection that is not a ListDataItem throws a ClassCastException here.
    ListDataItem selectedItem = (ListDataItem)item;
    return selectedItem.getName();
  }


  /**
   * Return the ending offset of a guess of where the value ends.
   * For instance, at the moment:
   * foo='<br> <pre>
   *    all of this (including stuff in between quotes)
   *    is marked as the value
   * </pre>
   * This method will return the offset of the first whitespace after the
   * start offset.  If, however, we get to an ending quote character (' or ")
   * then we absorb that and eat up all characters leading up to it, even
   * if is a space.  If we were to presume that quotes were always well-formed,
   * we might just skip to the next quote sign, however we don't want to
   * anything special if we don't have to (and we might not want to do this
   * if the user is potentially in the middle of editing).
   *
   * @param textBuffer         the ReadTextBuffer used for reading characters
   * @param startOffset        the starting offset used for guessing
   */
  protected int guessValueEndOffset(ReadTextBuffer textBuffer, int startOffset) {
    // Track the type of quote (' or ") we're currently trying to match
    // up, or 0 for when no quote matches are being attempted.  We can have
    // quote (' or ") characters inside of the span we're trying to match,
    // as long as they're the wrong type and in pairs.  In other words, we can
    // have:
    //
    //    "a'b'c'd`e'f"
    //
    // where ' and " and ` are just inert characters, but we can't have:
    //
    //    "ab"c"f
    //
    // since the " characters wouldn't match up.
    //
    // We want to go until space, so if we're not matching quote characters
    // then go until we hit a space, but if we are matching quote characters
    // then go until we hit the first nested quote character that matches
    // the current quote character case (like in the "ab"c"f example above).
    char currentQuoteMatch = 0;

    // Walk through the text until whitespace, /, <, ?, = or >
    // or until the end of the buffer.
    int currentOffset = startOffset;
    // The scan keeps the offset of the first whitespace or in-quote ?, = or > it meets, and of the
    // last slash, so that an unclear ending can be cut back to the earliest of them afterwards.
    boolean done = false;
    boolean containsFishyCharacter = false;
    boolean terminatedNormally = true;
    int firstSpaceOrFishyCharacter = -1;
    int lastSlashCharacter = -1;

    // A negative start offset skips the scan and is returned unchanged.
    if (currentOffset >= 0) {
      while (currentOffset < textBuffer.getLength() && !done) {
  
        char currentChar = textBuffer.getChar(currentOffset);
        switch (currentChar) {
        case '\n':  // Terminates unless we're in a quote pair
        case '\f':  // Form feed, terminates unless we're in a quote pair
        case '\t':  // Terminates unless we're in a quote pair
        case '\r':  // Carraige return, terminates unless we're in a quote pair
        case ' ':   // Terminates unless we're in a quote pair
          if (currentQuoteMatch == 0) {
            done = true;
          }
          if(firstSpaceOrFishyCharacter==-1){
            firstSpaceOrFishyCharacter = currentOffset;
          }
          break;

        case '/':
          if (currentQuoteMatch == 0) {
            done = true; // Terminate unless we're in a quote pair
          }
          lastSlashCharacter = currentOffset;
          break;

        // A < ends the value even inside quotes and marks the ending as unclear, so the cut-back
        // below applies.
        case '<':   // Always terminates
          done = true;
          terminatedNormally = false;
          break;

        case '?':   // Terminates loop
        case '=': // Terminates loop
        case '>':   // Terminates loop
          // Outside a quote these characters end the value. Inside a quote they are kept but mark
          // the span as suspect.
          if (currentQuoteMatch == 0) {
            done = true;
          } else {
            containsFishyCharacter = true;
            if(firstSpaceOrFishyCharacter==-1){
              firstSpaceOrFishyCharacter = currentOffset;
            }
          }
          break;

        case '\'':  // Terminates only if we're looking for it.
        case '\"':  // Terminates only if we're looking for it.
    
          // If we're not currently marching, then start.
          if (currentQuoteMatch != 0) {
            // Already matching, but we might find a mis-matched type, in which
            // case we want to ignore it (it stays a valid character, and in
            // partial docs we can have stuff like foo="bar'' for example).
            if (currentQuoteMatch == currentChar) {
              // We found the current type, so say we're no longer
              // looking for a match.
              currentQuoteMatch = 0;
            }
          } else {
            // Wasn't matching before, and now we just found a quote character.
            // So start a match.
            currentQuoteMatch = currentChar;
          }

          break;
        } // end switch

        // The offset does not advance past the character that ends the scan, so the result is an
        // exclusive end that points at that character, or equals the buffer length if the text
        // runs out first.
        if (!done) {  
          ++currentOffset;
        }
      }
      
      //we probably can't tell what is going on at this point
      if (!terminatedNormally || containsFishyCharacter){
        
        //in this case it is almost certainly true that we didn't 
        //want to include stuff after a '/',.i.e like a user is trying to
        //write: foo="bar"/ (but they didn't autoclose
        if(lastSlashCharacter!=-1
            && lastSlashCharacter<currentOffset){
          // Example: text "bar"/ at offset 10 closes its quote at 14 and stops at the unquoted
          // slash at 15, a normal ending, so 15 is returned without this adjustment.
          currentOffset= lastSlashCharacter;
        }
        if(firstSpaceOrFishyCharacter!=-1
            &&firstSpaceOrFishyCharacter < currentOffset){
          currentOffset = firstSpaceOrFishyCharacter;
        }
        
      }
    }

    return currentOffset;
  }

  //
  // Private methods
  //

  /**
   * Clear the internal data structures such as the non user, default
   * and current selected objects
   */
  private void _clearData()
  {
      // only replace the data list if we really have data
      
      if (( _insightDataList == null) || (_insightDataList.length > 0))
      {
        _insightDataList = new ListDataItem[0];
      }

      _defaultData = null;
      // Dropping the cached model forces _buildListModel to wrap the current array the next time
      // it is needed.
      _listModel = null;
      _matchingDataList = null;
  }

  /**
   * Find all ListDataItems that startWith the userPrefix
   * @param userPrefix the user entered text that should have a common prefix with
   * some of the entries in _insightData
   */
  private void fillMatchingData(String userPrefix)
  {  
    ListDataItemListModel ldiListModel = _buildListModel();
    _matchingDataList = ldiListModel.getMatchingData(userPrefix);

  }


  /**
   *  Set the default item to the first item starting with the longest
   *  possible prefix of the user-entered text (such as to complete the
   *  text "pub" as the item "public").  If no item matches a prefix
   *  case-sensitively, the first item matching the whole text
   *  case-insensitively is used.
   * @param userPrefix the user-entered text of the value up to the caret
   */
  private void _setDefault(String userPrefix) 
  {
    _defaultData = null;

    // If there are no matching items, then there is no default text.
    if ((_insightDataList.length == 0) || (userPrefix == null)) {
      return;
    }

    // Try to locate the item in the list starting with the
    // exact text found from the text cursor to this token's
    // avoid regex due to perf issues

    int listSize = _insightDataList.length;
    int prefixLength = userPrefix.length();
    String lowerCasePrefix = userPrefix.toLowerCase();


    // try partial prefixes to eliminate whitespace etc
    for (int j = prefixLength; j > 0; j--) {

      String shortenedPrefix = userPrefix.substring(0, j);

      Object lowerCaseMatch = null;

      // Compare with each case-sensitive item
      for (int i = 0; i < listSize; ++i) {
        ListDataItem item = _insightDataList[i];
        String itemName = item.getName();

        // A case-sensitive match on the current prefix wins at once, in list order.
        if (itemName.startsWith(shortenedPrefix)) {
          _defaultData = item;
          return;
        }
        // hold on to first lower case match
        if ((lowerCaseMatch == null) &&
            itemName.toLowerCase().startsWith(lowerCasePrefix)) {
          lowerCaseMatch = item;
        }

      }

      // no case sensitive matches check for lower case matches
      // and break on this prefix  
      if (lowerCaseMatch != null) {
        _defaultData = lowerCaseMatch;
        return;
      }


    }

  }

  //
  // Accessor methods
  //

  /**
   * @return  the XMLCompletionInsight this ValueInsightData
   *          is currently live in.
   */
  protected XMLCompletionInsightProvider getProvider() {
    return _insight;
  }

  /**
   * @return the InsightLocation object that describes
   *         the location in the document where the
   *         Insight was launched.
   */
  protected InsightLocation getInsightLocation()
  {
    return _insightLocation;
  }

  //
  // Private helper methods
  //
  
  private ListDataItemListModel _buildListModel()
  {
    // The model is cached. Whenever _insightDataList is replaced, the cache must be cleared, which
    // _clearData does.
    if(_listModel== null)
      _listModel = new ListDataItemListModel(_insightDataList);
      
    return _listModel;
  }

  //
  // Private methods
  //

  private void initFields() {

    _defaultData = null;
    _attrLocator = null;
  }

  //
  // Private instance data members
  //

  private XMLCompletionInsightProvider _insight;
  private InsightLocation _insightLocation;
  private ListDataItemListModel _listModel;
  
  private ListDataItem[] _insightDataList;
  private Object[] _matchingDataList;
  private Object _defaultData;
  private AttributeLocator _attrLocator;

  private static final String RESOURCE_KEY_UNDO_DESCRIPTOR =
    "XMLEDITOR.INSIGHT.UNDO_VALUE_DESCRIPTOR";

  /**
   * This descriptor is shared by complete and partialComplete to label their edits for undo.
   */
  private static final EditDescriptor EDIT_DESCRIPTOR =
    new EditDescriptor(XMLLanguageModule.getXMLEditorResource(RESOURCE_KEY_UNDO_DESCRIPTOR));

  //
  // Class initialization

  /**
   * Base constructor
   */
  public ValueInsightData(){
    super();

    initFields();
  }
}
