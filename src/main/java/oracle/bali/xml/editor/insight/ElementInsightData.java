/*
 * Offers and applies completion choices for the element name typed after a '<' in an XML buffer.
 * The constructor builds a sorted item array from the grammar: the children the parent element
 * allows, or a grammar's top-level elements when the tag has no parent, plus namespace prefixes
 * when not in local-name mode. It then picks the default and matching items from the text between
 * the tag's '<' and the caret. updateData repeats only that second step against the same array.
 * complete and partialComplete rewrite the typed name in the document inside one undoable edit.
 * The constructor, updateData, complete and partialComplete all read the last element declaration
 * of the insight location, so that list must not be empty.
 */
package oracle.bali.xml.editor.insight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.ListModel;
import javax.swing.text.BadLocationException;

import oracle.bali.xml.dom.buffer.parser.ElementDeclaration;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclaration;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclarations;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.editor.XMLLanguageModule;
import oracle.bali.xml.editor.insight.data.BaseItem;
import oracle.bali.xml.editor.insight.data.ElementItem;
import oracle.bali.xml.editor.insight.data.NamespaceItem;
import oracle.bali.xml.editor.insight.parser.InsightLocation;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.Wildcard;
import oracle.bali.xml.grammar.util.TypeUtils;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditDescriptor;
import oracle.javatools.editor.EditorProperties;
import oracle.javatools.editor.insight.ListDataItem;
import oracle.javatools.editor.insight.ListDataItemListModel;

/**
 * Holds one completion session for one insight location; the item array is built once, and later
 * caret moves only change the default and matching items.
 */
public class ElementInsightData implements XMLInsightData
{

  /**
   * Create a newly allocated element insight data object.
   * @param insight The insight provider that creates this mode data.
   * @param insightLocation Insight data.
   * @param localNameMode If set to true, local-names will not be
   *        prepended by the namespace prefix.
   */
  public ElementInsightData(
    XMLCompletionInsightProvider insight
  , InsightLocation              insightLocation
  , boolean                      localNameMode
  )
  {
    initFields();
    this._insight = insight;
    this._insightLocation = insightLocation;
    this._localNameMode = localNameMode;
    // The full array must exist before _updateDataImpl runs, because _fillDefault reads its length
    // and _fillMatchingData builds the list model over it.
    this.fillDataList();
    this._updateDataImpl();
  }

  /**
   * Returns true in local-name mode.
   * @return true in local-name mode.
   */
  public final boolean inLocalNameMode()
  {
    return this._localNameMode;
  }
  
  public ListModel getListModel()
  {
    return this.buildListModel();
  }
  
  /**
   * Creates the list model on first use and returns the same instance on every later call.
   */
  private ListDataItemListModel buildListModel()
  {
    if (_listModel == null)
    {
      _listModel = new ListDataItemListModel(_insightDataList);
    }

    return _listModel;
  }
  
  public Object[] getData()
  {
    return _insightDataList;
  }

  public Object[] getMatchingData()
  {
    return _matchingDataList;
  }

  /**
   * Gives zero when no matching data has been computed, for example after _clearData has set it to
   * null.
   */
  public int getMatchingDataCount()
  {
    Object[] matchingData = this.getMatchingData();

    return matchingData == null ? 0 : matchingData.length;
  }

  public Object getDefault()
  {
    return _defaultData;
  }

  /**
   * Replaces the name typed after the tag's '<' with the selected item's name. When that is
   * enabled, it also adds empty values for required attributes not yet present before the caret.
   * It returns true only for a namespace item, since only part of the name is then filled in.
   */
  public boolean complete(
    Object selectedObject
  )
  {
    boolean retriggerInsight = false;

    BaseItem selectedItem = (BaseItem) selectedObject;
    String  selectedName = selectedItem.getName();

    if (selectedItem instanceof NamespaceItem)
    {
      retriggerInsight = true;
    }
    
    BasicEditorPane editorPane    = this._insight.getEditorPane();
    BasicDocument   document      = this._insight.getDocument();
    ReadTextBuffer  textBuffer    = this._insight.getTextBuffer();
    int             caretOffset   = this._insight.getCaretPosition();

    // Groups the removal and insertion into one undoable edit with the element undo description;
    // the finally block closes it even when the insertion fails.
    editorPane.beginEdit(EDIT_DESCRIPTOR);

    List declarations = _insightLocation.getElementDeclarations();

    // Obtain the current (incomplete) text.

    int lastDeclIndex = declarations.size() - 1;
    ElementDeclaration elementDecl = (ElementDeclaration) declarations.get(lastDeclIndex);
    // The +1 skips the '<' at the element's start offset; for '<ab:cd/>' starting at offset 10,
    // the name starts at 11.
    int startOffset = elementDecl.getElementLocator().getStartOffset() + 1;

    int endOffset = startOffset;

    // Scans forward to whitespace, '/', '<', '>' or the buffer end. For '<ab:cd/>' at offset 10,
    // endOffset stops at 16 on the '/', so the range 11 to 16 covers 'ab:cd' wherever the caret is
    // inside it.
    while (endOffset < textBuffer.getLength())
    {
      // Find end of previous incomplete text
      if (textBuffer.getChar(endOffset) != ' '  &&
          textBuffer.getChar(endOffset) != '\t' &&
          textBuffer.getChar(endOffset) != '\n' &&
          textBuffer.getChar(endOffset) != '/'  &&
          textBuffer.getChar(endOffset) != '<'  &&
          textBuffer.getChar(endOffset) != '>')
      {
        endOffset++;
      }
      else break;
    }
    
    // create a new string out of those chars to match
    String userPrefix = new String(textBuffer.getChars(startOffset, endOffset-startOffset));

    // remove prefix in local-name mode
    if (_localNameMode)
    {
      // In local-name mode only the text after the first colon is replaced, so the 'ab:' of
      // 'ab:cd' is kept and startOffset moves from 11 to 11+2+1=14.
      int colonIndex = userPrefix.indexOf(":");
      if (colonIndex != -1)
      {
        // compute new strings
        userPrefix = userPrefix.substring(colonIndex + 1);
        startOffset += colonIndex + 1;
      }
    }
    
    TreeSet requiredAttributes = null;
    
    if (selectedItem instanceof ElementItem)
    {
      try 
      {
        // Required attributes are gathered only when the editor's required-attribute insertion
        // property is on. Any exception from the property lookup or the attribute scan leaves the
        // set null, so the bare name is still inserted.
        if (EditorProperties.getProperties().getBooleanProperty("XMLLanguageModule.REQUIRED_ATTRIBUTE_INSERTION")) 
        {
          ElementItem elItem = (ElementItem)selectedItem;
          ElementDef anElementDef = elItem.getElementDef();
          requiredAttributes = this.getMissingRequiredAttributes(anElementDef, elementDecl, caretOffset);
        }
      }
      catch (Exception e)
      {
        requiredAttributes = null;//don't proceed if error
      }            
    }

    try
    {
      StringBuffer insertStringBuffer = new StringBuffer();
      insertStringBuffer.append(selectedName);

      if (requiredAttributes != null && requiredAttributes.size() > 0) 
      {
        // get namespace declarations
        NamespaceDeclarations namespaceDecls = _insightLocation.getNamespaceDeclarations();
        
        // Attributes are written in the TreeSet's sorted order of qualified names, each as a
        // space, an optional prefix, the name and an empty quoted value, for example ' id=""'.
        for (Iterator iter = requiredAttributes.iterator(); iter.hasNext();) 
        {
          QualifiedName missingAttrName = (QualifiedName)iter.next();
          
          // skip namespaces without a bound prefix
          String namespacePrefix = null;
          String namespace = missingAttrName.getNamespace();
          // An attribute in a namespace is written as prefix:name with the prefix bound in the
          // current namespace declarations. If no prefix is bound, the attribute is dropped rather
          // than written unqualified. A null or empty namespace gives a bare name.
          if (namespace != null && namespace.length() > 0)
          {
            namespacePrefix = InsightUtils.getPrefix(namespaceDecls, namespace);
            if (namespacePrefix == null)
            {
              continue;
            }
          }
          
          insertStringBuffer.append(" ");
          if (namespacePrefix != null)
          {
            insertStringBuffer.append(namespacePrefix).append(":");
          }
          insertStringBuffer.append(missingAttrName.getName()).append("=\"\"");
         }
      }
      // now do the replacement               
      document. remove(startOffset, endOffset-startOffset);
      // The new text goes in at the same offset the old range was taken from, so the whole typed
      // name is replaced, including any characters after the caret up to the delimiter.
      document.insertString(startOffset, insertStringBuffer.toString(), null);
      
    }
    catch (BadLocationException e)
    {
      // A bad offset is only reported on standard error; the method still returns the retrigger
      // flag normally.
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
   * Extends the typed name to the longest prefix that all items starting with it share. For
   * example, with items 'table', 'tablespace' and 'tbody' and typed 'ta', the matches are the
   * first two and 'table' replaces 'ta'. Unlike _updateDataImpl, it matches the whole name up to
   * the delimiter, not only the text before the caret, and the comparison is case-sensitive.
   */
  public void partialComplete()
  {
    String  userPrefix;
    int     listSize;
    int     commonIndex;
    int     endIndex;
    int     startOffset;

    ReadTextBuffer  textBuffer    = this._insight.getTextBuffer();
    BasicEditorPane editorPane    = this._insight.getEditorPane();
    BasicDocument   document      = this._insight.getDocument();

    // Lock the document, so we do not have some other thread grabbing it while performing the insert
    document.readLock();
    
    try
    {
      List declarations = _insightLocation.getElementDeclarations();

      // Obtain the current (incomplete) text.

      int lastDeclIndex = declarations.size() -1;
      ElementDeclaration elementDecl = (ElementDeclaration) declarations.get(lastDeclIndex);
      startOffset = elementDecl.getElementLocator().getStartOffset() + 1;
    
      int endOffset = startOffset;

      while (endOffset < textBuffer.getLength())
      {
        // Find end of previous incomplete text
        if (textBuffer.getChar(endOffset) != ' '  &&
            textBuffer.getChar(endOffset) != '\t' &&
            textBuffer.getChar(endOffset) != '\n' &&
            textBuffer.getChar(endOffset) != '/'  &&
            textBuffer.getChar(endOffset) != '<'  &&
            textBuffer.getChar(endOffset) != '>')
        {
          endOffset++;
        }
        else break;
      }
      
      // create a new string out of those chars to match
      userPrefix = new String(textBuffer.getChars(startOffset, endOffset-startOffset));

      // remove prefix in local-name mode
      if (_localNameMode)
      {
        int colonIndex = userPrefix.indexOf(":");
        if (colonIndex != -1)
        {
          // compute new strings
          userPrefix = userPrefix.substring(colonIndex + 1);
          startOffset += colonIndex + 1;
        }
      }
    
      // A null array gives a size of zero, so commonIndex stays equal to listSize and the method
      // returns without editing.
      listSize = _insightDataList != null ? _insightDataList.length : 0;
      BaseItem item;
      
      String itemName;
      commonIndex = endIndex = listSize;

      // Finds the first item whose name starts with the typed text; commonIndex stays at listSize
      // when no item does.
      for (int i = 0; i < listSize; i++)
      {
        item = (BaseItem) _insightDataList[i];
        itemName = item.getName();
      
        if (itemName.startsWith(userPrefix))
        {
          commonIndex = i;
          break;
        }
      }
      
      // items are sorted, so all matches follow each other
      for (int i = commonIndex; i < listSize; i++)
      {
        item = (BaseItem) _insightDataList[i];
        itemName = item.getName();
      
        // endIndex stays at listSize when the matching run reaches the end of the array.
        if ( ! itemName.startsWith(userPrefix))
        {
          endIndex = i;
          break;
        }
      }

      // This return sits inside the outer try, so the finally block still releases the document
      // read lock.
      if (commonIndex == listSize)
      {
        return;
      }
    
      item = (BaseItem) _insightDataList[commonIndex];
      String commonPrefix = item.getName();
    
      // With a single match the common prefix is that item's full name; with more, it is narrowed
      // one item at a time through InsightUtils.getCommonPrefix.
      if (endIndex - commonIndex > 1)
      {
        String  tmpName;
      
        for (int i = commonIndex + 1; i < endIndex; i++)
        {
          item = (BaseItem) _insightDataList[i];
          tmpName = item.getName();
          commonPrefix = InsightUtils.getCommonPrefix(commonPrefix, tmpName);
        }
      }
    
      // The insertion must still start with what the user typed; otherwise the two strings are
      // printed and an IllegalStateException leaves the document unchanged, with the read lock
      // released by the outer finally.
      if ( ! commonPrefix.startsWith(userPrefix))
      {
        System.err.println("userPrefix: " + userPrefix);
        System.err.println("commonPrefix: " + commonPrefix);
        
        throw new IllegalStateException("Common text/prefix error");
      }

    
      // Insert common text
    
      editorPane.beginEdit(EDIT_DESCRIPTOR);
    
      try
      {
        // Removes the full typed range, which in local-name mode starts after the colon, and
        // inserts the common prefix in its place.
        document.remove(startOffset, endOffset-startOffset);
        document.insertString(startOffset, commonPrefix, null);
      }
      catch (BadLocationException ex)
      {
          System.err.println("Exception occurred in partial completion: " + ex);
          ex.printStackTrace();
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
   * Recomputes only the default and matching items from the current caret and text; the item array
   * built in the constructor stays as it is unless _clearData empties it.
   */
  public void updateData()
  {
    this._updateDataImpl();
  }

  /**
   * Insight provider
   */
  protected final XMLCompletionInsightProvider getInsightProvider()
  {
    return this._insight;
  }

  /**
   * Computed insight location.
   */
  protected final InsightLocation getInsightLocation()
  {
    return this._insightLocation;
  }

  /**
   * Fills the data list with the appropriate element names.
   * @see #updateData()
   */
  protected void fillDataList()
  {
    // The TreeSet keeps items in their natural order and drops duplicates; partialComplete relies
    // on this, because its scan assumes that all items matching a prefix sit next to each other.
    TreeSet listData = new TreeSet();
    
    List declarations = _insightLocation.getElementDeclarations();

    // With no declarations the set stays empty, but postProcessDataList still runs and the array
    // is still created.
    if (declarations.size() > 0)
    {
      // The last declaration is the element being typed and the one before it, if there is one, is
      // its parent, whose grammar definition decides which children are offered.
      int lastIndex   = declarations.size() - 1;
      int parentIndex = declarations.size() - 2;

      NamespaceDeclarations namespaceDecls = _insightLocation.getNamespaceDeclarations();
      String defaultNamespace = namespaceDecls.getDefaultNamespace();
      
      if (declarations.size() > 1)
      {
        ElementDef parentElementDef = InsightUtils.getElementDef(this._insight.getGrammarProvider(), declarations, parentIndex);
        if (parentElementDef != null)
        {
          ElementDeclaration elementDecl = (ElementDeclaration) declarations.get(lastIndex);
          
          String lastNamespace = null;
          
          // In local-name mode, children are limited to the namespace that the typed element's
          // name resolves to, and no prefixes are listed. Otherwise, prefixes are listed and
          // children must belong to the default namespace.
          if (_localNameMode)
          {
            ResolvedName elementName = elementDecl.getResolvedName();
            lastNamespace = elementName.getNamespace();
          }
          else
          {
           this.addPrefixes(listData, namespaceDecls);
           lastNamespace = defaultNamespace;
          }
          
          this.addValidChildren(listData, parentElementDef, lastNamespace);
        }
      }

      // A single declaration means the typed element has no open parent, so the top-level elements
      // of that namespace's grammar are offered; when there is no grammar, only prefixes can
      // appear.
      if (declarations.size() == 1)
      {
        ElementDeclaration elementDecl = (ElementDeclaration) declarations.get(lastIndex);
        
        String namespace = null;

        if (_localNameMode)
        {
          ResolvedName onlyName = elementDecl.getResolvedName();    
          namespace = onlyName.getNamespace();
        }
        else
        {
          this.addPrefixes(listData, namespaceDecls);
          namespace = defaultNamespace;
        }
        
        // add the top-level elements of the grammar for the namespace
        GrammarProvider provider = this._insight.getGrammarProvider();
        this.addTopLevelElements(listData, provider.getGrammarForNamespace(namespace));
      }
    }
    
    // Lets subclasses add or remove items before the array is fixed; the set is still sorted when
    // they receive it.
    this.postProcessDataList(listData);

    // fill in after post-processing
    _insightDataList = new ListDataItem[listData.size()];
    listData.toArray(_insightDataList);
  }

  /**
   * Does nothing here; subclasses may override it to adjust the set.
   */
  protected void postProcessDataList(TreeSet listData)
  {
  }

  /**
   * Adds one namespace item for each prefix declaration in scope, skipping the namespaces held in
   * _NAMESPACE_DECL_FILTER.
   */
  protected void addPrefixes(TreeSet listData, NamespaceDeclarations namespaceDecls)
  {
    Collection prefixDecls = namespaceDecls.getPrefixDeclarations();
    
    for (Iterator iter = prefixDecls.iterator(); iter.hasNext();)
    {
      NamespaceDeclaration decl = (NamespaceDeclaration) iter.next();

      // filter out built-in and ignored namespaces
      if ( ! _NAMESPACE_DECL_FILTER.contains(decl.getNamespace()))
      {
        listData.add(new NamespaceItem(decl.getNamespace(), decl.getPrefix()));
      }
    }
  }

  /**
   * Adds the parent's declared children in the given namespace. When a parent wildcard accepts
   * that namespace, it also adds every element definition from that namespace's grammar, if one is
   * found.
   */
  protected void addValidChildren(TreeSet listData, ElementDef parentElementDef, String namespace)
  {
    if (parentElementDef != null)
    {
      this.addCollection(listData, parentElementDef.getElementDefs(), namespace);
      
      // add valid children from wildcards
      List wildcards = TypeUtils.getElementWildcards(parentElementDef);
      Wildcard wildcard = TypeUtils.getMatchingWildcard(wildcards, namespace);
      
      if (wildcard != null)
      {
        GrammarProvider provider = this._insight.getGrammarProvider();
        Grammar g = provider.getGrammarForNamespace(namespace);
        if (g != null)
        {
          this.addCollection(listData, g.getElementDefs(), namespace);
        }
      }
    }
  }

  /**
   * Adds an item for each definition whose target namespace equals the given one. A null namespace
   * matches only definitions that have no target namespace, so a null target never matches a
   * non-null namespace, not even an empty string.
   */
  protected void addCollection(TreeSet listData, Collection elements, String namespace)
  {
    if (elements != null)
    {
      ArrayList elemArray = new ArrayList(elements);
      
      ElementDef anEl;
      
      for (int i = 0; i < elemArray.size(); i++)
      {
        anEl = (ElementDef) elemArray.get(i);
        String elementNamespace = anEl.getTargetNamespace();  
        
        if (namespace == null)
        {
          if (elementNamespace == null)
          {
            listData.add(new ElementItem(anEl));
          }
        }
        else if (namespace.equals(elementNamespace))
        {
          listData.add(new ElementItem(anEl));
        }
      }
    }
  }

  /**
   * Filters the grammar's element definitions by the grammar's own target namespace; a null
   * grammar adds nothing.
   */
  protected void addTopLevelElements(TreeSet listData, Grammar aGrammar)
  {
    if (aGrammar != null)
    {
      addCollection(listData, aGrammar.getElementDefs(), aGrammar.getTargetNamespace());
    }
  }
  
  /**
   * Returns, in sorted order, the qualified names of required attribute definitions that
   * InsightUtils does not report as already written in the element before the caret. The set is
   * empty, never null, when the definition or its attribute list is null.
   */
  protected TreeSet getMissingRequiredAttributes(ElementDef elementDef, ElementDeclaration elementDecl, int caretPosition) 
  {
    TreeSet missingRequiredAttributes = new TreeSet();
    if (elementDef != null) 
    {
      Collection attributeDefs = elementDef.getAttributeDefs();
      if (attributeDefs != null) 
      {
        ArrayList requiredAttributeDefs = InsightUtils.getRequiredAttributeDefs(attributeDefs);
        
        // Collect all attributes in this element, which exist before the caret.
        Set existingAttrs = InsightUtils.getExistingAttributes(elementDecl, caretPosition);
        
        for (int i = 0; i < requiredAttributeDefs.size(); i++) 
        {
          AttributeDef anAttribute = (AttributeDef)requiredAttributeDefs.get(i);
          QualifiedName attrQName = anAttribute.getQualifiedName();
          // Presence is checked by QualifiedName equality against the set of attributes written
          // before the caret.
          if (!existingAttrs.contains(attrQName)) 
          {
            missingRequiredAttributes.add(attrQName);
          }
        }
        return missingRequiredAttributes;
      }
    }
    return missingRequiredAttributes;
  }
  
  /**
   * Finds the name range the same way complete does, then checks whether the mode fits: the caret
   * must be past a colon in local-name mode, and not past one otherwise. A mismatch, or a caret
   * outside the range, clears all data; otherwise only the text from startOffset to the caret is
   * matched. Example: '<ab:cd' at 10, caret at 15, local-name mode gives colonIndex 2; 15 > 13, so
   * startOffset becomes 14 and the prefix is 'c'.
   */
  private void _updateDataImpl()
  {
    ReadTextBuffer textBuffer = this._insight.getTextBuffer();
    int            caretOffset = this._insight.getCaretPosition();

    List declarations = this._insightLocation.getElementDeclarations();

    ElementDeclaration elementDecl = (ElementDeclaration) declarations.get(declarations.size() - 1);
    int startOffset = elementDecl.getElementLocator().getStartOffset() + 1;

    int endOffset = startOffset;
    
    while (endOffset < textBuffer.getLength())
    {
      // Find end of previous incomplete text
      if (textBuffer.getChar(endOffset) != ' '  &&
          textBuffer.getChar(endOffset) != '\t' &&
          textBuffer.getChar(endOffset) != '\n' &&
          textBuffer.getChar(endOffset) != '/'  &&
          textBuffer.getChar(endOffset) != '<'  &&
          textBuffer.getChar(endOffset) != '>')
      {
        endOffset++;
      }
      else break;
    }
    
    // create a new string out of those chars to match
    String userPrefix =
      new String( textBuffer.getChars(startOffset, endOffset-startOffset) );
    
    // compute cursor position relative to namespace prefix
    boolean caretAfterIndex = false;
    
    // check if there is a colon
    boolean modeChanged = false;
    
    int colonIndex = userPrefix.indexOf( (int) ':');
    // The caret counts as past the colon only when it is beyond the colon character itself; a
    // caret right before the colon, at startOffset + colonIndex, does not count.
    if (colonIndex != -1 && caretOffset > startOffset + colonIndex)
    {
      caretAfterIndex = true;
    }
    
    if (caretAfterIndex)
    {
      if (_localNameMode)
      {
        // local mode, cursor after the index, adjust userPrefix
        userPrefix = userPrefix.substring(colonIndex+1);
        startOffset += colonIndex + 1; 
      }
      else
      {
        // full namespace mode, since cursor after the index clear matches
        modeChanged = true;
      }
    }
    else
    {
      // cursor before the colon or no prefix, local mode no longer applies
      if (_localNameMode)
      {
        modeChanged = true;
      }
    }
    
    // A caret before startOffset or after endOffset lies outside the typed name, so no default or
    // matches are offered.
    if (modeChanged
        || caretOffset < startOffset
        || caretOffset > endOffset                 )
    {
      // mode no longer fits or cursor outside the name, clear matches
      this._clearData();
    }
    else
    {
      // match against the text before the cursor
      userPrefix =
        new String(textBuffer.getChars(startOffset, caretOffset-startOffset));
      this._fillDefault(userPrefix);
      this._fillMatchingData(userPrefix);
    }
  }

  /**
   * Clears the default and matching data.
   */
  private void _clearData()
  {
    // Replaces a null or non-empty array with an empty one; fillDataList runs only in the
    // constructor, so after a mode change this instance offers no items again.
    if (_insightDataList == null || _insightDataList.length > 0)
    {
      _insightDataList = new ListDataItem[0];
    }
    _defaultData = null;
    _matchingDataList = null;
  }

  /**
   * Fills the matching data based on the user prefix.
   * @param userPrefix The prefix used to check for matching names.
   * @see #updateData()
   */
  private void _fillMatchingData(String userPrefix)
  {
    // The matching rule itself belongs to the list model, which works over the full array.
    ListDataItemListModel ldiListModel = this.buildListModel();
    _matchingDataList = ldiListModel.getMatchingData(userPrefix);
  }

  /**
   * Fills the default name based on the user prefix.
   * @param userPrefix The prefix used to check for default.
   * @see #updateData()
   */
  private void _fillDefault(String userPrefix)
  {
    // reset default
    _defaultData = null;
    
    // An empty array leaves the default null.
    if (_insightDataList.length == 0)
    {
      return;
    }

    BaseItem item;
    String itemName;
    int listSize = _insightDataList.length;
    int prefixLength = userPrefix.length();

    String lowerCasePrefix = userPrefix.toLowerCase();
    Object lowerCaseMatch;

    // For each length from the full prefix down to one character, it takes the first item in
    // sorted order that starts with the shortened prefix. Failing that, it takes the first item
    // whose lowercased name starts with the whole lowercased prefix. Example: typed 'TA' with
    // 'table' gives no exact match, but 'ta' matches, so 'table' becomes the default. An empty
    // prefix skips the loop and leaves no default.
    for (int j = prefixLength; j > 0; j--)
    {
      String shortenedPrefix = userPrefix.substring(0, j);

      lowerCaseMatch = null; // default

      for (int i = 0; i < listSize; i++)
      {
        item = (BaseItem) _insightDataList[i];
        itemName = item.getName();

        if (itemName.startsWith(shortenedPrefix))
        {
          _defaultData = item;
          return;
        }
        else if (lowerCaseMatch == null &&
                 itemName.toLowerCase().startsWith(lowerCasePrefix))
        {
          lowerCaseMatch = item;
        }
      }

      if (lowerCaseMatch != null)
      {
        _defaultData = lowerCaseMatch;
        return;
      }
    }
  }

  ////
  //// Instance initialization
  ////

  /**
   * Initializes the instance.
   */
  private void initFields()
  {
    this._defaultData = null;
    this._localNameMode = false;
  }

  ////
  //// Instance fields
  ////

  private Object             _defaultData;
  /**
   * Decides whether a prefix before a colon is kept and skipped (true) or treated as part of the
   * name being completed.
   */
  private boolean            _localNameMode;
  private XMLCompletionInsightProvider _insight;
  /**
   * Built lazily by buildListModel over _insightDataList.
   */
  private ListDataItemListModel _listModel;
  private InsightLocation    _insightLocation;
  /**
   * The sorted full list from fillDataList; _clearData can replace it with an empty array.
   */
  private ListDataItem[]       _insightDataList;
  /**
   * The subset returned by the list model for the current prefix; null after _clearData.
   */
  private Object[]           _matchingDataList;

  ////
  //// Resource keys
  ////

  /**
   * Key for element insight undo description.
   */
  private static final String _RESOURCE_KEY_UNDO_DESCRIPTOR = 
        "XMLEDITOR.INSIGHT.UNDO_ELEMENT_DESCRIPTOR";

  ////
  //// Class fields (and initializer)
  ////

  /**
   * Auto-completion descriptor.
   */
  private static final EditDescriptor EDIT_DESCRIPTOR =
    new EditDescriptor(
        XMLLanguageModule.getXMLEditorResource(_RESOURCE_KEY_UNDO_DESCRIPTOR));
  
  // namespaces that are never offered as prefixes
  private static final HashSet _NAMESPACE_DECL_FILTER = new HashSet();
  /**
   * The XML namespace, the xmlns namespace, the XML Schema instance namespace and one further
   * ignored namespace are never offered as prefix items.
   */
  static
  {
    _NAMESPACE_DECL_FILTER.add("http://www.w3.org/XML/1998/namespace"); 
    _NAMESPACE_DECL_FILTER.add("http://www.w3.org/2000/xmlns/");     
    _NAMESPACE_DECL_FILTER.add("http://www.w3.org/2001/XMLSchema-instance");     
    _NAMESPACE_DECL_FILTER.add("http://xmlns.oracle.com/jdeveloper/xmlef/ignored");     
  }
}
