/*
 * Offers completion for the text inside an element, using the values allowed by that element's
 * simple type. The constructor finds the innermost enclosing element's definition, collects its
 * simple type's values as TextItems in a TreeSet and stores them in _insightDataList. It then
 * reads the typed prefix, from the text start to the caret, to pick a default item and the
 * matching items. complete replaces the current text token with the chosen name, and
 * partialComplete inserts the longest prefix shared by the items that start with the typed text.
 * The list model is built once, on first use, from whatever _insightDataList holds at that moment,
 * and is reused afterwards.
 */
package oracle.bali.xml.editor.insight;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ListModel;
import javax.swing.text.BadLocationException;

import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.bali.xml.editor.insight.data.BaseItem;
import oracle.bali.xml.editor.insight.data.TextItem;
import oracle.bali.xml.editor.insight.parser.InsightLocation;
import oracle.bali.xml.editor.insight.parser.TextInfo;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.util.AttributeValueUtils;
import oracle.bali.xml.grammar.util.TypeUtils;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditDescriptor;
import oracle.javatools.editor.insight.ListDataItem;
import oracle.javatools.editor.insight.ListDataItemListModel;

/**
 * Handles the filling of the text edit insight list.
 */
public class TextInsightData implements XMLInsightData
{
    ///////////////////////////////////////////////////////////////////////
    //                 Instance Fields and Methods                       //
    ///////////////////////////////////////////////////////////////////////

    public TextInsightData(XMLCompletionInsightProvider insight, InsightLocation location)
    {
        // Clears the default before any field is assigned; the real default is set later by
        // _updateDataImpl.
        initDefaults();
        _insight = insight;
        _insightLocation = location;
        
        // call for data array first, then grab matching
        _fillDataList();
        // Must run after _fillDataList, because _setDefault reads _insightDataList.length and the
        // array is still null before the fill.
        _updateDataImpl();
    }


    /**
     * From the XMLInsightData interface.
     * 
     * @return The list model
     */
    public ListModel getListModel()
    {
        // Builds the model lazily on the first call and returns the same cached instance on later
        // calls.
        return _buildListModel();
    }
    
    /**
     * From the XMLInsightData interface.
     * 
     * @return The insight data.
     */
    public Object[] getData()
    {
        // Returns the internal array itself, in the iteration order of the TreeSet that filled it;
        // it is replaced by an empty array when the caret leaves the text.
        return _insightDataList;
    }


    /**
     * From the XMLInsightData interface. 
     * 
     * @return The matching data.
     */ 
    public Object[] getMatchingData()
    {
        return _matchingDataList;
    }



    /**
     * From the XMLInsightData interface. 
     * 
     * @return The count of matching data.
     */ 
    public int getMatchingDataCount()
    {
        Object[] data = getMatchingData();
        // The matching array is null after _clearData, so that case counts as zero matches.
        return (data == null) ? 0 : data.length;
    }

   /**
    * From the XMLInsightData interface.
    */     
    public Object getDefault()
    {
        // Null when the prefix is empty, when the list is empty, when nothing matched, or when the
        // caret is outside the text.
        return _defaultData;
    }

  /**
   * From the XMLInsightData interface.
   * Complete the insertion of the new element value with the given 
   * object value selected. 
   * 
   * @param selectedObject The selected list data item.
   * 
   * @return Always <code>false</code>.
   */
   public boolean complete(Object selectedObject)
   {
        // Items whose name is null are ignored: nothing is edited and false is returned.
        ListDataItem selectedItem = (ListDataItem)selectedObject;
        String selectedName = selectedItem.getName();
        if (selectedName == null)
        {
        	return false;
        }

        BasicEditorPane editorPane = _insight.getEditorPane();
        BasicDocument document = _insight.getDocument();
        ReadTextBuffer textBuffer = _insight.getTextBuffer();
        // start the edit
        editorPane.beginEdit(EDIT_DESCRIPTOR);

        TextInfo textInfo = _insightLocation.getCurrentTextInfo();
        TextLocator textLocator = textInfo.getLocator();

        int startOffset = textLocator.getStartOffset();
        // Only the leading run of characters up to the first whitespace is replaced. For example,
        // with text "abc def" starting at offset 10, the end is 13, so only "abc" is swapped for
        // the selection.
        int endOffset = _guessTextEndOffset(textBuffer, textLocator);
        try
        {
            // The remove and the insert happen between beginEdit and endEdit, so they form one
            // edit labelled by EDIT_DESCRIPTOR.
            document.remove(startOffset, endOffset - startOffset);
            document.insertString(startOffset, selectedName, null);
        }
        catch (BadLocationException e)
        {
            System.err.println("Exception occurred in completion: " + e);
            e.printStackTrace();
            // On a bad offset the error is printed and false is returned; the finally block still
            // closes the edit.
            return false;
        }
        finally
        {
            editorPane.endEdit();
        }
        
    // Every path returns false.
    return false;
    }


    /**
     * From the XMLInsightData interface.
     */     
    public void partialComplete()
    {
        ReadTextBuffer textBuffer = _insight.getTextBuffer();
        BasicEditorPane editorPane = _insight.getEditorPane();
        BasicDocument document = _insight.getDocument();
        
        // The read lock is held for the whole method, including the document edit, and is released
        // in the outer finally even on the early return.
        document.readLock();
        try
        {
            TextInfo textInfo = _insightLocation.getCurrentTextInfo();
            TextLocator textLocator = textInfo.getLocator();
    
            int startOffset = textLocator.getStartOffset();
            int endOffset = _guessTextEndOffset(textBuffer, textLocator);
            // With no token text the prefix stays empty, and every item then matches startsWith.
            String userPrefix = "";
            if (endOffset > startOffset)
            {
                userPrefix = new String(textBuffer.getChars(startOffset, endOffset - startOffset));
            }
      
            // The first loop finds the first item starting with the prefix, and the second finds
            // the next item after it that does not. The matches are treated as one contiguous run,
            // as they are when the list is sorted by name. For example, with items "true",
            // "trust", "value" and prefix "tr", startIndex is 0 and endIndex is 2.
            int listSize = (_insightDataList != null) ? _insightDataList.length : 0;
            int startIndex = listSize;
            int endIndex = listSize;
            int ii;
            
            for (ii = 0; ii < listSize; ii++)
            {
                ListDataItem item = _insightDataList[ii];
                String itemName = item.getName();
                
                if (itemName.startsWith(userPrefix))
                {
                    startIndex = ii;
                    break;
                }
            }
    
            for (ii = startIndex; ii < listSize; ii++)
            {
                ListDataItem item = _insightDataList[ii];
                String itemName = item.getName();
                
                if (!itemName.startsWith(userPrefix))
                {
                    endIndex = ii;
                    break;
                }
            }
            
            // When no item starts with the prefix, the method returns without editing.
            if (startIndex == listSize)
            {
                return;
            }
            
            ListDataItem commonItem = _insightDataList[startIndex];
            String commonPrefix = commonItem.getName();
            
            // With a single match, commonPrefix stays the whole item name, so the full name is
            // inserted. With "true" and "trust" the loop reduces it to "tru".
            if ((endIndex - startIndex) > 1)
            {
                for (ii = startIndex+1; ii < endIndex; ii++)
                {
                    ListDataItem nextItem = _insightDataList[ii];
                    String nextName = nextItem.getName();
                    commonPrefix = InsightUtils.getCommonPrefix(commonPrefix, nextName);
                }
            }
           
            // Each name in the run starts with userPrefix, so their shared prefix must as well;
            // any other result throws IllegalStateException.
            if (!commonPrefix.startsWith(userPrefix))
            {
                System.err.println("userPrefix: " + userPrefix);
                System.err.println("commonPrefix: " + commonPrefix);
                throw new IllegalStateException("Common text/prefix error");
            }
                        
            // start the edit
            editorPane.beginEdit(EDIT_DESCRIPTOR);
            try
            {
                if (endOffset > startOffset)
                {
                    document.remove(startOffset, endOffset - startOffset);
                }
                // The insert happens even when commonPrefix equals the typed text, which rewrites
                // the same characters.
                document.insertString(startOffset, commonPrefix, null);
            }
            catch (BadLocationException e)
            {
                System.err.println("Exception occurred in partial completion: " + e);
                e.printStackTrace();
            }
            finally
            {    
                editorPane.endEdit();
            }
    
        }
        finally
        {
            document.readUnlock();
        }
    }
    
   /**
    * From the XMLInsightData interface. 
    */
    public void updateData()
    {
        _updateDataImpl();
    }


   /**
    * From the XMLInsightData interface. 
    */
  public void updateInsightLocation(InsightLocation location)
  {
        // The new location is adopted only if its text starts at the same offset as the current
        // one. Otherwise, or if the new location has no text info, the old location is kept.
        TextInfo textInfo = _insightLocation.getCurrentTextInfo();
        int offsetStart1 = textInfo.getLocator().getStartOffset();
        
        textInfo = location.getCurrentTextInfo();
        if (textInfo != null)
        {
            if (textInfo.getLocator().getStartOffset() == offsetStart1)
            {
                _insightLocation = location;
            }
        }
  }

    private ListDataItemListModel _buildListModel()
    {
        if (_listModel == null)
        {
            // The model wraps the array present at its creation; later reassignments of
            // _insightDataList do not reach it.
            _listModel = new ListDataItemListModel(_insightDataList);
        }
        return _listModel;
    }

    private void _updateDataImpl()
    {
        ReadTextBuffer textBuffer = _insight.getTextBuffer();
        int caretOffset = _insight.getCaretPosition();

        TextInfo textInfo = _insightLocation.getCurrentTextInfo();
        TextLocator textLocator = textInfo.getLocator();
    
        int startOffset = textLocator.getStartOffset();
        int endOffset = _guessTextEndOffset(textBuffer, textLocator);

        // The caret must lie between the text start and the guessed end, both inclusive; otherwise
        // the data is cleared so that nothing matches.
        if ((caretOffset >= startOffset) && (caretOffset <= endOffset))
        {
            String userPrefix = "";
            // The prefix runs from the start to the caret, capped at the guessed end. For example,
            // with start 20, end 25 and caret 23, the prefix is 3 characters; with the caret at 20
            // it is empty.
            if (caretOffset > startOffset)
            {
                if (caretOffset < endOffset)
                {
                    endOffset = caretOffset;
                }
                userPrefix = new String(textBuffer.getChars(startOffset, endOffset - startOffset));
            }
            // The default is picked before the matching items are computed; both use the same
            // prefix.
            _setDefault( userPrefix );
            _fillMatchingData(userPrefix);
        }
        else
        {
            // clear out data list so no matching happens
            _clearData();
        }
    }

    //#TODO: optimize
    private int _guessTextEndOffset(ReadTextBuffer textBuffer, TextLocator textLocator)
    {
        int endOffset = textLocator.getEndOffset();

        // Scans forward from the text start, never past the locator's end offset.
        int guessOffset = textLocator.getStartOffset();
        boolean checking = true;
        
        // A negative start skips the scan, and that negative start is returned unchanged.
        if (guessOffset >= 0)
        {
            while (guessOffset < endOffset && checking)
            {
                char nextChar = textBuffer.getChar(guessOffset);
                
                // Letters, digits, ':', '-' and '_' continue the scan. A character with no case,
                // such as '.', also leaves checking true and advances, so only the five whitespace
                // characters stop the scan early.
                switch (nextChar)
                {
                    case 'a':
                    case 'b':
                    case 'c':
                    case 'd':
                    case 'e':
                    case 'f':
                    case 'g':
                    case 'h':
                    case 'i':
                    case 'j':
                    case 'k':
                    case 'l':
                    case 'm':
                    case 'n':
                    case 'o':
                    case 'p':
                    case 'q':
                    case 'r':
                    case 's':
                    case 't':
                    case 'u':
                    case 'v':
                    case 'w':
                    case 'x':
                    case 'y':
                    case 'z':
                    case 'A':
                    case 'B':
                    case 'C':
                    case 'D':
                    case 'E':
                    case 'F':
                    case 'G':
                    case 'H':
                    case 'I':
                    case 'J':
                    case 'K':
                    case 'L':
                    case 'M':
                    case 'N':
                    case 'O':
                    case 'P':
                    case 'Q':
                    case 'R':
                    case 'S':
                    case 'T':
                    case 'U':
                    case 'V':
                    case 'W':
                    case 'X':
                    case 'Y':
                    case 'Z':                                    
                    case ':':
                    case '-':
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    case '_':
                        break;
                    case ' ':
                    case '\t':
                    case '\f':
                    case '\r':
                    case '\n':
                        checking = false;
                        break;
                }
                
                if (checking)
                {
                    guessOffset++;
                }
            }
        }

        // This is the offset of the first whitespace, or the locator's end offset. For example,
        // text "  foo" gives its own start offset, which is an empty token.
        return guessOffset;
    }

    private void _clearData()
    {
        // Replaces the data with an empty array unless it is already empty, so later length checks
        // see a non-null array.
        if ((_insightDataList == null) || (_insightDataList.length > 0))
        {
            _insightDataList = new ListDataItem[0];
        }
        _defaultData = null;
        _matchingDataList = null;
    }

    private void _fillDataList()
    {
        TreeSet listData = new TreeSet();
        // The innermost enclosing element is the last declaration, so resolution runs up to index
        // size minus 1.
        List elemParentDecls = _insightLocation.getElementDeclarations();
        if (elemParentDecls.size() > 0) 
        {
            int parentDeclIndex = elemParentDecls.size() - 1;
            // get the definition of the element containing the text
            ElementDef elemDef = InsightUtils.getElementDef( _insight.getGrammarProvider(), 
                                                             elemParentDecls, parentDeclIndex);
            // Only elements with a simple type or text-only content get values; for any other
            // element the list stays empty.
            if ((elemDef != null) && TypeUtils.isSimpleTypeOrComplexTextOnlyElement(elemDef)) {

                SimpleType simpleType = TypeUtils.getSimpleTypeAncestor(elemDef.getType());
                if (simpleType != null) {
                    _addSimpleTypeValues(listData, simpleType);
                }
            }
        }

        // The array is sized and filled from the set, so it keeps the set's order and has no
        // duplicates.
        _insightDataList = new ListDataItem[listData.size()];
        listData.toArray(_insightDataList);
    }

    private void _addSimpleTypeValues(TreeSet listData, SimpleType simpleType) {
        // The values come from the simple type, through the same utility that supplies attribute
        // values.
        Set values = AttributeValueUtils.getAttributeValues(simpleType);
        Iterator iter = values.iterator();
        while (iter.hasNext()) {
            String nextValue = (String)iter.next();
            TextItem valueItem = new TextItem(nextValue);
            listData.add(valueItem);
        }
    }

    private void _fillMatchingData(String prefix)
    {
        ListDataItemListModel ldiListModel = _buildListModel();
        // Matching is delegated to the cached list model, which is built here if it does not exist
        // yet.
        _matchingDataList = ldiListModel.getMatchingData(prefix);
    }
    
    private void _setDefault(String prefix)
    {
        _defaultData = null;

        // With an empty list there is nothing to choose, so the default stays null.
        if (_insightDataList.length == 0)
        {
            return;
        }

        int listSize = _insightDataList.length;   
        Object lcDefault = null;
        
        // The outer loop tries the prefix from its full length down to one character; an empty
        // prefix skips the loop and leaves no default.
        int prefixLength = prefix.length();
        String lowercasePrefix = prefix.toLowerCase();
                        
        // progressively try smaller substrings of the prefix 
        for (int jj = prefixLength; jj > 0; jj--)
        {
            String prefixSubstring = prefix.substring(0, jj);
            
            for (int ii = 0; ii < listSize; ii++)
            {
                BaseItem ldiItem = (BaseItem)_insightDataList[ii];
                String itemName = ldiItem.getName();
    
                // A case-sensitive match on the current substring wins at once, taking the first
                // such item in list order.
                if (itemName.startsWith(prefixSubstring))
                {
                    // exact prefix match; use this as the default entry
                    _defaultData = ldiItem;
                    return;
                }
                // The case-insensitive check always uses the full lowercased prefix, so in
                // practice it can only succeed on the first pass. For example, with prefix "Tr"
                // and items "false", "true", there is no exact match, but "true" matches "tr" and
                // becomes the default. With prefix "tx", neither check finds anything until the
                // pass with "t" matches "true" exactly.
                if (lcDefault == null)
                {
                    String lowercaseItem = itemName.toLowerCase();
                    if (lowercaseItem.startsWith(lowercasePrefix))
                    {
                        lcDefault = ldiItem;
                    }
                }
            }
            
            if (lcDefault != null)
            {
                // no exact match, so default to lowercase
                // if no lowercase match, we'll keep checking
                _defaultData = lcDefault;
                return;
            }
        }
    }
    
    /**
     * Only the default is reset here; the other fields are assigned in the constructor.
     */
    private void initDefaults()
    {
        _defaultData = null;
    }

    ///////////////////////////////////////////////////////////////////////
    //                       Member Data                                 //
    ///////////////////////////////////////////////////////////////////////

    private Object _defaultData;
  /**
   * Supplies the editor pane, document, text buffer, caret position and grammar provider.
   */
  private XMLCompletionInsightProvider _insight;
    private ListDataItemListModel _listModel;
  private InsightLocation _insightLocation;
  /**
   * Null only until _fillDataList runs; afterwards it may be an empty array.
   */
  private ListDataItem[] _insightDataList;
  /**
   * Null until the first prefix update and after _clearData.
   */
  private Object[] _matchingDataList;
  // Resource keys
  private static final String RESOURCE_KEY_UNDO_DESCRIPTOR =
    "XMLEDITOR.INSIGHT.UNDO_VALUE_DESCRIPTOR";

  
  /**
   * Resolved once, when the class loads, from the resource key; it labels the edits made by both
   * completion methods.
   */
  private static final EditDescriptor EDIT_DESCRIPTOR =
          new EditDescriptor(XMLLanguageModule.getXMLEditorResource(RESOURCE_KEY_UNDO_DESCRIPTOR));

}
