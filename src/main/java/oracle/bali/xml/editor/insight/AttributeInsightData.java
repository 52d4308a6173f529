package oracle.bali.xml.editor.insight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ListModel;
import javax.swing.text.BadLocationException;

import oracle.bali.xml.dom.buffer.parser.AttributeDeclarations;
import oracle.bali.xml.dom.buffer.parser.ElementDeclaration;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclaration;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclarations;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.bali.xml.editor.insight.data.AttributeItem;
import oracle.bali.xml.editor.insight.data.BaseItem;
import oracle.bali.xml.editor.insight.data.NamespaceItem;
import oracle.bali.xml.editor.insight.parser.InsightLocation;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.Type;
import oracle.bali.xml.grammar.Wildcard;
import oracle.bali.xml.grammar.util.TypeUtils;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditDescriptor;
import oracle.javatools.editor.insight.ListDataItem;
import oracle.javatools.editor.insight.ListDataItemListModel;

/**
 * Attribute data for the XML insight.
 *
 */
public class AttributeInsightData
  implements XMLInsightData {

  /**
   * Best match for the typed prefix, or null when the list is empty, the caret position does not
   * fit this mode, or no item matches even its first letter.
   */
  private Object _defaultData;

  private XMLCompletionInsightProvider _insight;
  /**
   * Built lazily on first use and then kept, so it wraps whichever _insightDataList array existed
   * at that moment.
   */
  private ListDataItemListModel _listModel;

  /** The location the attribute is in */
  private InsightLocation _insightLocation;

  /** list of ListDataItem objects (one for each possible matching data) */
  private ListDataItem[] _insightDataList;

  /** the current list of matching data */
  private Object[] _matchingDataList;

  /** We'll create two data models -- one for local names only 
      and one for QNames. */
  private boolean _localNameMode;

  /** should the prefix list be displayed */
  private boolean _showNamespacePrefixes;

  /** Description of the autocompleted text. */
  private static final String RESOURCE_KEY_UNDO_DESCRIPTOR = 
    "XMLEDITOR.INSIGHT.UNDO_ATTRIBUTE_DESCRIPTOR";
  /**
   * Shared by complete() and partialComplete(), so each remove-and-insert pair is grouped as one
   * undoable edit under this description.
   */
  private final static EditDescriptor EDIT_DESCRIPTOR =
    new EditDescriptor(
    XMLLanguageModule.getXMLEditorResource(RESOURCE_KEY_UNDO_DESCRIPTOR));
  
  private final static List EMPTY_LIST = new ArrayList();

  /**
   * Create a new data model for attribute insight.
   * <p>For the current relative position of the caret,
   * fill the list data that will be offered as completion.</p>
   * @param insight the XML insight
   * @param insightLocation the location the attribute is in
   * @param localNameMode true to create the matching insight data that can 
   *  display all of the available attribute local names.
   */ 
  public AttributeInsightData(XMLCompletionInsightProvider insight, 
    InsightLocation insightLocation, boolean localNameMode) {
    // Prefixes are shown by default; only the four-argument form can suppress them.
    this(insight, insightLocation, localNameMode, true);
  }
  
  /**
   * Create a new data model for attribute insight.
   * <p>For the current relative position of the caret,
   * fill the list data that will be offered as completion.</p>
   * @param insight the XML insight
   * @param insightLocation the location the attribute is in
   * @param localNameMode true to create the matching insight data that can 
   *  display all of the available attribute local names.
   * @param showNamespacePrefixes true to show the namespace prefixes
   */ 
  public AttributeInsightData(XMLCompletionInsightProvider insight,
    InsightLocation insightLocation, boolean localNameMode, boolean showNamespacePrefixes) {

    // Must run first, because the assignments below overwrite its values and fillDataList() and
    // updateData() read the final ones.
    initDefaults();
    _insight = insight;
    _insightLocation = insightLocation; 
    _localNameMode = localNameMode;
    _showNamespacePrefixes = showNamespacePrefixes;
    // The full candidate list is built once, from the caret position at construction time;
    // updateData() only narrows it.
    fillDataList();
    updateData();
  }

  /**
   * Get the list model for attribute insight.
   * <p>For the current relative position of the caret,
   * fill the list data that will be offered as completion.</p>
   */ 
  public ListModel getListModel() {
    // Returns the cached model, so the data it shows is the list that existed when the model was
    // first built.
    return buildListModel();
  }

  /**
   * Returns true if local name mode. Otherwise, we're in 
   * a mode where the user has to use the XML prefix or 'user:' prefix
   */ 
  public boolean inLocalNameMode() {
    return _localNameMode;
  }
  
  private ListDataItemListModel buildListModel() {
    if (_listModel == null) {
      _listModel = new ListDataItemListModel(_insightDataList);
    }
    
    return _listModel;
  }

  /**
   * Return all of the possible insight data.
   * Return value is an array of oracle.bali.xml.editor.insight.data objects
   */ 
  public Object[] getData() {
    return _insightDataList;
  }

  /**
   * Return all of the matching data. Return value is either null or an
   * array of element data objects (e.g. AttributeItem objects)
   * @return Object[]
   */
  public Object[] getMatchingData() {
    return _matchingDataList;
  }
  
  /**
   * Returns the number of matching data.
   */
  public int getMatchingDataCount() {
    Object[] matchingData = getMatchingData();
    // A null matching list, as left by clearData(), counts as zero matches.
    return (matchingData == null) ? 0 : matchingData.length;
  }
  
  /**
   * Gets the default match in the list of matching items
   * @return oracle.bali.xml.editor.insight.data.BaseItem
   */
  public Object getDefault() {
    return _defaultData;
  }

  /**
   * Apply selected item.
   */
  public boolean complete(Object selectedObject) {
    boolean retriggerInsight = true;      // retrigger insight after inserting the attribute name
    BaseItem selectedItem = (BaseItem)selectedObject;
    String selectedName = selectedItem.getName();
    boolean selectedNamespacePrefix = (selectedItem instanceof NamespaceItem);

    BasicEditorPane editorPane = _insight.getEditorPane();
    BasicDocument document = _insight.getDocument();
    ReadTextBuffer textBuffer = _insight.getTextBuffer();
    int caretOffset = _insight.getCaretPosition();
    
    editorPane.beginEdit(EDIT_DESCRIPTOR);
    int startOffset;
    // The token start is found by scanning back only to whitespace, so characters such as ':' or
    // '"' stay inside the token. For "a foo:ba|r=" with the caret at '|', the scan stops on the
    // space and startOffset lands on 'f'.
    for(startOffset = caretOffset - 1;
      startOffset >= 0 && 
        textBuffer.getChar(startOffset) != ' ' &&
        textBuffer.getChar(startOffset) != '\t' &&
        textBuffer.getChar(startOffset) != '\n';
      startOffset--);
    startOffset++;
    
    int endOffset;
    // If the token runs to the end of the buffer without a delimiter, this stays ' ', so the '="'
    // suffix is still appended.
    char endingChar = ' ';

    // The token end also stops at '=', '<', '>' and '/', so only the name is replaced. In the
    // example above endOffset stops on '=' and the token is "foo:bar".
    for(endOffset = startOffset;
      endOffset < textBuffer.getLength();
      endOffset++) {
      if (textBuffer.getChar(endOffset) == ' ' ||
          textBuffer.getChar(endOffset) == '\t' ||
          textBuffer.getChar(endOffset) == '\n' ||
          textBuffer.getChar(endOffset) == '=' ||
          textBuffer.getChar(endOffset) == '<' ||
          textBuffer.getChar(endOffset) == '>' ||
          textBuffer.getChar(endOffset) == '/') {
        endingChar = textBuffer.getChar(endOffset);
        break;
      }
    }
    
    String userPrefix = new String(textBuffer.getChars(startOffset, endOffset-startOffset));      

    // in localname mode, we exclude preceding stuff
    if (_localNameMode) {
      int colonIndex = userPrefix.indexOf(":");
      if (colonIndex != -1) {
        userPrefix = 
          userPrefix.substring(colonIndex+1);
        startOffset += (colonIndex+1);
      }
    }
      
    try {
      String insertString = selectedName;
      
      if (!selectedNamespacePrefix) {
        // attribute names get the '="' appended unless it is already there
        if (endingChar != '=') {
          insertString += "=\"";
        } else {
          // An existing '=' means a value already follows, so insight is not reopened for value
          // entry.
          retriggerInsight = false;
        }
      }
      
      // replace the old text
      document.remove(startOffset, endOffset-startOffset);
      document.insertString(startOffset,insertString,null);
    }
    catch(BadLocationException e) {
      System.err.println("Exception occurred in completion: "+e);
      e.printStackTrace();
    }
    finally {
      editorPane.endEdit();
    }
    
    return retriggerInsight;
  }

  /**
   * Partially apply the possible completions to the current position of the
   * caret; replacing the current prefix with the highest-level common prefix
   * among all possible completions.
   */ 
  public void partialComplete() {
    ReadTextBuffer textBuffer = _insight.getTextBuffer();
    int caretOffset = _insight.getCaretPosition();
    BasicEditorPane editorPane = _insight.getEditorPane();
    BasicDocument document = _insight.getDocument();
    
    // The read lock spans the scan and the edit, so offsets computed from textBuffer still hold
    // when the document is changed.
    document.readLock();
    try {
      int startOffset;
      for(startOffset = caretOffset - 1;
        startOffset >= 0 && 
          textBuffer.getChar(startOffset) != ' ' &&
          textBuffer.getChar(startOffset) != '\t' &&
          textBuffer.getChar(startOffset) != '\n';
        startOffset--);
      startOffset++;

      int endOffset;
      for(endOffset = startOffset;
        endOffset < textBuffer.getLength() && 
        textBuffer.getChar(endOffset) != ' ' &&
        textBuffer.getChar(endOffset) != '\t' &&
        textBuffer.getChar(endOffset) != '\n' &&
        textBuffer.getChar(endOffset) != '=' &&
        textBuffer.getChar(endOffset) != '<' &&
        textBuffer.getChar(endOffset) != '>' &&
        textBuffer.getChar(endOffset) != '/';
        endOffset++);

      String userPrefix = new String(textBuffer.getChars(startOffset, endOffset-startOffset));
      
      // in localname mode, we exclude preceding stuff
      if (_localNameMode) {
        int colonIndex = userPrefix.indexOf(":");
        if (colonIndex != -1) {
          userPrefix = 
            userPrefix.substring(colonIndex+1);
          startOffset += (colonIndex+1);
        }
      }
      
      // get all possible prefixes
      int listSize = (_insightDataList!=null)?_insightDataList.length:0;
      // These searches rely on _insightDataList being sorted (it comes from a TreeSet), so all
      // names starting with userPrefix sit in one contiguous run. startIndex equal to listSize
      // means no name matches.
      int startIndex = listSize;
      int endIndex = listSize;
      
      for(int i = 0;i < listSize;i++) {
        BaseItem item = (BaseItem)_insightDataList[i];
        String itemName = item.getName();
        if (itemName.startsWith(userPrefix)) {
          startIndex = i;
          break;
        }
      }
      
      for(int i = startIndex;i < listSize;i++) {
        BaseItem item = (BaseItem)_insightDataList[i];
        String itemName = item.getName();
        if (!itemName.startsWith(userPrefix)) {
          endIndex = i;
          break;
        }
      }
      
      if (startIndex == listSize) {
        // nothing to do...
        return;
      }

      BaseItem firstItem = (BaseItem)_insightDataList[startIndex];
      String commonPrefix = firstItem.getName();
      
      // The common prefix is folded across the run. For "id", "ignore" and "image" with prefix
      // "i", the result stays "i"; for "ignore" and "ignored" it becomes "ignore".
      if ( (endIndex - startIndex) > 1) {
        for(int i = (startIndex + 1);i < endIndex;i++) {
          BaseItem nextItem = (BaseItem)_insightDataList[i];
          commonPrefix = InsightUtils.getCommonPrefix(commonPrefix,nextItem.getName() );
        }
      }

      // the common prefix must extend what the user has typed
      if (!commonPrefix.startsWith(userPrefix)) {
        System.err.println("userPrefix: " + userPrefix);
        System.err.println("commonPrefix: " + commonPrefix);
        
        // Every name in the run starts with userPrefix, so a shorter common prefix would indicate
        // an inconsistent list; the edit is abandoned and the read lock is still released in the
        // finally block.
        throw new IllegalStateException("Common text/prefix error");
      }
      
      // replace the old text with the common prefix text
      editorPane.beginEdit(EDIT_DESCRIPTOR);
      try {
        // replace the old text
        document.remove(startOffset, endOffset-startOffset);
        document.insertString(startOffset,commonPrefix,null);
      }
      catch(BadLocationException e) {
        System.err.println("Exception occurred in partial completion: "+e);
        e.printStackTrace();
      }
      finally {
        editorPane.endEdit();
      }
    }
    finally {
      document.readUnlock();
    }
  }

  /**
   * Update the data based on the current relative position of the caret.
   * Fill the Collection of MATCHING  data that will be displayed to the user.
   */ 
  public void updateData() {
    // check if the user has specified a prefix
    ReadTextBuffer textBuffer = _insight.getTextBuffer();
    int caretOffset = _insight.getCaretPosition();
    
    int startOffset;
    for(startOffset = caretOffset - 1;
      startOffset >= 0 && 
        textBuffer.getChar(startOffset) != ' ' &&
        textBuffer.getChar(startOffset) != '\t' &&
        textBuffer.getChar(startOffset) != '\n';
      startOffset--);
    startOffset++;
    
    int endOffset;
    for(endOffset = startOffset;
      endOffset < textBuffer.getLength() && 
      textBuffer.getChar(endOffset) != ' ' &&
      textBuffer.getChar(endOffset) != '\t' &&
      textBuffer.getChar(endOffset) != '\n' &&
      textBuffer.getChar(endOffset) != '=' &&
      textBuffer.getChar(endOffset) != '<' &&
      textBuffer.getChar(endOffset) != '>' &&
      textBuffer.getChar(endOffset) != '/';
      endOffset++);
    String userPrefix = new String(textBuffer.getChars(startOffset, endOffset-startOffset));
    boolean caretAfterIndex = false;
    boolean modeChanged = false;
    
    // figure out where we are relative to the colon
    int colonIndex = userPrefix.indexOf((int)':');
    if ( (colonIndex != -1) &&
      (caretOffset > (startOffset + colonIndex)) ) {
      caretAfterIndex = true;
    }
    
    // A colon before the caret belongs to local-name mode and its absence to QName mode. A
    // mismatch sets modeChanged and this instance offers nothing, leaving the other mode's data
    // model to serve the position.
    if (caretAfterIndex) {
      if (_localNameMode) {
        // we need to reset to just the local part
        // otherwise getCommonPrefix() and partialComplete() will not work properly

        // clip everything before including the colon
        userPrefix = userPrefix.substring(colonIndex+1);
        startOffset += (colonIndex+1);
      }
      else {
        // need to change modes
        modeChanged = true;
      }
    } else {
      // no colon before the caret
      if (_localNameMode) {
        // need to change modes
        modeChanged = true;
      }
    }
      
    
    // The caret lying outside the token also empties the data, rather than matching against
    // unrelated text.
    if( modeChanged || (caretOffset < startOffset) || (caretOffset > endOffset) ) {
      // the data does not fit this position, so offer nothing
      clearData();
    }
    else {
      // Matching uses only the text between the token start and the caret. Characters after the
      // caret are ignored until the edit replaces them.
      char[] chars = textBuffer.getChars(startOffset, caretOffset - startOffset );
      userPrefix  = new String( chars );
      // set the default first
      fillDefault(userPrefix);
      // set the matching list
      fillMatchingData(userPrefix);
    }
  }

  /**
   * Clear all of the data including the insight list, the matching data
   * and the default value.
   */
  private void clearData() {
    // An array that is already empty is kept rather than replaced.
    if (_insightDataList == null || _insightDataList.length > 0)
      _insightDataList = new ListDataItem[0];

    _defaultData = null;
    _matchingDataList = null;
  }

  /**
   * Get all of the possible data available for this element at the specified
   * document offset. The data is set in _insightDataList.
   */
  private void fillDataList() {
    TreeSet listData = new TreeSet();

    // The last declaration is taken as the innermost open element, which owns the attribute being
    // typed. With no declarations the list stays empty.
    List declarations = _insightLocation.getElementDeclarations();
    // we want to make sure that we don't see any attributes in un-parsed
    // elements.
    if (declarations.size() > 0) {
      int caretPosition = _insight.getCaretPosition();
      int lastIndex = declarations.size() - 1;
      ElementDeclaration elementDecl = 
        (ElementDeclaration) declarations.get(lastIndex);
      NamespaceDeclarations namespaceDecls = 
        _insightLocation.getNamespaceDeclarations();

      // Find the element immediately containing the attribute.
      ElementDef parentElementDef = 
        InsightUtils.getElementDef(_insight.getGrammarProvider(), declarations, lastIndex);

      if (parentElementDef != null) {
        // Don't propose any attributes which are already present on the element.
        Set existingAttrs = InsightUtils.getExistingAttributes(elementDecl, caretPosition);
        
        if (! _localNameMode) {
          // we will be displaying the namespace prefixes
          
          // Add all prefixes that are visible in the context of the attribute.
          _addPrefixes(listData, namespaceDecls);
         
          // Add all attributes defined on the element's type and any wildcard-matching
          // global attributes.
          _addValidAttributes(listData, parentElementDef, existingAttrs, null);
        }
        else {
          // we are in local-name mode:
          // need to find the namespace prefix for the current attribute
          ResolvedName attrName = null;
          AttributeDeclarations attributes = elementDecl.getAttributeDeclarations();
       
          // Local-name mode needs the namespace of the attribute under the caret. If there is no
          // attribute there, or its namespace is null, no attributes are offered.
          int attrIndex = InsightUtils.getAttributeAtCaretPosition(attributes, caretPosition);
          if (attrIndex != -1)
            attrName = attributes.getResolvedName(attrIndex);
          
          if (attrName != null) {
            String namespace = attrName.getNamespace();
            if (namespace != null) {
              // Add all attributes defined on the element's type and any wildcard-matching
              // global attributes.
              _addValidAttributes(listData, parentElementDef, existingAttrs,
                namespace);
            }
          }
        }
      }
    }

    _insightDataList = new ListDataItem[listData.size()];
    listData.toArray(_insightDataList);
  }

  private void _addPrefixes(
    TreeSet listData, NamespaceDeclarations namespaceDecls) {
    // With prefixes turned off, QName mode offers only unqualified attributes, because a null
    // namespace is passed when adding them.
    if (_showNamespacePrefixes) {
      // Add all prefixes that are visible in the context of the attribute.
      Collection prefixDecls = namespaceDecls.getPrefixDeclarations();
      Iterator iter = prefixDecls.iterator();
      while (iter.hasNext()) {
        NamespaceDeclaration decl = (NamespaceDeclaration) iter.next();
        
        // do not show the JDeveloper ignored namespace
        if (!"http://xmlns.oracle.com/jdeveloper/xmlef/ignored".equals(decl.getNamespace())) {
          listData.add(new NamespaceItem(decl.getNamespace(), decl.getPrefix(),
            true));
        }
      }
    }
  }
  
  private void _addValidAttributes(TreeSet listData, 
    ElementDef parentElementDef, Set existingAttrs, String namespace) {
    if (parentElementDef != null) {
      // Add all attributes defined on the element's type and any wildcard-matching
      // global attributes.
      _addCollection(listData,
                     parentElementDef.getAttributeDefs(),
                     existingAttrs,
                     namespace);

      Type elementType = parentElementDef.getType();
      if (elementType instanceof ComplexType) {
        ComplexType complexType = (ComplexType) elementType;
        Wildcard attrWildcard = complexType.getAttributeWildcard();
        // Global attributes from another grammar are added only when the type's attribute wildcard
        // admits the namespace being completed.
        if (attrWildcard != null &&
          TypeUtils.wildcardAllowsNamespace(attrWildcard, namespace)) {
          GrammarProvider provider =
            _insight.getGrammarProvider(); 
          Grammar g = provider.getGrammarForNamespace(namespace);
          if (g != null) {
            _addCollection(listData, g.getAttributeDefs(), existingAttrs,
              namespace);
          }
        }
      }
    }
  }
  
  /**
   * listData is a TreeSet, so items are kept sorted and duplicates coming from the element's own
   * definitions and the wildcard grammar collapse into one entry.
   */
  private void _addCollection(TreeSet listData, Collection attributeDefs, Set existingAttrs, String namespace) {

    if (attributeDefs != null)
    {
      // The collection is copied before iterating, so the loop runs over a snapshot of the
      // definitions.
      ArrayList attArray = new ArrayList(attributeDefs);
        
      for (int i = 0; i < attArray.size(); i++)
      {
        AttributeDef anAttribute = (AttributeDef)attArray.get(i);          
        QualifiedName attrQName = anAttribute.getQualifiedName();
        if (!existingAttrs.contains(attrQName))
        {
          String attrNamespace = attrQName.getNamespace();      
          boolean addNow = false;
          // A non-null namespace admits only attributes in exactly that namespace; a null
          // namespace admits only unqualified attributes. For example, with namespace null, "id"
          // with no namespace is added but "xml:lang" is not.
          if (namespace != null)
          {
            if (namespace.equals(attrNamespace))
            {
              addNow = true;
            }
          }
          else
          {
            if (attrNamespace == null)
            {
              addNow = true;
            }
          }
          if (addNow)
            listData.add(new AttributeItem(anAttribute));          
        }
      }
    }
  }


  /**
   * Fills the list of matching data that will be displayed to the user.
   */
  private void fillMatchingData(String userPrefix) {
    // the list model is built lazily
    ListDataItemListModel ldiListModel = buildListModel();
    _matchingDataList = ldiListModel.getMatchingData(userPrefix);
  }

  /**
   * Change the default to the best match for this prefix
   */ 
  private void fillDefault(String userPrefix) {
    // get all of the possible prefixes
    _defaultData = null;
    
    // An empty list leaves the default null; this also covers the state after clearData().
    if (_insightDataList.length == 0) {
      return;
    }
    
    int listSize = _insightDataList.length;
    int prefixLength = userPrefix.length();
    String lowerCasePrefix = userPrefix.toLowerCase();

    // try successively shorter prefixes, dropping the last letter each time
    for(int j = prefixLength;j>0;j--) {
      String shortenedPrefix = userPrefix.substring(0,j);
      Object lowerCaseMatch = null;

      for(int i = 0;i < listSize;i++) {
        BaseItem item = (BaseItem)_insightDataList[i];
        String itemName = item.getName();
        // Case-sensitive matches are tried first, in list order, so the first sorted name with the
        // longest matching prefix wins.
        if(itemName.startsWith(shortenedPrefix)) {
          _defaultData = item;
          return;
        }

        // if it matches the case-insensitive set
        if(lowerCaseMatch == null && 
          itemName.toLowerCase().startsWith(lowerCasePrefix) ) {
          lowerCaseMatch = item;
        }
      }

      // we didn't find any matches for Case first,
      // so we will try and use case-insensitive options.
      if (lowerCaseMatch != null) {
        _defaultData = lowerCaseMatch;
        return;
      }
    }
  }

  /**
   * These values are then overwritten by the constructor arguments.
   */
  private void initDefaults() {
    _defaultData = null;
    _localNameMode = false;
    _showNamespacePrefixes = true;
  }
}
