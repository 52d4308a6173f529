package oracle.bali.xml.editor.insight;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.text.BadLocationException;

import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.parser.ElementDeclaration;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.bali.xml.editor.insight.data.BaseItem;
import oracle.bali.xml.editor.insight.data.ElementEndTagItem;
import oracle.bali.xml.editor.insight.parser.InsightLocation;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditDescriptor;
import oracle.javatools.editor.insight.ListDataItem;
import oracle.javatools.editor.insight.ListDataItemListModel;

/**
 * Insight data for element end tags.
 */
public class ElementEndTagInsightData implements XMLInsightData
{
  /**
   * Creates insight data for the given location.
   *
   * @param insight   the insight to which this insight data belongs
   * @param location   the location in which to obtain insight data
   */
  public ElementEndTagInsightData(XMLCompletionInsightProvider insight,
                                  InsightLocation location)
  {
    // initialize fields
    initFields();

    // store the insight and location
    _insight = insight;
    _insightLocation = location;

    // initialize the data list
    fillDataList();

    // update the data
    _updateDataImpl(true);
  }

  /**
   * Gets the model containing the full data list
   *
   * @return   a model of the full data list
   */
  public ListModel getListModel()
  {
    return buildListModel();
  }

  /*
   * Builds the list model for this insight data
   *
   * @return   a model of the full data list
   */
  private ListDataItemListModel buildListModel()
  {
    // create a model the first time
    if (_listModel == null)
    {
      // The model is created once over the list as it is at that moment; clearData later replaces
      // the array, so a model already built keeps the old one.
      _listModel = new ListDataItemListModel(_insightDataList);
    }

    return _listModel;
  }

  /**
   * Gets the full list of data.
   *
   * @return   the insight data list
   */
  public Object[] getData()
  {
    return _insightDataList;
  }

  /**
   * Gets the current set of matching data.
   *
   * @return   the array of matching data
   */
  public Object[] getMatchingData()
  {
    return _matchingDataList;
  }

  /**
   * Gets the number of matching data items rendered by the insight.
   *
   * @return   the number of matching data items
   */
  public int getMatchingDataCount()
  {
    Object[] matchingData = getMatchingData();
    return (matchingData == null) ? 0 : matchingData.length;
  }

  /**
   * Gets the default object.
   *
   * @return   the insight data item
   */
  public Object getDefault()
  {
    return _defaultData;
  }

  /**
   * Completes the text to the full value.
   *
   * @param selectedObject  the insight data item to use for completion
   * @return   value indicating whether or not to retrigger insight 
   */
  public boolean complete(Object selectedObject)
  {
    // Always false, so completing an end tag never retriggers insight.
    boolean retriggerInsight = false;

    // get the object
    BaseItem selectedItem = (BaseItem)selectedObject;
    String selectedName = selectedItem.getName();

    // get the document and caret and other elements
    BasicEditorPane editorPane = _insight.getEditorPane();
    BasicDocument    document  = _insight.getDocument();
    ReadTextBuffer   textBuffer  = _insight.getTextBuffer();
    _insight.getCaretPosition();

    // begin the edit
    editorPane.beginEdit(EDIT_DESCRIPTOR);

    // get the prefix offset
    List declarations = _insightLocation.getElementDeclarations();
    // Assumes the location holds at least one declaration; the last one is the end tag being
    // edited, and an empty list makes get(-1) throw.
    int lastDeclIndex = declarations.size() - 1;
    ElementDeclaration elementDecl =
         (ElementDeclaration) declarations.get(lastDeclIndex);
    ElementLocator elementLocator = elementDecl.getElementLocator();

    // see if we need to insert the end bracket
    boolean insertEndBracket = true;
    // If the tag already ends with '>', only the name is replaced; otherwise a closing bracket is
    // appended so the end tag is complete after insertion.
    if (textBuffer.getChar(elementLocator.getEndOffset() - 1) == '>')
    {
      insertEndBracket = false;
    }

    // Skips the two characters "</" at the start of the end tag, so the name scan begins at the
    // first character of the typed qname.
    int startOffset = elementLocator.getStartOffset() + 2;
    int endOffset = startOffset;
    // The scan stops at whitespace, '<', '>' or the end of the buffer, so endOffset may equal the
    // buffer length when the tag is unterminated.
    while (endOffset < textBuffer.getLength())
    {
      if ((textBuffer.getChar(endOffset) == ' ') ||
          (textBuffer.getChar(endOffset) == '\t') ||
          (textBuffer.getChar(endOffset) == '\n') ||
          (textBuffer.getChar(endOffset) == '<') ||
          (textBuffer.getChar(endOffset) == '>'))
      {
        break;
      }

      endOffset++;
    }

    // replace prefix and local name with the full name
    try
    {
      String insertString = selectedName;

      // append '>' as needed
      if (insertEndBracket)
      {
        insertString = insertString + ">";
      }

      // remove the old qname and insert the full qname
      document.remove(startOffset, (endOffset - startOffset));
      document.insertString(startOffset, insertString, null);
    }
    catch (BadLocationException e)
    {
      // A bad offset is only reported; the edit is still closed in the finally block and no text
      // is inserted.
      System.err.println("Exception occurred in completion: " + e);
      e.printStackTrace();
    }
    finally
    {
      editorPane.endEdit();
    }

    return retriggerInsight;
  }

  /**
   * Completes the text to the common prefix.
   */
  public void partialComplete()
  {
    ReadTextBuffer textBuffer = _insight.getTextBuffer();
    _insight.getCaretPosition();

    // get the document
    BasicEditorPane editorPane = _insight.getEditorPane();
    BasicDocument    document  = _insight.getDocument();

    // lock the document while using the buffer
    document.readLock();
    try
    {
      // get the prefix offset
      List declarations = _insightLocation.getElementDeclarations();
      int lastDeclIndex = declarations.size() - 1;
      ElementDeclaration elementDecl =
           (ElementDeclaration) declarations.get(lastDeclIndex);
      ElementLocator elementLocator = elementDecl.getElementLocator();
      int startOffset = elementLocator.getStartOffset() + 2;
      int endOffset = startOffset;
      while (endOffset < textBuffer.getLength())
      {
        if ((textBuffer.getChar(endOffset) == ' ') ||
            (textBuffer.getChar(endOffset) == '\t') ||
            (textBuffer.getChar(endOffset) == '\n') ||
            (textBuffer.getChar(endOffset) == '<') ||
            (textBuffer.getChar(endOffset) == '>'))
        {
          break;
        }

        endOffset++;
      }

      // get the common text
      String userPrefix = new String(textBuffer.getChars(startOffset,
                                                      endOffset - startOffset));
      // Finds the contiguous run of items whose names start with the typed prefix; the run ends at
      // the first non-matching item after startIndex.
      int listSize = (_insightDataList == null) ? 0 : _insightDataList.length;
      int startIndex = listSize;
      int endIndex = listSize;
      for (int i = 0; i < listSize; i++)
      {
        BaseItem item = (BaseItem) _insightDataList[i];
        String itemName = item.getName();
        if (itemName.startsWith(userPrefix))
        {
          startIndex = i;
          break;
        }
      }

      for (int i = startIndex; i < listSize; i++)
      {
        BaseItem item = (BaseItem) _insightDataList[i];
        String endItemName = item.getName();
        if (endItemName.startsWith(userPrefix) == false)
        {
          endIndex = i;
          break;
        }
      }

      // When no item matches, startIndex stays at listSize and the buffer is left untouched.
      if (startIndex != listSize)
      {
        // get the common prefix
        BaseItem firstItem = (BaseItem) _insightDataList[startIndex];
        String commonPrefix = firstItem.getName();
        // The common prefix narrows across the run, e.g. "ab:foo" and "ab:fox" give "ab:fo".
        if ((endIndex - startIndex) > 1)
        {
          for (int i = startIndex + 1; i < endIndex; i++)
          {
            BaseItem nextItem = (BaseItem) _insightDataList[i];
            commonPrefix =
                 InsightUtils.getCommonPrefix(commonPrefix, nextItem.getName());
          }
        }

        // validate commonPrefix
        if (commonPrefix.startsWith(userPrefix) == false)
        {
          System.err.println("userPrefix: " + userPrefix);
          System.err.println("commonPrefix: " + commonPrefix);
          throw new IllegalStateException("Common text/prefix error");
        }

        // begin the edit
        editorPane.beginEdit(EDIT_DESCRIPTOR);

        // replace the common prefix
        try
        {
          // remove the old qname and insert the common prefix
          document.remove(startOffset, (endOffset - startOffset));
          document.insertString(startOffset, commonPrefix, null);
        }
        catch (BadLocationException e)
        {
          System.err.println("Exception occurred in partial completion: " +
                             e);
          e.printStackTrace();
        }
        finally
        {
          editorPane.endEdit();
        }
      }
    }
    finally
    {
      document.readUnlock();
    }
  }

  /**
   * Notifies the data export that the underlying data may have changed.
   */
  public void updateData()
  {
    _updateDataImpl(false);
  }

  /*
   * Updates the data
   */
  private void _updateDataImpl(boolean initializing)
  {
    ReadTextBuffer textBuffer = _insight.getTextBuffer();
    int caretOffset = _insight.getCaretPosition();
    
    // get the prefix offset
    List declarations = _insightLocation.getElementDeclarations();
    int lastDeclIndex = declarations.size() - 1;
    ElementDeclaration elementDecl =
         (ElementDeclaration) declarations.get(lastDeclIndex);
    ElementLocator elementLocator = elementDecl.getElementLocator();
    int startOffset = elementLocator.getStartOffset() + 2;
    int endOffset = startOffset;
    while (endOffset < textBuffer.getLength())
    {
      if ((textBuffer.getChar(endOffset) == ' ') ||
          (textBuffer.getChar(endOffset) == '\t') ||
          (textBuffer.getChar(endOffset) == '\n') ||
          (textBuffer.getChar(endOffset) == '<') ||
          (textBuffer.getChar(endOffset) == '>'))
      {
        break;
      }
    
      endOffset++;
    }
    
    // Data is refreshed only while the caret lies within the typed name; the prefix is the text
    // from the name start up to the caret, not up to endOffset.
    if ((caretOffset >= startOffset) && (caretOffset <= endOffset))
    {
      // get the common text
      String userPrefix = new String(textBuffer.getChars(startOffset,
                                                      caretOffset - startOffset));
      
      // fill the default
      fillDefault(userPrefix);
      
      // fill the matching data for the userPrefix
      fillMatchingData(userPrefix);
    }
    else if (initializing == false)
    {
      clearData();
    }
  }

  /*
   * Clears the data.
   */
  private void clearData()
  {
    // reset the insight data list
    if ((_insightDataList == null) ||
        (_insightDataList.length > 0))
    {
      _insightDataList = new ListDataItem[0];
    }

    // reset other data
    _defaultData = null;
    // A null matching list is reported as a count of zero by getMatchingDataCount.
    _matchingDataList = null;
  }

  /*
   * Fills the insight data.
   */
  private void fillDataList()
  {
    ElementEndTagItem endTagItem = null;
    List declarations = _insightLocation.getElementDeclarations();
    int pathSize = declarations.size();
    // An end tag can only be matched when there is an enclosing declaration before it, so at least
    // two entries are needed.
    if (pathSize >= 2)
    {
      ElementDeclaration elementDecl =
           (ElementDeclaration) declarations.get(pathSize - 1);
      // The item is offered only when the last declaration is a pure end tag; the declaration just
      // before it supplies the name to close.
      if (elementDecl.isStartTag() == false &&
          elementDecl.isEndTag() == true)
      {
        ElementDeclaration matchingDecl =
             (ElementDeclaration) declarations.get(pathSize - 2);
        ResolvedName matchingName = matchingDecl.getResolvedName();
        if (matchingName != null)
        {
          String prefix = matchingName.getPrefix();
          String localName = matchingName.getLocalName();
          // A null local name yields no item, leaving an empty data list rather than a half-built
          // one.
          if (localName != null)
          {
            endTagItem= new ElementEndTagItem(prefix, localName);
          }
        }
      }
    }
    
    // create the list
    if (endTagItem != null)
    {
      _insightDataList = new ListDataItem[1];
      _insightDataList[0] = endTagItem;
    }
    else
    {
      _insightDataList = new ListDataItem[0];
    }
  }

  /*
   * Fills the matching data.
   */
  private void fillMatchingData(String userPrefix)
  {
    // get the model
    ListDataItemListModel ldiListModel = buildListModel();

    // get the matching data from the list model
    _matchingDataList = ldiListModel.getMatchingData(userPrefix);
  }

  /*
   * Fills the default.
   */
  private void fillDefault(String userPrefix)
  {
    // begin with no default
    _defaultData = null;
    
    // nothing to match against
    if (_insightDataList.length == 0)
    {
      return;
    }
    
    // look through the entire prefix to find a matching qname
    int listSize = _insightDataList.length;
    int prefixLength = userPrefix.length();
    String lowerCasePrefix = userPrefix.toLowerCase();
    // Tries the full prefix first and then ever shorter ones, so typing "foo:bx" can still default
    // to "foo:bar" once "foo:b" matches.
    for (int j = prefixLength; j > 0; j--)
    {
      // get a partial prefx based on the index
      String shortenedPrefix = userPrefix.substring(0, j);
    
      // look through the list for something matching
      Object lowerCaseMatch = null;
      for (int i = 0; i < listSize; i++)
      {
        BaseItem item = (BaseItem) _insightDataList[i];
        String itemName = item.getName();
        // A case-sensitive match returns at once and wins over any case-insensitive match found
        // earlier at the same length.
        if (itemName.startsWith(shortenedPrefix))
        {
          _defaultData = item;
          return;
        }
        else if (lowerCaseMatch == null)
        {
          // look for a case-insensitive match
          if (itemName.toLowerCase().startsWith(lowerCasePrefix))
          {
            lowerCaseMatch = item;
          }
        }
      }
      
      // if no case-sensitive match was found, use the first case-insensitive one
      if (lowerCaseMatch != null)
      {
        _defaultData = lowerCaseMatch;
        return;
      }
    }
  }

  /*
   * Initializes the fields.
   */
  private void initFields()
  {
    _defaultData = null;
  }

  // the model including the entire list
  private ListDataItemListModel _listModel;

  // the default object
  private Object _defaultData;

  // the insight needed to get the document and caret
  private XMLCompletionInsightProvider _insight;

  // the insight location
  private InsightLocation _insightLocation;

  // the full list of data
  private ListDataItem[] _insightDataList;

  // the current matching data list
  private Object[] _matchingDataList;

  // the undo descriptor key
  private static final String RESOURCE_KEY_UNDO_DESCRIPTOR = 
    "XMLEDITOR.INSIGHT.UNDO_ELEMENT_DESCRIPTOR";

  // the insight edit descriptor
  private static final EditDescriptor EDIT_DESCRIPTOR =
    new EditDescriptor(XMLLanguageModule.getXMLEditorResource(
                                   RESOURCE_KEY_UNDO_DESCRIPTOR));

  // an empty list
  private final static List EMPTY_LIST = new ArrayList();
}
