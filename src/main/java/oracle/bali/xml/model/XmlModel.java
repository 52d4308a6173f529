package oracle.bali.xml.model;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import oracle.bali.share.collection.OptimisticHashMap;
import oracle.bali.share.util.BooleanUtils;
import oracle.bali.share.util.IntegerUtils;
import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.DomModelEvent;
import oracle.bali.xml.dom.DomModelHolder;
import oracle.bali.xml.dom.DomModelListener;
import oracle.bali.xml.dom.DomMutationListener;
import oracle.bali.xml.dom.DomParseProblem;
import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NodeRefFactory;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.grammar.resolver.GrammarResolverEvent;
import oracle.bali.xml.grammar.resolver.GrammarResolverListener;
import oracle.bali.xml.gui.swing.util.InsertionMenuGenerator;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.DomNodeXmlKey;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.MetadataProvider;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.metadata.grammar.GrammarMetadataProvider;
import oracle.bali.xml.metadata.grammar.GrammarUtils;
import oracle.bali.xml.model.action.ActionManager;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.bali.xml.model.event.XmlContextLifecycleListener;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.bali.xml.model.grammar.InstanceGrammarListener;
import oracle.bali.xml.model.grammar.ProspectiveValidator;
import oracle.bali.xml.model.message.DomParseProblemMessage;
import oracle.bali.xml.model.message.MessageCategory;
import oracle.bali.xml.model.message.ValidationHandler;
import oracle.bali.xml.model.message.XmlModelMessageLog;
import oracle.bali.xml.model.misc.GrammarBasedWhitespaceHandler;
import oracle.bali.xml.model.resource.PaternalResourceBundle;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.model.task.NonDomMutationTransactionTask;
import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.share.SafeListenerManager;
import oracle.bali.xml.util.CollectionUtils;
import oracle.bali.xml.util.DefaultNamespaceLookup;
import oracle.bali.xml.util.DefaultPrefixLookup;
import oracle.bali.xml.util.DomPositionMapper;
import oracle.bali.xml.util.DomPositionRef;
import oracle.bali.xml.util.DomPositionRefFactory;
import oracle.bali.xml.util.NamespaceUtils;
import oracle.bali.xml.util.XmlModelUtils;
import oracle.bali.xml.validator.ValidationContext;
import oracle.bali.xml.validator.Validator;
import oracle.javatools.logging.LogUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlModel extends AbstractModel
{
  public XmlModel()
  {
    this(null);
  }
  
  public XmlModel(MetadataProvider provider)
  {
    _isValidStatusCurrent = false;
    _currCommitException = new XmlNoDocumentOnCommitException(this);
    _timestamp = System.currentTimeMillis();
    _namespacesInDoc = Collections.EMPTY_SET;
    _validationHandler = new ValidationHandler(this, MessageCategory.GRAMMAR_VALIDITY);
    _references = Collections.EMPTY_LIST;
    _changeSupport = new ArrayList(10);
    _pendingAddListeners    = new HashSet(5);
    _pendingRemoveListeners = new HashSet(5);
    _undoListeners = new SafeListenerManager();
    _namespaceChangeListeners = new SafeListenerManager();
    _grammarComponents = new OptimisticHashMap();
    _nodeKeys          = new OptimisticHashMap();
    _grammarListener = new GrammarListener();
    _nestedEvents = new LinkedList();
    _preTransactionSelectionState = new SelectionStateRef();
    _nestedListenerIndex = -1;
    _transactionDepth = 0;
    _lastDomChangeCount = 0;
    _messageLog = new XmlModelMessageLog();
    _domModel = null;
    _inUndoOrRedo = false;

    _metadataProvider = provider;

    _selection = new ModelSelection(this);
  }

  /** {@inheritDoc} */
  @Override
  public final XmlModel getBaseModel()
  {
    return this;
  }
  
  /**
   * Gets the context that owns this XML Model.
   * @return the context
   */
  public final XmlContext getContext()
  {
    return _context;
  }

  /**
   * Gets the timestamp of the last change to this model, as the value of
   * System.currentTimeMillis() when the change was seen.
   * 
   * @return the timestamp, with 1 millisecond resolution.
   */
  public final long getTimestamp()
  {
    return _timestamp;
  }

  /**
   * Add a change listener to this model.  The listener must
   * not be <code>null</code> and must not already be added.
   * The listener is notified of all change events to this model
   * as long as it remains added.   
   * 
   * Listeners can be added at any time, including while
   * an XmlModel event is being delivered. In that case the add operation
   * is deferred until the delivery has finished.
   * 
   * Listeners receive a "hello" callback to listenerAttached() when they
   * are actually added to a fully instantiated model (not pending adds). 
   * 
   * @param changeListener the model change listener to notify;
   *    must not be null
   *
   * @see #removeModelListener
   */
  public void addModelListener(XmlModelListener changeListener)
  {
    if (changeListener == null)
      throw new IllegalArgumentException("No adding null change listeners");

    // A listener that is already waiting to be added, or is registered and not waiting for
    // removal, counts as a duplicate and is rejected.
    boolean throwDuplicateAdd = _pendingAddListeners.contains(changeListener);
    if (!throwDuplicateAdd && _changeSupport.contains(changeListener))
    {
      // A registered listener with a pending removal may be re-added;
      // this just cancels the pending removal.
      boolean contained = _pendingRemoveListeners.remove(changeListener);
      // Re-adding a listener whose removal was deferred only cancels that removal. It gets no new
      // hello event, because it was never detached.
      if (contained)
        return;
      else
        throwDuplicateAdd = true;
    }

    if (throwDuplicateAdd)
      throw new IllegalStateException("No adding the same listener twice");

    if (isDeliveringEvents())
    {
      // listener got re-added after removed during delivery?
      boolean inRemoveListeners = _pendingRemoveListeners.remove(changeListener);
      if (!inRemoveListeners)
        _pendingAddListeners.add(changeListener);
    }
    else
    {     
      _changeSupport.add(changeListener);

      // Listeners added before initialization completes get their hello events all at once from
      // deliverInitialEvents().
      if (isFullyInstantiated())
      {
        List addedListener = Collections.singletonList(changeListener);
        _deliverHelloGoodbyeEvents(true, addedListener);
      }
    }
  }
  
  /**
   * Removes the change listener from this model.  Throws an
   * IllegalStateException if the listener was never registered.
   * 
   * @param changeListener the listener to remove
   * 
   * @see #addModelListener
   */
  public void removeModelListener(XmlModelListener changeListener)
  {
    // A listener that is still only waiting to be added is dropped without a goodbye event,
    // because it never got a hello event.
    boolean removed = _pendingAddListeners.remove(changeListener);
    if (!removed)
    {
      if (isDeliveringEvents())
      {
        // During delivery the listener stays in _changeSupport until delivery ends. Until then it
        // is skipped by _deliverModelChangeEvents.
        removed = _changeSupport.contains(changeListener);
        if (removed)
        	_pendingRemoveListeners.add(changeListener);
      }
      else
      {
        removed = _changeSupport.remove(changeListener);
        if (removed && isFullyInstantiated())
        {
          List removedListener = Collections.singletonList(changeListener);
          _deliverHelloGoodbyeEvents(false, removedListener);
        }
      }
      if (!removed)
        throw new IllegalStateException("Listener " + changeListener + 
                                        " was never registered on " + this);
    }
  }
  
  /**
   * Gets whether model initialization has completed.
   * @return true if model is fully instantiated; false otherwise
   */
  public final boolean isFullyInstantiated()
  {
    return _instantiated;
  }

  /**
   * Gets the DomModel that this model is installed on top of.
   * The DomModel is created on demand if necessary.
   * @return the DomModel
   */
  public final DomModel getDomModel()
  {
    if (_domModel == null)
    {
      _whitespaceHandler = createWhitespaceHandler();
      
      if (_whitespaceHandler == null)
        _whitespaceHandler = new GrammarBasedWhitespaceHandler(this);

      _domModel = _context.createDomModel(this);
    }
    
    return _domModel;
  }

  /**
   * Gets the DOM document that backs this XML document.
   * 
   * @return the document; may be null!
   */
  public final Document getDocument()
  {
    return getDomModel().getDocument();
  }
  
  /**
   * Destroy the document that is associated with this model.
   */
  public final void destroyDocument()
  {
    getDomModel().destroyDocument();
  }
  
  /**
   * Returns whether the XML in this document is valid against its grammar.
   * 
   * @return <code>true</code> if the document is valid.
   * @see #getDocument
   */
  public final boolean isDocumentValid()
  {
    _validateDocument(true);
    
    return _currCommitException == null;
  }

  /**
   * Gets the document change count of the underlying DomModel.
   * 
   * @return the change count
   */
  public final int getDocChangeCount()
  {
    return getDomModel().getDocChangeCount();
  }


  /**
   * Gets whether a modification transaction is currently open on this model.
   * @return true if a modification transaction is already in progress
   *
   * @see #startTransaction
   * @see #commitTransaction
   * @see #rollbackTransaction
   */
  public final boolean isInTransaction()
  {
    return _transactionDepth != 0;
  }
  
  /**
   * Begins a tentative modification of this model.
   * 
   * After the changes have been made to the model, the 
   * {@link #commitTransaction()} method should be called
   * to finalize the changes.
   * If it is discovered that the changes must not happen,
   * then the transaction can be cancelled instead 
   * via {@link #rollbackTransaction()}.
   * 
   * @param description the name of the transaction, will be used
   *   in generating undo or redo descriptions
   * @see #commitTransaction
   * @see #rollbackTransaction
   */
  public final void startTransaction(String description)
  {
    // Revalidation happens only when this is the outermost lock holder. It runs before the
    // transaction starts, so pending validity events are delivered and do not merge into this
    // transaction's event.
    boolean didntHaveLockBefore = getDomModel().getLockStatus() == 0; 
      
    if (didntHaveLockBefore)
    { 
      // Bring the validation status up to date before the transaction starts
      __acquireWriteLock();
      try
      {
        _revalidateRightNowIfNeeded();
        __requestStartTransaction(this, description);
      }
      finally
      {
        __releaseWriteLock();
      }
    }
    else __requestStartTransaction(this, description);
  }

  /**
   * Concludes a successful modification of this model.
   * <p> This is the same as commitTransaction(true).
   * @return the result of the commit
   * @throws XmlCommitException if the commit failed
   * @see #commitTransaction(boolean)
   */
  public final boolean commitTransaction()
    throws XmlCommitException
  {
    return commitTransaction(true);
  }
  
  /**
   Concludes a successful modification of this model,
   specifying how to handle an invalid document.
   @param exceptionIfInvalid whether an exception should be thrown
     if the document is invalid
   @return the result of the commit
   @see #startTransaction
   @see #rollbackTransaction
   @see #commitTransaction()
   @throws XmlCommitException if the commit failed
   */
  public final boolean commitTransaction(boolean exceptionIfInvalid)
    throws XmlCommitException
  {
    return __requestCommitTransaction(this, exceptionIfInvalid);
  }
  
  /**
   Rolls back a modification transaction of this model.
   @see #commitTransaction()
   */
  public final void rollbackTransaction()
  {
    __requestRollbackTransaction(this);
  }

  /**
   * Gets the metadata resolver used by this model.
   *
   * @return the metadata resolver
   */
  public final XmlMetadataResolver getXmlMetadataResolver()
  {
    return _metadataResolver;
  }

  /**
   * Fills the given node with initial values.
   * For element nodes,
   * this inserts attribute values and text-like child elements
   * for which initial, fixed or default values are known.
   * @param node the node to add content to
   * @param xmlKey the key of the node
   * @return true if all required nodes and attribute values were given
   *   non-null values, false if one or more required nodes or attributes
   *   could not be given a value
   */
  public final boolean initializeNewNode(Node node, XmlKey xmlKey)
  {
    boolean allRequiredAttributeHaveValue = true;
    int nodeType = node.getNodeType();
    if (nodeType != Node.ELEMENT_NODE)
      return initializeNewNodeHook(node, xmlKey, allRequiredAttributeHaveValue);
    
    // Otherwise, check on requirements and default values
    XmlMetadataResolver resolver = getXmlMetadataResolver();
    
    GrammarComponent gc = resolver.getGrammarComponent(xmlKey);
    
    // Only element definitions get initial attributes and children. Other grammar components only
    // go through the hook.
    if (gc != null && gc instanceof ElementDef)
    {
      XmlContext context = getContext();
      ElementDef grammarElement = (ElementDef) gc;
      Element domElement        = (Element) node;
      
      // Handle attributes; required attributes without an initial value
      // fall back to the fixed or default value of the grammar.
      Collection grammarAttributes = grammarElement.getAttributeDefs();
      for (Iterator iter = grammarAttributes.iterator(); iter.hasNext();)
      {
        AttributeDef attribute = (AttributeDef) iter.next();
        String attrNamespace = attribute.getTargetNamespace();
        String attrLocalName = attribute.getName();
        
        XmlKey attrKey = DerivedXmlKey.createAttributeKey(context.getGrammarResolver(), 
                                                        xmlKey, 
                                                        attribute.getQualifiedName()).intern();
                                                               
        boolean required    = getXmlMetadataResolver().isRequired(attrKey, xmlKey);
        
        // An empty target namespace is passed to DOM as null, meaning no namespace.
        if ("".equals(attrNamespace))
          attrNamespace = null;

        if (shouldInsertInitialValue(node, attrKey))
        {
          String value = createAttributeValue(attrKey);
          // The grammar's fixed value, or else its default value, is used only for required
          // attributes. Optional ones get a value only from the metadata.
          if (value == null && required)
          {   
            if (attribute.getFixedValue() != null)
              value = attribute.getFixedValue();
            else if (attribute.getDefaultValue() != null)             
              value = attribute.getDefaultValue();
          }   
          if (value != null)
          {
            DomUtils.setAttribute(domElement, attrNamespace, attrLocalName, value);
          }
          else if (required)
          {
            allRequiredAttributeHaveValue = false;
          }
        }
      }

        
      // Handle elements
      Collection grammarElements = grammarElement.getElementDefs();
      for (Iterator iter = grammarElements.iterator(); iter.hasNext();)
      {
        ElementDef child = (ElementDef) iter.next();
        XmlKey childKey = DerivedXmlKey.createElementKey(context.getGrammarResolver(),
                                                      xmlKey, 
                                                      child.getQualifiedName()).intern();

        // Only elements that are shown like attributes get initial values
        if (getXmlMetadataResolver().isTextDisplayedAsAttribute(childKey) ||
            getXmlMetadataResolver().getVirtualAttributeKeys(xmlKey).contains(childKey))
        {
          boolean required = getXmlMetadataResolver().isRequired(childKey, xmlKey);
          if (shouldInsertInitialValue(node, childKey))
          {
            String value = createValue(childKey);
            // If no initial value is known, use the grammar's fixed value
            if (value == null && required && child.getFixedValue() != null)
              value = child.getFixedValue();
            if (value != null)
            {
                Node childNode = DomUtils.createElementNode(node.getOwnerDocument(),
                                                            child.getQualifiedName());
                DomUtils.setTextNodeValue(childNode, value);
                DomPosition position = findValidInsertionPosition(childKey, 
                                                                  childNode,
                                                                  DomPositionFactory.inside(node),
                                                                  xmlKey);
                DomUtils.insertNodeAtPosition(position, childNode);
            }
            else if (required)
            {
              allRequiredAttributeHaveValue = false;
            }
          }
        }
      }

      boolean ok;
      // The subclass check runs only when every required value was found. Otherwise the result is
      // false without asking it.
      if (!allRequiredAttributeHaveValue)
        ok = false;
      else
        ok = allRequiredAttributesHaveValueHook(node, xmlKey);
      return initializeNewNodeHook(node, xmlKey, ok);
    }
    
    return initializeNewNodeHook(node, xmlKey, allRequiredAttributeHaveValue);
  }
  
  /**
   * Gets the list of references found by the last validation
   * of the current document.
   * 
   * @return the list of references
   */
  public final List getReferences()
  {
    return _references;
  }
  
  /**
    Marks the validation status of the model as out of date.
    Revalidation happens immediately if no transaction is open and
    something is showing; otherwise it is deferred.
   */
  public final void forceRevalidate()
  {
    __acquireWriteLock();
    try
    {
      _resetValidationStatus();
      
      if (isInTransaction() || !getContext().isSomethingShowing())
      {
        getLogger().fine("Revalidate: deferred because not showing");
      }
      else
      {
        getLogger().fine("Revalidate: About to revalidate immediately since showing");

        _revalidateRightNowIfNeeded();
      }
    }
    finally
    {
      __releaseWriteLock();
    }
  }
  
  /**
   * Subclasses which want to fill node content in a special
   * way should override this method to do so.  If not overriding,
   * this method passes the given <code>wasOk</code> result through
   * to the caller.
   * @param node the node to decorate
   * @param key the key representing the node
   * @param wasOk the current state of whether the node could be given
   *   a non-null value
   * @return the result of this filtering hook.  Default semantics pass <code>wasOk</code>
   *   through unchanged.
   */
  protected boolean initializeNewNodeHook(Node node, XmlKey key, boolean wasOk)
  {
    return wasOk;
  }

  /**
   * Gets the text offset of the given position, as computed by the DomModel.
   * 
   * @param pos location of a position in the document
   * @return the text offset
   */
  public final int getTextOffset(DomPosition pos)
  {
    return getDomModel().getTextOffset(pos);
  }
  
  /**
    Surrounds the current selection with an element for the given key.
    This returns the node that was created with this call, or null
    if the selection is empty.
  */
  public Node surroundSelection(XmlKey surroundingKey)
  	throws XmlCommitException
  {
    __verifyWriteLock();
    // Only element keys can surround a selection.
    if (surroundingKey == null || surroundingKey.getNodeType() != Node.ELEMENT_NODE)
    {
      throw new IllegalArgumentException("Invalid key passed to surround");
    }

    if (getSelection().isEmpty())
      return null;
    else
      return surroundSelectionImpl(surroundingKey);
  }

  /**
    Maps a path of nodes (root first) to the closest matching node
    in the current document.
  */
  public Node remapNode(List oldNodePath)
  {
    Document currDocument = getDocument();
    if (currDocument == null)
      return null;
    
    int sz = oldNodePath.size();
    if (sz == 0)
      return null;
    
    int lastNodeIndex = sz - 1;
    Node lastNode = (Node) oldNodePath.get(lastNodeIndex);
    
    Document nodeDocument = lastNode.getOwnerDocument();
    // In the same document the node, or its deepest ancestor still attached, is returned. Another
    // document is walked by child index from the root.
    if (nodeDocument == currDocument)
    {
      // If the node we received is still attached, just return that one.
      if (DomUtils.isInDocumentHierarchy(lastNode))
        return lastNode;
      
      // If the last node isn't in the document anymore, remap to the leaf-most
      // element in the node path still in the document.
      ListIterator backwardsIterator = oldNodePath.listIterator(lastNodeIndex);
      Node currNode;
      do
      {
        if (!backwardsIterator.hasPrevious())
          return null;

        currNode = (Node) backwardsIterator.previous();
      } while (!DomUtils.isInDocumentHierarchy(currNode));

      return currNode;
    }

    // The node belongs to another document; walk down by child indexes.
    Node lastEqualNewNode = currDocument;
    Node currNewNode = lastEqualNewNode;
    
    Node currOldNode;
    Iterator oldNodes = oldNodePath.iterator();
    while (oldNodes.hasNext())
    {
      currOldNode = (Node) oldNodes.next();
      
      int oldIndex = DomUtils.getChildIndex(currOldNode);
      currNewNode = currNewNode.getChildNodes().item(oldIndex);
      if (currNewNode == null)
        break;
      
      int newNodeType = currNewNode.getNodeType();
      if (currOldNode.getNodeType() != newNodeType)
        break;
      if (newNodeType == Node.ELEMENT_NODE)
      {
        String newLocalName = DomUtils.getLocalName(currNewNode);
        String oldLocalName = DomUtils.getLocalName(currOldNode);
        // A differing local name stops the walk at the parent. A missing child or a different node
        // type also stops it there.
        if (!newLocalName.equals(oldLocalName))
          return lastEqualNewNode;
      }
      lastEqualNewNode = currNewNode;
    }
    
    return lastEqualNewNode;
  }

	/**
	* Gets a service object from the context of this model.
  *
  * @param selector a service identifier
  * @return the object providing the given service, or null
  *   if no such object is available.
	*/
	public Object getService(Object selector)
	{
	  return getContext().getService(selector);
  }

  /**
   * Gets the WhitespaceHandler in effect for this XmlModel.
   * 
   * @return the whitespace handler
   */
  public WhitespaceHandler getWhitespaceHandler()
  {
    assert(_whitespaceHandler != null);
    return _whitespaceHandler;
  }
  
  /**
   * Gets the selection object for this model.
   */ 
  public Selection getSelection()
  {
    return _selection;
  }

  /**
   * Gets the translatable string for the given key.
   * This implementation uses the bundle given from
   * {@link #getBundle()}.  If the bundle was null
   * or the key wasn't found, we return the key in
   * double question marks.
   *
   * @param key the lookup string.  Must be non-null.
   * @return the translated version of the string.  Never null.
   * @see #createBundle(String)
   */
  public String getTranslatedString(String key)
  {
    ResourceBundle bundle = getBundle();
    if (bundle != null)
    {
      try
      {
        String translatedString = bundle.getString(key);
        return translatedString;
      }
      catch (MissingResourceException e)
      {
        getLogger().log(Level.SEVERE, "Could not find resource key:" + key + " in bundle:" + bundle);
      }
    }
    return "??" + key + "??";
  }

  /**
   * Gets the action by the given name if one is managed by
   * this model, otherwise returns the
   * action from getContext().getAction().
   * @param commandString the command of the action
   * @return the action, or <code>null</code> if no such action is available
   * @see #addAction
   */
  public Action getAction(String commandString)
  {
    Action modelAction = _actionManager.getAction(commandString);
    if (modelAction != null)
      return modelAction;
    else
      return getContext().getAction(commandString);
  }
  
  /**
    Creates a tree walker over the document element of this model.
   */
  public TreeWalker createTreeWalker()
  {
    Document modelDocument = getDocument();
    
    return DomUtils.createTreeWalker(modelDocument.getDocumentElement(), 
                                     NodeFilter.SHOW_ALL, null, null);
  }

  /**
    Gets the traversal object used for nodes belonging to this model.
   */
  public TreeTraversal getTreeTraversal()
  {
      return DocumentTreeTraversal.INSTANCE;
  }

  /**
    Gets the XmlKey for the given node.  Keys of nodes in the model
    document are cached until the structure changes.
   */
  public XmlKey getNodeXmlKey(Node node)
  {
    // The key lookup runs under the read lock so validation is brought up to date first. Keys are
    // cached only for nodes in the model document, and the cache is cleared by structure-changing
    // events.
    XmlKey key = (XmlKey) _nodeKeys.get(node);
    if (key == null)
    {
      acquireReadLock();
      try
      {
        key = DomNodeXmlKey.createImmutableXmlKey(getContext().getGrammarResolver(),
                                                  node);
        
        // Only cache keys of nodes in the model document
        if (isInModelDocumentHierarchy(node))
          _nodeKeys.put(node, key);
      }
      finally
      {
        releaseReadLock();
      }
    }
    return key;
  }

  /**
   * Gets the grammar component given the key.
   * Results for immutable keys, including the absence of a component,
   * are cached until the grammar resolver changes.
   *
   * @param key the key to look for, which may be null
   * @return the grammar component representing the lookup, or null if it
   *   is not found.
   */
  public GrammarComponent getGrammarComponent(XmlKey key)
  {
    // Immutable keys cache their result, including a miss. The sentinel marks the miss, because
    // get() returning null cannot tell a cached miss from no entry.
    if (key == null)
      return null;
    
    Object cachedValue = _grammarComponents.get(key);
    if (_NO_GRAMMAR_FOR_KEY == cachedValue)
      return null;

    GrammarComponent grammarComp = (GrammarComponent) cachedValue;
    if (grammarComp == null)
    {
      if (grammarComp == null)
      {
        GrammarResolver resolver = getContext().getGrammarResolver();
        grammarComp = GrammarUtils.getGrammarComponent(resolver, key);
      }
      
      // Mutable keys are never cached because their lookup may change. The cache is cleared when
      // the grammar resolver changes.
      if (key.isImmutable())
      {
        Object cacheValue = grammarComp != null ? grammarComp : _NO_GRAMMAR_FOR_KEY;  
        _grammarComponents.put(key, cacheValue);
      }
    }
    return grammarComp;
  }

  /**
   * Deletes the given nodes in a transaction.
   *
   * @param transactionName the name of the transaction; used
   *   for generating undo/redo descriptions.
   * @param nodes the nodes to delete.  Must not be null. May be empty.
   * @param updateSelection whether the selection should be moved next to
   *   the deleted nodes
   * @return the collection of Nodes that were actually removed from the document.
   * @throws XmlCommitException if the transaction failed
   */
  public final Collection deleteNodes(String transactionName, 
                                      final Collection nodes,
                                     final boolean  updateSelection)
    throws XmlCommitException
  {
    if (nodes == null)
      throw new IllegalArgumentException("null nodes");
    
    if (nodes.isEmpty())
      return Collections.EMPTY_LIST;
    
    final Collection[] ret = new Collection[1];
    new FixedNameTransactionTask(transactionName)
    {
      protected void performTask(AbstractModel model)
        throws XmlCommitException
      {
        // Positions next to each deleted node are collected before deletion, so the selection can
        // move to one that still exists afterwards.
        TreeTraversal traversal = getTreeTraversal();

        // Remember the positions next to the deleted nodes as candidates
        // for the later selection
        LinkedHashSet laterSelectionCandidates = null;
        if (updateSelection)
        {
          laterSelectionCandidates = new LinkedHashSet();
          Iterator itor = nodes.iterator();
          while (itor.hasNext())
          {
            Node node = (Node) itor.next();
            Node prev = traversal.getPreviousSibling(node);
            Node next = traversal.getNextSibling(node);
            if (prev != null)
              laterSelectionCandidates.add(DomPositionFactory.after(prev));
            if (next != null)
              laterSelectionCandidates.add(DomPositionFactory.before(next));
          }
        }
        
        Collection nodesToDelete = nodes;
        // Deepest nodes are deleted first. A descendant is removed before its ancestor, and an
        // already detached node fails the hierarchy check in deleteNodesImpl.
        if (nodes.size() > 1)
        {
          // sort collection by depth, deepest first
          List nodesSorted = new ArrayList(nodesToDelete);
          DomUtils.sortByDepth(getTreeTraversal(), nodesSorted, true);
          nodesToDelete = nodesSorted;
        }

        ret[0] = deleteNodesImpl(nodesToDelete);
        
        if (laterSelectionCandidates != null)
        {
          Iterator itor = laterSelectionCandidates.iterator();
          while (itor.hasNext())
          {
            DomPosition candidatePos = (DomPosition) itor.next();
            // Each candidate still in the document overwrites the selection, so the last surviving
            // candidate in insertion order wins.
            if (isInModelDocumentHierarchy(candidatePos))
            {
              getSelection().set(candidatePos.getTargetNode());
              getSelection().setCursorLocation(candidatePos);
            }
          }
        }
      }
    }.runThrowingXCE(this);
    return ret[0];
  }
  
  /**
   * Deletes the given range in a transaction.
   * When the range lies within a single text node, only the text is removed.
   * @return the collection of nodes deleted or modified
   * @see #deleteNodes
   */
  public final Collection deleteNodes(String transactionName, 
                                      final DomRange range,
                                      final boolean updateSelection)
    throws XmlCommitException
  {
    if (range == null)
      throw new IllegalArgumentException("null range");

    if (range.isEmptyRange())
      return null;

    final Collection[] ret = new Collection[1];
    new FixedNameTransactionTask(transactionName)
    {
      protected void performTask(AbstractModel model)
        throws XmlCommitException
      {
        if (range.isInsideAttributeValue())
        {
          deleteInsideAttributeValueImpl(range);
          ret[0] = Collections.EMPTY_LIST;
        }
        else
        {
          DomPosition start = getTextPositionIfPossible(range.getStart());
          DomPosition end   = getTextPositionIfPossible(range.getEnd());

          Node startNode = start.getTargetNode();
          if (    start.hasTextOffset() 
               && end.hasTextOffset()
               && (startNode == end.getTargetNode()))
          {
            // delete fastpath
            int startOffset = start.getTextOffset();
            int endOffset   = end.getTextOffset();

            int textLength = ((Text) startNode).getLength();
            // A range that covers a whole text node falls through to node deletion, so the empty
            // text node is removed and not left behind.
            if (startOffset != 0 || endOffset != textLength)
            {
              deleteFromTextNode((CharacterData) startNode, startOffset, endOffset - startOffset);
              ret[0] = Collections.singleton(startNode);
              return;
            }
          }
          
          Collection nodes = getNodesForDeletion(range, updateSelection);
          if (nodes != null && !nodes.isEmpty())
            ret[0] = deleteNodesImpl(nodes);
        }
      }
    }.runThrowingXCE(this);
    return ret[0];
  }

  /**
   * Deletes the text of a range that lies inside an attribute value.
   * Subclasses can override this method.
   */
  protected void deleteInsideAttributeValueImpl(DomRange range)
  {
    DomPosition start = range.getStart();
    Element owner = (Element)start.getTargetNode();
    Attr attr = 
      DomUtils.getAttribute(owner, start.getAttributeQName());
    // Example: the value "abcdef" with offsets 1 and 4 leaves "aef".
    int offset1 = start.getTextOffset();
    int offset2 = range.getEnd().getTextOffset();
    int len = offset2 - offset1;
    String oldValue = attr.getNodeValue();
    StringBuffer buf = new StringBuffer(oldValue.length() - len);
    buf.append(oldValue.substring(0, offset1));
    buf.append(oldValue.substring(offset2));
    attr.setValue(buf.toString());
  }

  /**
   * Implementation for removing the given list of nodes.
   * Subclasses can override this method.
   *
   *  @return the collection of nodes that were actually deleted
   */
  protected Collection deleteNodesImpl(Collection nodes)
  {
    Document modelDoc = getDocument();
	  TreeTraversal traversal = getTreeTraversal();

    Collection deleted = new ArrayList(nodes.size());
	  Iterator itor = nodes.iterator();
	  while (itor.hasNext())
	  {
		  Node node = (Node) itor.next();
		  // Nodes from another document are rejected. Nodes already detached, for example under an
		  // ancestor deleted earlier, are skipped.
		  if (DomUtils.getOwnerDocument(node) != modelDoc)
			  throw new IllegalArgumentException("node has wrong owner doc: " + node);
		  
		  if (DomUtils.isInDocumentHierarchy(traversal, node))
		    deleteNodeImpl(node, deleted);
	  }
    return deleted;
  }
  
  /**
   * Deletes a single node if the metadata allows it.
   * Subclasses can override this method.
   *
   * @param node the node to delete
   * @param deleted the collection of deleted nodes to append to
   */
  protected void deleteNodeImpl(Node node, Collection deleted)
  {
    // Nodes the metadata does not allow to be deleted are skipped without notice and are missing
    // from the returned collection.
    if (getXmlMetadataResolver().isDeletable(node))
    {
      Node parent = getTreeTraversal().getParentNode(node);
      parent.removeChild(node);
  	  deleted.add(node);
    }
  }
  
  /**
   * Inserts the given nodes at the given location in a transaction.
   *
   * @param location the document position to insert the nodes
   * @param transactionName the name of the transaction; used
   *   for generating undo/redo descriptions
   * @param nodes the nodes to insert.  Must not be null.
   * @param updateSelection whether the inserted nodes should be selected
   *   
   * @return the collection of nodes that was actually inserted
   * @throws XmlCommitException if the transaction failed
   */
  public final Collection insertNodes(final DomPosition location, 
                                      String transactionName, 
                                      final Collection nodes,
                                      final boolean updateSelection)
    throws XmlCommitException
  {
    if (location == null || nodes == null)
      throw new IllegalArgumentException("nodes or location null!");

    if (location.hasAttributeQName())
      throw new IllegalArgumentException("can't insert node into attribute!");
  
    if (nodes.isEmpty())
      return null;

    final Collection[] ret = new Collection[1];
    new FixedNameTransactionTask(transactionName)
    {
      protected void performTask(AbstractModel model)
        throws XmlCommitException
      {
        Document modelDoc = model.getDocument();
        if (!isInModelDocumentHierarchy(location))
        {
          throw new IllegalArgumentException(
            "import location target is of wrong owner doc or not in hierarchy!" +
            "  location=" + location +
            " locationTargetDoc=" + DomUtils.getOwnerDocument(location.getTargetNode()) +
            " modelDoc=" + modelDoc);
        }

        Collection output;
        // The same check on the argument throws earlier, so this branch is not reached through
        // insertNodes.
        if (location.hasAttributeQName())
        {
          boolean ok = insertIntoAttributeValue(nodes, location);
          output = ok ? Collections.EMPTY_LIST : null;
        }
        else
        {
          Collection rightDocNodes = DomUtils.getNodesForOwnerDoc(modelDoc, nodes);
          output = insertNodesImpl(location, rightDocNodes, updateSelection);
        }
        // A null result cancels the whole transaction. An empty result commits without
        // post-processing.
        if (output == null)
          cancelTask();
        else
        {
          ret[0] = output;
          
          if (!output.isEmpty())
            postProcessInsertedNodes(output);
        }
      }
    }.runThrowingXCE(this);
    return ret[0];
  }
  
  /**
   * Implementation of inserting text nodes into an attribute
   * value.
   * @param nodes the text-only nodes to insert
   * @param location the position inside the attribute value
   * @return true if the insertion worked, false otherwise
   */
  protected boolean insertIntoAttributeValue(Collection nodes, DomPosition location)
  {
    if (DomUtils.isAllNodeType(nodes, Node.TEXT_NODE))
    {
      Attr attr = 
        DomUtils.getAttribute((Element)location.getTargetNode(), location.getAttributeQName());
      if (attr != null)
      {  		    
        String origValue = attr.getNodeValue();
        int offset = location.getTextOffset();
        StringBuffer buf = new StringBuffer(200);
        buf.append(origValue.substring(0, offset));
        for (Iterator itor = nodes.iterator(); itor.hasNext();)
        {
          Text text = (Text) itor.next();
          buf.append(text.getNodeValue());
        }
        buf.append(origValue.substring(offset));
        attr.setNodeValue(buf.toString());
        return true;
      }
    }
    return false;
  }
      
  /**
   * Subclasses can override this method to post-process
   * nodes that were inserted by {@link #insertNodes}.
   * <p> By default this does nothing.
   * 
   * @param nodes the inserted nodes; never empty
   */
  protected void postProcessInsertedNodes(Collection nodes)
  {
  }
  
  /**
   * Insertion implementation for nodes.
   * Subclasses can override this method.
   * A single text node inserted at a text position is merged into
   * the existing text node.
   *  
   *  @param location the location to insert the nodes
   *  @param nodes the list of nodes to insert
   *  @param updateSelection whether the inserted nodes should be selected
   *  @return the inserted or modified nodes
   */
  protected Collection insertNodesImpl(DomPosition location, 
                                      Collection nodes,
                                      boolean updateSelection)
    throws XmlCommitException
  {
    boolean done = false;
    List created = new LinkedList();

    // Only a single text node is merged into an adjacent text position. Anything else is inserted
    // as separate nodes after any needed split.
    if (nodes.size() == 1)
    {
      Node sourceNode = (Node) nodes.iterator().next();
      
      if (DomUtils.isText(sourceNode))
      {
        // Fastpath for insertion of text-nodes into text positions
        DomPosition textLikeIfPossible = getTextPositionIfPossible(location);
        if (textLikeIfPossible != null && textLikeIfPossible.hasTextOffset())
        {
          Node textTarget = textLikeIfPossible.getTargetNode();
          insertIntoTextNode((CharacterData) textTarget, 
                             textLikeIfPossible.getTextOffset(), 
                             sourceNode.getNodeValue());
          created.add(textTarget);
          done = true;
        }
      }
    }
    
    if (!done)
    {
      location = splitAtPositionIfNeeded(location, true);

      DomPosition nextLoc = location;
      Iterator itor = nodes.iterator();
      while (itor.hasNext())
      {
        Node node = (Node) itor.next();
        nextLoc = insertNodeImpl(nextLoc, node, created);
      }
    }

    // selection handling
    if (updateSelection)
    {
      selectInsertedNodes(created);
    }

    return created;
  }
  
  /**
   * Inserts a single node
   * 
   * @param location the position to insert the node
   * @param node the node to insert
   * @param created the list of inserted nodes, which we append node to
   * @return the position after the inserted node if it was inserted
   *   at the requested location, otherwise the requested location
   */
  protected DomPosition insertNodeImpl(DomPosition location, Node node, Collection created)
    throws XmlCommitException
  {
    DomPosition preferredPos = findValidInsertionPosition(null, node, location, null);
    if (preferredPos == null)
    {
      return location;
    }

    created.add(node);
    // Prefixes are fixed against the real container before insertion, so the subtree's namespaces
    // resolve in its new place.
    fixPrefixes(preferredPos.getContainerNode(), node);
    DomUtils.insertNodeAtPosition(preferredPos, node);
    // Inserted nodes follow one another only while each goes where it was asked. A node moved
    // elsewhere leaves the next one aimed at the same requested spot.
    if (preferredPos == location)
      return DomPositionFactory.after(node);
    else
      return location;
  }

  /**  
   * Creates the transferable for the current selection of this model.
   * @return null if the selection is not transferable
   */
  public Transferable createTransferable()
  {
    acquireReadLock();
    try
    {
      if (getXmlMetadataResolver().isSelectionTransferable())
      {
        Selection sel = getSelection();
        if (sel.hasRangeSelection())
        {
          DomRange range = sel.getRangeSelection();
          if (range.isEmptyRange())
            return null;

          if (range.isInsideAttributeValue())
          {
            return createTransferableForAttrValueRange(range);
          }
          else
          {
            return createTransferableForRange(range);
          }
        }
        else
        {
          return createTransferableForNodes(sel.getSelectedNodes());
        }
      }
    }
    finally
    {
      releaseReadLock();
    }
    return null;
  }
  
  /**
   * Creates a transferable for a range that falls inside an attribute value.
   * The base implementation returns <code>null</code>.
   */
  protected Transferable createTransferableForAttrValueRange(DomRange range)
  {
  	return null;
  }
  
  /**
   * Creates a transferable for a range.
   */
  protected final Transferable createTransferableForRange(DomRange range)
  {
    List nodes = DomUtils.cloneRangeToList(getTreeTraversal(), range);

    return XmlTransferUtils.createDomNodesTransferable(
    		this, 
    		nodes, 
    		range,
             getXmlMetadataResolver().isSelectionDeletable()); 
  }
  
  /**
   * Creates a transferable for an Iterator of Nodes.
   */
  protected final Transferable createTransferableForNodes(Iterator nodeItor)
  {
    List list = new LinkedList();
    while (nodeItor.hasNext())
    {
      Node node = (Node) nodeItor.next();
      if (getXmlMetadataResolver().isTransferable(node))
        list.add(node);
    }

    if (list.isEmpty())
      return null;
    else
      return XmlTransferUtils.createDomNodesTransferable(this, list,
                                                         getXmlMetadataResolver().isSelectionDeletable());
  }
  
  /**
    Returns whether this model is read only.
   */
  public boolean isReadOnly()
  {
    return getDomModel().isReadOnly();
  }

  /**
    Fixes the prefixes of a subtree being added under the given parent,
    using the default prefix lookup of this model.
    @param newParent the new parent of the subtree
    @param subtree the added subtree
   */
  public final void fixPrefixes(Node newParent, Node subtree)
  {
    fixPrefixes(newParent, subtree, getDefaultPrefixLookup());
  }
  
  /**
   * Generic implementation for fixing up prefixes.
   * @param newParent the new parent
   * @param subtree the added subtree
   * @param defaultPrefixLookup the object that will lookup default prefixes;
   *   if null, the model's default lookup is used
   * @see #fixPrefixes(Node, Node)
   */
  public void fixPrefixes(Node newParent, Node subtree, DefaultPrefixLookup defaultPrefixLookup)
  {
    if (defaultPrefixLookup == null)
      defaultPrefixLookup = getDefaultPrefixLookup();

    NamespaceUtils.fixPrefixes(newParent, subtree, defaultPrefixLookup);
  }
  
  public DefaultPrefixLookup getDefaultPrefixLookup()
  {
    return _prefixLookup;
  }
  
  public DefaultNamespaceLookup getDefaultNamespaceLookup()
  {
    if (_nsLookup == null)
    {
      acquireReadLock();
      try
      {
        _nsLookup = new MetadataBasedNamespaceLookup(_metadataResolver, getContext().getGrammarResolver());
      }
      finally
      {
        releaseReadLock();
      }
    }
    
    return _nsLookup;
  }
  
  /**
   * Converts an insertion position to one that the metadata resolver
   * can accept.
   * 
   * @param origPosition the original position being used in insertion
   * @return a better position to use, if it could be found, otherwise
   *   the original position
   */
  public DomPosition convertInsertionPosition(DomPosition origPosition)
  {
    DomPosition betterPos = origPosition;
    if (betterPos != null)
    {
      Node target = betterPos.getTargetNode();

      // An inside position where the metadata allows no child moves to just after the target. A
      // position next to the document node moves inside it, since the document has no siblings.
      if (betterPos.isInside())
      {
        if (!betterPos.hasAttributeQName() &&
            !betterPos.hasTextOffset() &&
            !getXmlMetadataResolver().canAddChild(betterPos))
          betterPos = betterPos.getAfterPosition();
      }
      else if (target.getNodeType() == Node.DOCUMENT_NODE)
      {
        betterPos = betterPos.getInsidePosition();
      }
    }
    return betterPos;
  }
  
  /**
   * Finds a valid insertion position for the given key or node,
   * starting from the requested position.
   * 
   *  @param keyToInsert the XmlKey to be inserted; may be null
   *  @param nodeToInsert the Node to be inserted; may be null
   *  @param requestedPosition the requested position for insertion
   *  @param containerKey the XmlKey of the container, if known
   *  @return a valid insertion position, or null if none was found
   */
  public DomPosition findValidInsertionPosition(XmlKey keyToInsert, 
                                                       Node nodeToInsert, 
                                                       DomPosition requestedPosition,
                                                       XmlKey containerKey)
  {
    return _prospectiveValidator.findValidInsertionPosition(keyToInsert, nodeToInsert, requestedPosition, containerKey);
  }
  
  public String createAttributeValue(XmlKey attrKey)
 	{
 	  if (attrKey == null ||
 	      attrKey.getAttributeQName() == null)
 	    return null;

 	  return createValue(attrKey);

   }

  public String createValue(XmlKey key)
  {
    XmlMetadataResolver resolver = getXmlMetadataResolver();
    String initialValue = resolver.getInitialValue(key);

    if (initialValue != null)
    {
      // Only values with a {0} placeholder are expanded. {localName} is replaced only together
      // with {0}.
      if (initialValue.indexOf("{0}") == -1)
        return initialValue;
      else
        return _getInitialValue(key, initialValue);
    }
    return null;
  }
  
  /**
   * Returns true if and only if an XmlModel event
   * is being delivered.
   */
  public final boolean isDeliveringEvents()
  {
    return _deliveringInvalidateEvents || 
           _deliveringHelloGoodbyeEvents || 
           _nestedChangeEvent != null;
  }

  /**
   * Gets the current message log.  A lock must be held.
   * 
   * @return the message log
   */
  public XmlModelMessageLog getCurrentMessageLog()
  {
    __verifyLock();
    return _messageLog;
  }
  
  /**
   * Updates the message log for a non-parsing, non-grammar message category.
   * 
   * @param category one of the message categories, which must not be either
   *   PARSING or GRAMMAR_VALIDITY
   * @param messages the list of messages for that category.
   */
  public void updateMessages(final MessageCategory category, final List messages)
  {
    if (category == MessageCategory.PARSING ||
        category == MessageCategory.GRAMMAR_VALIDITY)
    {
      throw new IllegalArgumentException(
        "updateMessages can not be used to update parse or grammar messages!");
    }
    
    new NonDomMutationTransactionTask()
    {
      protected void performTask(AbstractModel model)
      {
        _messageLog = _messageLog.getUpdatedLog(category, messages);
        
        _addPropertyChangeToCurrentChangeEvent(_createMessageLogPropertyChange());
      }
    }.run(this);
  }

  public void addNamespacesChangeListener(SetChangeListener listener)
  {
    _namespaceChangeListeners.addListener(listener);
  }
  
  public void removeNamespacesChangeListener(SetChangeListener listener)
  {
    _namespaceChangeListeners.removeListener(listener);
  }

  /**
   * Acquires the read lock.  If no lock was held before and the validation
   * status is out of date, the document is revalidated under the write lock
   * first.
   */
  public final void acquireReadLock()
  {
    // The lock status is read before acquiring the lock. Only the outermost acquire may trigger
    // revalidation, because a nested read lock cannot be turned into a write lock.
    boolean didntHaveLockBefore = getDomModel().getLockStatus() == 0; 
    
    getDomModel().acquireReadLock();
    
    if (didntHaveLockBefore && !_isValidStatusCurrent)
    {
      // The read lock is released before the write lock is taken, since a read lock cannot be
      // upgraded in place.
      getDomModel().releaseReadLock();
      
      __acquireWriteLock();
      try
      {
        _revalidateRightNowIfNeeded();
      }
      finally
      {
        // The read lock is taken again before the write lock is released, so the caller always
        // gets the read lock it asked for, even if revalidation threw.
        getDomModel().acquireReadLock();
        
        __releaseWriteLock();
      }
    }
  }

  public final void releaseReadLock()
  {
    getDomModel().releaseReadLock();
  }

  protected List getViewExtraContextMenus(XmlView view, 
                                          DomPosition viewPosition)
  {
    if (view == null)
      return Collections.EMPTY_LIST;

    return InsertionMenuGenerator.generateInsertionMenus(view,
                                                         viewPosition);
  }
  
  /**
   * Subclasses can override this method to perform operations
   * whenever the model is attached to a new context
   */
  protected void contextAttached()
  {
  }

  /**
   * Hook for subclasses to perform actions after
   * the model has been attached to the context.  
   * @see #postCreationHook
   */
  protected void postAttachmentHook()
  {
    initActions();
  }
  
  /**
   * Hook for subclasses to perform actions after
   * the model has finished the creation process.
   * @see #postAttachmentHook
   */
  protected void postCreationHook()
  {
  }

  /**
   * Adds actions to the action manager for this model.
   * <p> Subclasses which have custom actions probably
   * want to call super.initActions() before adding their own.
   */
  protected void initActions()
  {
    XmlContext context = getContext();
    
    Action gotoSource = context.createModelAction("gotosource", this);
    if (gotoSource != null)
      addAction(gotoSource);
    Action gotoDeclaration = context.createModelAction("gotodeclaration", this);
    if (gotoDeclaration != null)
      addAction(gotoDeclaration);
  }
  
  /**
   * Adds an action to this model's action manager.
   * 
   * @param action the Action instance to add
   * @see #initActions
   */
  protected void addAction(Action action)
  {
    _actionManager.manageAction(action);
  }
  
  /**
    Adds the current properties of this model to the given map.
    Subclasses should call super.addCurrentPropertiesToEvent
    and then add their own.
   */
  protected void addCurrentPropertiesToEvent(Map propertyChanges, boolean isAdding)
  {
    super.addCurrentPropertiesToEvent(propertyChanges, isAdding);
    
    // The validity entry describes a transition. Adding reports the current state as a change from
    // its opposite. Removing reports only a valid state, as a change back to false.
    boolean isValid = isDocumentValid();
    
    PropertyChange isValidChange = null;
    if (isAdding)
    { 
      if (isValid)
        isValidChange = new PropertyChange(DOM_DOCUMENT_VALID_PROPERTY, 
                                           Boolean.FALSE, Boolean.TRUE);
      else
        isValidChange = new PropertyChange(DOM_DOCUMENT_VALID_PROPERTY, 
                                           Boolean.TRUE, Boolean.FALSE);
    }
    else if (isValid)
      isValidChange = new PropertyChange(DOM_DOCUMENT_VALID_PROPERTY, 
                                         Boolean.TRUE, Boolean.FALSE);
    
    if (isValidChange != null)
    {
      propertyChanges.put(DOM_DOCUMENT_VALID_PROPERTY, isValidChange);
    }
    
    propertyChanges.put(MODEL_MESSAGE_LOG_PROPERTY, 
                        new PropertyChange(MODEL_MESSAGE_LOG_PROPERTY, 
                                           null, getCurrentMessageLog()));
  }

  /**
   * Subclasses can override this method to filter copied nodes.
   * @param copiedNode the node being copied
   * @param parentNode the parent node
   * @param beforeNode the before node
   */
  protected void copiedNodeFilter(Node copiedNode, Node parentNode, Node beforeNode)
  {
  }
  
  /**
   * Gets the resource bundle of this model.
   * @return the bundle; may be null
   *
   * @see #createBundle
   */
  protected final ResourceBundle getBundle()
  {
    return _bundle;
  }

  protected XmlMetadataResolver createMetadataResolver(MetadataProvider provider)
  {
    MetadataEvaluator evaluator = 
      new XmlMetadataEvaluator(
        provider, 
        _context.getGrammarProvider(), _context.getGrammarResolver(),
        this);
    
    return new XmlMetadataResolver(evaluator, this);
  }
  
  /**
   * Creates the resource bundle of this model.
   * By default, the bundle of the context is returned.
   */
  protected ResourceBundle createBundle()
    throws MissingResourceException
  {
    return getContext().getBundle();
  }
  
  /**
   * Creates a resource bundle that looks up keys in the named bundle
   * first and in the context's bundle second.
   * @param bundleName the name of the bundle, loaded for the locale
   *    of the context
   * @throws MissingResourceException if no bundle could be created.
   */
  protected ResourceBundle createBundle(String bundleName)
    throws MissingResourceException
  {
    XmlContext context = getContext();
    return
      new PaternalResourceBundle(
                                 new ResourceBundle[]
				                         { 
				                           // the more specific bundle shadows the generic one
				                           ResourceBundle.getBundle(bundleName, context.getLocale()),
                                   context.getBundle() 
                                 }
                                );
  }

  /**
   * Creates the whitespace handler to be used by this model.
   * 
   * @return the whitespace handler to use, or null to use a
   *   grammar based one.
   */
  protected WhitespaceHandler createWhitespaceHandler()
  {
    return null;
  }

  /**
   * Called with each change event before the invalidate events are
   * delivered to the listeners.
   * @param changeEvent the event.
   */
  protected void handleModelInvalidateEvent(XmlModelEvent changeEvent)
  {
    if (_doesEventInvalidateXmlKeyCache(changeEvent))
      _nodeKeys.clear();    
  }
  
  /**
   * Cached node keys are dropped when the event matches flag mask 6, or when a fixed attribute
   * might have changed.
   */
  private boolean _doesEventInvalidateXmlKeyCache(XmlModelEvent changeEvent)
  {
    if (changeEvent.matchesFlags(6))
      return true;
    
    return XmlModelUtils.fixedAttributeMightHaveChanged(changeEvent);
  }

  /**
   * Called with each change event before it is delivered to the listeners.
   * @param changeEvent the event.
   * @see #handleModelInvalidateEvent
   */
  protected void handleModelChangeEvent(XmlModelEvent changeEvent)
  {
  }

  /**
   * Returns whether an initial value should be inserted for the given
   * attribute or element key, i.e. whether it has no value yet.
   */
  protected boolean shouldInsertInitialValue(Node ownerNode, XmlKey key)
  {
    if (key.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      QualifiedName qn = key.getAttributeQName();
      NamedNodeMap attrs = ownerNode.getAttributes();
      Node attr = attrs.getNamedItemNS(qn.getNamespace(), qn.getName());
      return attr == null || attr.getNodeValue() == null;
    }
    else if (key.getNodeType() == Node.ELEMENT_NODE)
    {
      QualifiedName qn = key.getElementQName();

      Node child = DomUtils.getNamedChild(ownerNode, qn.getNamespace(), qn.getName());
      return child == null ? true : DomUtils.getTextNodeValue(child) == null;
    }
    else
      return false;
  }

  /**
   * Determines the root of the subtree to validate.
   * The default is the entire document.
   * @return the root to validate, possibly null if no
   *   tree-based validation should be done.
   */
  protected Node determineValidationRoot()
  {
    return getDocument();
  }
  
  /**
   * Hook to allow subclasses to set validation features.
   * @param context the validation context
   */
  protected void setValidationFeatures(ValidationContext context)
  {
  }
  
  protected Node surroundSelectionImpl(XmlKey surroundingKey)
  	throws XmlCommitException
  {
    return XmlModelUtils.surroundSelection(this, surroundingKey);
  }
  
  protected void mergeTextNodesImpl(Text a, Text b)
  {
    DomPositionMapper mapper =
      new AbstractModel.MapperForMergeTextNodes(a, b);
    getDomModel().mergeTextNodes(a, b);
    mapper.applyMappings();
  }
  
  protected Text splitTextNodeImpl(Text orig, int offset)
  {
    AbstractModel.MapperForSplitTextNode mapper =
      new AbstractModel.MapperForSplitTextNode(orig, offset);
    Text created = getDomModel().splitTextNode(orig, offset);
    mapper.setCreated(created);
    mapper.applyMappings();
    return created;
  }

  protected boolean allRequiredAttributesHaveValueHook(Node node, XmlKey key)
  {
    return true;
  }

  protected final void deliverInitialEvents()
  {
    if (isFullyInstantiated())
      _deliverHelloGoodbyeEvents(true, _changeSupport);
  }
  
  /**
   * A context can be attached only once and must not be null. A missing resource bundle is logged
   * and the model continues without translations.
   */
  final void __attachContext(XmlContext context)
  {
    if (context == null)
      throw new IllegalArgumentException("Null context passed to XmlModel");    

    if (_context != null)
      throw new IllegalStateException("Cannot attach a context twice");
    
    _context = context;
    
    _context.addLifecycleListener(new XmlContextLifecycleListener()
    {
      public void preContextDisposal(XmlContext context)
      {
        _context.getGrammarResolver().removeGrammarResolverListener(_grammarListener);
      }
    });

    _actionManager = new ActionManager(context);
    
    ResourceBundle bundle = null;
    try
    {
      bundle = createBundle();
    }
    catch (MissingResourceException e)
    {
      // Translated strings will not be available for this model
      getLogger().log(Level.WARNING, "No resource bundle for model", e);      
    }
    _bundle = bundle;
    
    GrammarResolver grammarResolver = context.getGrammarResolver();
    
    if (_metadataProvider == null)
      _metadataProvider = new GrammarMetadataProvider(grammarResolver);

    // The grammar listener is registered here and removed just before the context is disposed, so
    // the resolver never calls back into a model whose context is gone.
    grammarResolver.addGrammarResolverListener(_grammarListener);

    // creates the DomModel if needed
    DomModel domModel = getDomModel();

    _metadataResolver = createMetadataResolver(_metadataProvider);

    acquireReadLock();
    try
    {
      _prefixLookup = new MetadataBasedPrefixLookup(_metadataResolver);

      List initialProblems = domModel.getCurrentDomParseProblems();
      getLogger().log(Level.FINE, "Initial parse problems: {0}", initialProblems);
      
      _updateParseMessages(initialProblems);
    }
    finally
    {
      releaseReadLock();
    }
    
    DomListener listener = new DomListener();
    domModel.addDomChangeListener(listener);
    domModel.addUndoableEditListener(listener);
    domModel.addDomMutationListener(listener);

    acquireReadLock();
    try
    {
      // The change count is read after the listeners are registered, so later events compare
      // against a baseline with no gap.
      _lastDomChangeCount = domModel.getDocChangeCount();
    }
    finally
    {
      releaseReadLock();
    }

    _selection.__attachToDomModel();
    _selection.addSelectionChangeListener(listener);
    _selection.addPropertyChangeListener(listener);

    _prospectiveValidator = new ProspectiveValidator(this);

    addModelListener(new NamespaceSetChecker());
    addGrammarModelListener();
  }

  protected void addGrammarModelListener()
  {
    addModelListener(new InstanceGrammarListener());
  }

  /**
   * The document is validated before _instantiated is set, so _revalidateRightNowIfNeeded does
   * nothing during this first validation. Hello events follow only after the flag is set.
   */
  void __initializationComplete()
  {
    Logger log = getLogger();
    if (log.isLoggable(Level.FINE))
      LogUtils.log(log, Level.FINE, 
                   "__initComplete on model {0}, context {1}, thread {2}",
                   new Object[] { this, _context, Thread.currentThread() },
                   new Throwable("stack trace"));
    
    _validateDocument(false);
    _instantiated = true;
    
    deliverInitialEvents();
  }
  
  final void __addUndoableEditListener(UndoableEditListener l)
  {
    _undoListeners.addListener(l);
  }

  /**
   * @see #__addUndoableEditListener
   */
  final void __removeUndoableEditListener(UndoableEditListener l)
  {
    _undoListeners.removeListener(l);
  }

  /**
   * Acquires the write lock of the underlying DomModel.
   */
  final void __acquireWriteLock()
  {
    getDomModel().acquireWriteLock();
  }
 	 	 
  final void __releaseWriteLock()
  {
    getDomModel().releaseWriteLock();
  }
  
  final void __verifyLock()
  {
    getDomModel().verifyLock();
  }

  final void __verifyWriteLock()
  {
    getDomModel().verifyWriteLock();
  }

  final int __getTransactionDepth()
  {
    return _transactionDepth;
  }
  
  final void __requestStartTransaction(AbstractModel requestingModel, 
                                       String description)
  {
  	assert requestingModel.getBaseModel() == this : 
  		"requestingModel " + requestingModel + 
  		" doesn't belong to " + this;
    getContext().__startTransaction(requestingModel, description);
  }

  /**
   * Starts a transaction on this model and its DomModel.
   */
  final void __startTransaction(String description)
  {
    _transactionLog("start ", description);
    
    acquireReadLock();
    try
    {
      if (_transactionDepth == 0)
        _preTransactionSelectionState = new SelectionStateRef(getSelection());
    }
    catch (IllegalArgumentException iae)
    {
      getLogger().log(Level.WARNING, "Exception creating pre-txn state", iae);
      
      _preTransactionSelectionState = new SelectionStateRef();
    }
    finally 
    {
      releaseReadLock();
    }
      

    getDomModel().startTransaction(description);
    // The DOM transaction is opened first and then rolled back if this model is in its invalidate
    // phase. This keeps the DomModel's transaction depth balanced.
    if (_deliveringInvalidateEvents)
    {
      getDomModel().rollbackTransaction();
      throw new IllegalStateException("No starting transaction while delivering invalidate events");
    }
    else
    {
      _transactionDepth++;
      
      boolean ok = false;
      try
      {
        getSelection().__startTransaction();
        ok = true;
      }
      finally
      {
        // If the selection transaction fails to start, the depth increment and the DOM transaction
        // are undone, so both levels stay in step.
        if (!ok)
        {
          _transactionDepth--;
          getDomModel().rollbackTransaction();
        }
      }
    }
  }
  
  final XmlCommitException __requestPrecommitTransaction(AbstractModel requestingModel)
  {
    assert requestingModel.getBaseModel() == this : 
      "requestingModel " + requestingModel + 
      " doesn't belong to " + this;
  	return getContext().__precommitTransaction(requestingModel);
  }
  
  final XmlCommitException __precommitTransaction()
  {
  	XmlCommitException xce;
  	// Returns null for a valid commit, a commit with no change target, or a nested level. Only the
  	// top-level DOM transaction validates, and only when it changed something. A read-only model
  	// with changes yields XmlReadOnlyException.
  	if (_transactionDepth == 0)
      throw new IllegalStateException("No transaction open on:" + this);
    else if (_deliveringInvalidateEvents)
      throw new IllegalStateException("No starting transaction while delivering invalidate events");
    else
    {
      DomModel domModel = getDomModel();
      if (domModel.isInTopLevelTransaction())
      {
        Node changeTarget = domModel.getChangeTarget();
        if (isReadOnly() && changeTarget != null)
        {
          xce = new XmlReadOnlyException(this);
        }
        else
        {
          if (changeTarget != null)
          {
            xce = _validateDocument(true);
          }
          else
          {
            xce = null;
          }
        }
      }
      else
      {
        xce = null;
      }
    }
    return xce;
  }

  final boolean __requestCommitTransaction(AbstractModel requestingModel, 
                                           boolean exceptionIfInvalid)
  	throws XmlCommitException
  {
    assert requestingModel.getBaseModel() == this : 
      "requestingModel " + requestingModel + 
      " doesn't belong to " + this;
  	return getContext().__commitTransaction(requestingModel, exceptionIfInvalid);
  }
  
  /**
   * The depth is lowered before delivery, so _deliverChangeEvents delivers only when this was the
   * outermost level. Any failure during commit or delivery is logged and not propagated.
   */
  final void __commitTransaction()
  {
    _transactionDepth--;
    
    DomModel domModel = getDomModel();
    getSelection().commitTransaction();

    __acquireWriteLock();

    try
    {
      domModel.commitTransaction();

      _deliverChangeEvents();
      _transactionLog("commit OK; isValid=", 
        BooleanUtils.getBoolean(_currCommitException == null));
    }
    catch (Throwable e)
    {
      _transactionLog("commit threw exception", null, e);
    }
    finally
    {
      __releaseWriteLock();
    }
  }
  
  
  /**
   * Rollback discards the pending event only when the outermost level ends. Inner rollbacks keep
   * the accumulated outer changes. Validation is marked stale because the DOM is restored.
   */
  final void __rollbackTransaction()
  {
    if (_transactionDepth == 0)
      throw new IllegalStateException("No transaction open on:" + this);
    
    --_transactionDepth;
    
    getSelection().__rollbackTransaction();
    _resetValidationStatus();
    if (_transactionDepth == 0)
      _currChangeEvent = null;
    
    DomModel dom = getDomModel();
    dom.rollbackTransaction();
    
    _transactionLog("rollback");
  }

  final void __requestRollbackTransaction(AbstractModel requestingModel)
  {
    assert requestingModel.getBaseModel() == this : 
      "requestingModel " + requestingModel + 
      " doesn't belong to " + this;
  	getContext().__rollbackTransaction(requestingModel);
  }
  
  final void __deliverPendingXmlModelEventIfNeeded()
  {
    __acquireWriteLock();
    try
    {
      _deliverChangeEvents();
    }
    finally
    {
      __releaseWriteLock();
    }
  }
  
  /**
   * Revalidation runs on a new daemon thread, so it never keeps the JVM alive. The thread takes
   * the write lock itself.
   */
  final void __revalidateOnThreadIfNeeded()
  {
    if (!_isValidStatusCurrent)
    {
      // Revalidate on a background daemon thread
      Runnable r = new Runnable()
      {
        public void run()
        {
          __acquireWriteLock();
          try
          {
            _revalidateRightNowIfNeeded();
          }
          finally
          {
            __releaseWriteLock();
          }
        }
      };
      
      Thread t = new Thread(r, "revalidate thread for " + this);
      t.setDaemon(true);
      t.start();
    }
  }
  
  private void _transactionLog(Object msg)
  {
    _transactionLog(msg, null);
  }
  
  private void _transactionLog(Object msg, Object msg2)
  {
    _transactionLog(msg, msg2, null);
  }
  
  private void _transactionLog(Object msg, Object msg2, Throwable t)
  {
    Logger log = getLogger();
    if (log.isLoggable(Level.FINE))
    {
      StringBuffer buf = new StringBuffer("XmlModel transaction: ");
      
      for (int i = 0; i < _transactionDepth * 2; i++)
        buf.append(' ');  
      
      buf.append(msg);
      if (msg2 != null)
        buf.append(msg2);
      buf.append(" txnDepth=" + _transactionDepth);
      buf.append(" curEvent=" + _currChangeEvent);
      
      log.log(Level.FINE, buf.toString(), t);
    }
  }

  /**
   * Sends listenerAttached or listenerDetached to each given listener under the read lock. A
   * listener that throws is logged and does not stop delivery. ThreadDeath is always rethrown.
   */
  private void _deliverHelloGoodbyeEvents(boolean isHello, List changeListenerList)
  {
    // Hello and goodbye delivery must not nest. The flag is also part of isDeliveringEvents(), so
    // add and remove calls made from the callbacks are buffered.
    assert !_deliveringHelloGoodbyeEvents;

    // The same event is reused for consecutive listeners as long as
    // the DOM change count stays the same.
    int lastEventChangeCount = -1;
    XmlModelEvent helloGoodbyeEvent = null;
    
    _deliveringHelloGoodbyeEvents = true;
    
    
    Iterator changeListeners = changeListenerList.iterator();
    if (changeListeners != null)
    {
      acquireReadLock();

      try
      {
        while (changeListeners.hasNext())
        {
          // A new event is built only when the DOM change count differs from the one the last
          // event was built for. Example: the first pass sees -1 against the current count and
          // builds one. If a callback changes the document, the next listener gets a fresh event.
          if (_lastDomChangeCount != lastEventChangeCount)
          {
            helloGoodbyeEvent = createEvent(isHello);
            helloGoodbyeEvent.prepareForDelivery();
            lastEventChangeCount = _lastDomChangeCount;
          }
          
          XmlModelListener currListener = (XmlModelListener) changeListeners.next();
          try
          {
	            if (isHello)
	              currListener.listenerAttached(helloGoodbyeEvent);
	            else
	              currListener.listenerDetached(helloGoodbyeEvent);
          }
          catch (ThreadDeath e) { throw e; }
          catch (Throwable t)
          {
            getLogger().log(Level.WARNING, "Unexpected throwable in delivering attached/deatached events", t);
          }
        }
      }
      finally
      {
        releaseReadLock();
      }
    }

    _deliveringHelloGoodbyeEvents = false;
  }
  

  /**
   * Delivers one change event to the listeners in order, under the write lock. A listener that
   * starts a nested delivery makes this method run again. The outer event and the index of the
   * listener receiving it are pushed onto _nestedEvents as a pair, index first. When the inner
   * loop reaches the listener after that index, it pops the pair, merges its own event into the
   * outer one and delivers the merged event from there on. Each listener then sees each change
   * once, and later listeners see both changes together.
   */
  private void _deliverModelChangeEvents(XmlModelEvent changeEvent, Iterator modelChangeListeners)
  {
    if (modelChangeListeners != null)
    {
      // When nested inside another delivery, remember the outer event and
      // listener index, so the outer event can be merged in when the
      // remaining outer listeners are reached.
      int nextEventIndex;
      if (_nestedChangeEvent != null)
      {
        // The inner loop has to merge with the outer event at the listener right after the one
        // that caused this nested delivery. Example: if listener 2 caused it, listeners 0 to 2 get
        // only the inner event, and listeners 3 onward get the merged event.
        nextEventIndex = _nestedListenerIndex + 1;
        // The outer event is cloned so that merging the inner event into the copy does not change
        // the object the outer listeners already received.
        _nestedEvents.addFirst(_nestedChangeEvent.clone());
        _nestedEvents.addFirst(IntegerUtils.getInteger(_nestedListenerIndex));
      }
      else
      {
        // With nothing nested, the merge index is set past the last listener, so no merge ever
        // happens.
        nextEventIndex = _changeSupport.size();
      }


      XmlModelEvent currChangeEvent = changeEvent;
      XmlModelListener currListener;

      __acquireWriteLock();
      try
      {
        int currListenerIndex = 0;
        while (modelChangeListeners.hasNext())
        {
          currListener = (XmlModelListener) modelChangeListeners.next();

          if (currListenerIndex == nextEventIndex)
          {
            // The index is popped first and then the event, which is the reverse of the push
            // order, because both were added with addFirst.
            _nestedEvents.removeFirst();
            XmlModelEvent lastChangeEvent = 
              (XmlModelEvent) _nestedEvents.removeFirst();
            lastChangeEvent.addModelEvent(currChangeEvent);
            currChangeEvent = lastChangeEvent;
            currChangeEvent.prepareForDelivery();
            // If a further outer level is still stacked, the next merge point is the listener
            // after that level's index. Otherwise the merge point moves past the end of the list.
            nextEventIndex = 
              _nestedEvents.size() > 0 ? 
                ((Integer) _nestedEvents.getFirst()).intValue() + 1 : 
                _changeSupport.size();
          }

          _nestedChangeEvent = currChangeEvent;
          _nestedListenerIndex = currListenerIndex;
          try
          {
            // A listener removed during delivery stays in _changeSupport until the end of the
            // phase, but it gets no further events.
            if (_pendingRemoveListeners.isEmpty() || !_pendingRemoveListeners.contains(currListener))
              currListener.modelChanged(currChangeEvent);
          }
          catch (ThreadDeath e)
          {
            throw e;
          }
          catch (Throwable t)
          {
            getLogger().log(Level.WARNING, "Unexpected exception notifying model listener: " + currListener,
                            t);
          }
          currListenerIndex++;
          // a nested delivery has already notified the remaining listeners
          if (_nestedListenerIndex == -1)
            break;
        }
      }
      finally
      {
        __releaseWriteLock();
      }
    }
    
    // These are reset only after the loop, so isDeliveringEvents() stays true for the whole
    // delivery. Adds and removes made by listeners during that time are buffered.
    _nestedChangeEvent = null;
    _nestedListenerIndex = -1;
    
    // Process the buffered attach/detach listeners once the delivery phase is complete
    
    List addedListeners = null;
    List removedListeners = null;

    // Buffered adds and removes are applied only after delivery is over, so _changeSupport is
    // never changed while it is being iterated.
    if (!_pendingAddListeners.isEmpty())
    {
      addedListeners = new ArrayList(_pendingAddListeners);
      _pendingAddListeners.clear();
      _changeSupport.addAll(addedListeners);
    }

    if (!_pendingRemoveListeners.isEmpty())
    {
      removedListeners = new ArrayList(_pendingRemoveListeners);
      _pendingRemoveListeners.clear();
      _changeSupport.removeAll(removedListeners);
    }
    
    // Detach callbacks go out before attach callbacks. A listener added and removed during the
    // same delivery is in neither set, because the two pending sets cancel each other.
    if (removedListeners != null)
      _deliverHelloGoodbyeEvents(false, removedListeners);
    if (addedListeners != null)
      _deliverHelloGoodbyeEvents(true, addedListeners);
  }
  
  /**
   * Delivers the accumulated change event. Only the outermost commit or a change outside any
   * transaction reaches the delivery code. The event first goes through the invalidate phase and
   * then the change phase. The write lock must be held.
   */
  private void _deliverChangeEvents()
  {
    __verifyWriteLock();

    // Listeners may not cause new events while they handle invalidation.
    if (_deliveringInvalidateEvents)
    {
      throw new IllegalStateException("No spawning XmlModelEvents during invalidation phase");
    }
    else if (_transactionDepth > 0)
    {
      // events are delivered when the outermost transaction commits
      return;
    }
    else
    {
      DomModel domModel = getDomModel();
      XmlModelEvent changeEvent = _currChangeEvent;
      
      _currChangeEvent = null;
      // When nothing changed, listeners still get the no-change notification.
      if (changeEvent == null || changeEvent.getChangeFlags() == 0)
      {
        deliverNoChangeEvent(_changeSupport.iterator());
      }
      else
      {
        changeEvent.setInUndoOrRedo(_inUndoOrRedo);
        // A DOM tree change may have changed the validation messages, so the current message log
        // goes out with the event.
        if (changeEvent.isDomTreeChanged())
        {
          PropertyChange pc = _createMessageLogPropertyChange();
          changeEvent.addPropertyChanges(Collections.singletonMap(pc.getPropertyName(), pc));
        }
        
        if (getLogger().isLoggable(Level.FINE))
          getLogger().fine("XmlModel deliver: " + changeEvent);
        
        // A DOM transaction is still open. The event is kept in _currChangeEvent so that a later
        // delivery can send it, instead of sending it now.
        String desc = domModel.getTransactionDescription();
        if (desc != null)
        {
          getLogger().log(Level.SEVERE,
                          "Unexpected event:" + changeEvent + " with open DomModel transaction; depth=" + _transactionDepth,
                          new IllegalStateException());
          _currChangeEvent = changeEvent;
        }
        else
        {
          // While this flag is set, starting a transaction or spawning a new event throws
          // IllegalStateException.
          _deliveringInvalidateEvents = true;
          
          try
          {
            // handleModelInvalidateEvent runs before any listener sees the event, so caches such
            // as _nodeKeys are already cleared. A failing hook is logged and delivery goes on.
            handleModelInvalidateEvent(changeEvent);
          }
          catch (Throwable e)
          {
            getLogger().log(Level.INFO, "Unexpected throwable", e);
          }
          deliverInvalidateEvent(changeEvent, _changeSupport.iterator());

          // The flag is cleared only after all invalidate listeners have run. Model-change
          // listeners may then start transactions.
          _deliveringInvalidateEvents = false;

          try
          {
            handleModelChangeEvent(changeEvent);
          }
          catch (Throwable e)
          {
            getLogger().log(Level.INFO, "Unexpected throwable", e);
          }
          _deliverModelChangeEvents(changeEvent, _changeSupport.iterator());
        }
      }
    }
  }
  
  private PropertyChange _createMessageLogPropertyChange()
  {
    return new PropertyChange(MODEL_MESSAGE_LOG_PROPERTY, 
                              null, getCurrentMessageLog());
  }
  
  private XmlCommitException _validateDocument(boolean verboseMessage)
  {
    XmlCommitException status;
    acquireReadLock();
    try
    {
      status = _validateSubtree(determineValidationRoot(), verboseMessage);
    }
    finally
    {
      releaseReadLock();
    }
    
    return status;
  }
  
  /**
   * Returns the cached result while the validation status is current. Otherwise it validates with
   * a fresh ValidationHandler. Either way it updates the validity and the references and records
   * any change as property changes on the current event. A null result means valid.
   */
  private XmlCommitException _validateSubtree(Node validationRoot, boolean verboseMessage)
  {
    ValidationHandler oldHandler = _validationHandler;
    List oldRefInfos = _references;
    
    XmlCommitException problem;
    if (_isValidStatusCurrent)
      problem = _currCommitException;
    else
    {
      _validationHandler = new ValidationHandler(this, MessageCategory.GRAMMAR_VALIDITY);

      // A missing document always counts as invalid. A fatal message is logged in the grammar
      // category so that the message log explains why.
      if (getDocument() == null)
      {
        problem = new XmlNoDocumentOnCommitException(this);
        try
        {
          _validationHandler.fatalError(
            new SAXParseException(getTranslatedString("XML_MODEL_INVALID.NO_ROOT_REASON"), null));
        }
        catch (SAXException saxe)
        {
          // A SAXException from the handler is rethrown unchecked, so a validation status is never
          // left half-updated without notice.
          throw new RuntimeException(saxe);
        }
      }
      else
      {
        boolean isValid = true;

        // A null validation root skips tree validation, and the document then counts as valid.
        if (validationRoot != null)
        {
          ModelValidationContext validationContext = 
            new ModelValidationContext(
              getContext().getGrammarResolver(), 
              _validationHandler,
            	getXmlMetadataResolver().getDefaultValidatorCallback(),
            	this);
      
          setValidationFeatures(validationContext);
          isValid = Validator.validateSubtree(validationContext, validationRoot);
          _references = validationContext.getRefInfos();
        }
        
        if (isValid)
          problem = null;
        else
          problem = new XmlInvalidOnCommitException(this, _validationHandler, verboseMessage);
      }
    }

    _updateModelValidity(oldHandler, _validationHandler, problem);
    _updateReferences(oldRefInfos, _references);
    
    return problem;
  }
  
  /**
   * Updates the current change event being built up.
   * 
   * @param changeRoot the changeRoot
   * @param changeFlags the changeFlags
   * @param propertyChanges the immediate properties
   * @param selectionsAdded nodes that weren't selected before but are now
   * @param selectionsRemoved nodes that were selected before but aren't now
   * @param domChanges the list of changes
   * @param details the nodeChangeDetails for the XmlModelEvent.
   * 
   * @see #_addPropertyChangeToCurrentChangeEvent(PropertyChange)
   */
  private void _updateCurrentChangeEvent(Node changeRoot, 
                                        int changeFlags, 
                                        Map propertyChanges,
                                        Set selectionsAdded,
                                        Set selectionsRemoved,
                                        List domChanges,
                                        NodeChangeDetails details)
  {
    Logger log = getLogger();
    if (log.isLoggable(Level.FINE))
      LogUtils.log(log, Level.FINE, "XmlModel event update: oldEvent={0} root={1} flags={2}",
                   new Object[] { _currChangeEvent, changeRoot, new Integer(changeFlags) },
                   new RuntimeException("stack trace"));
  
    XmlModelEvent newEvent = 
      new XmlModelEvent(this, 
                        changeRoot, 
                        changeFlags,
                        propertyChanges, 
                        selectionsAdded, 
                        selectionsRemoved,
                        domChanges,
                        details);
    
    if (_currChangeEvent == null)
      _currChangeEvent = newEvent;
    else
      _currChangeEvent.addModelEvent(newEvent);
  }

  private void _addPropertyChangeToCurrentChangeEvent(PropertyChange newChange)
  {
    if (newChange == null)
      return;
    
    Logger log = getLogger();
    if (log.isLoggable(Level.FINE))
      LogUtils.log(log, Level.FINE, "XmlModel event add propchange: oldEvent={0} newchange={1}",
                   new Object[] { _currChangeEvent, newChange }, 
                   new RuntimeException("stack trace"));

    Map newChangeMap = 
      Collections.singletonMap(newChange.getPropertyName(), newChange);

    if (_currChangeEvent != null)
      _currChangeEvent.addPropertyChanges(newChangeMap);
    else
    {
      _currChangeEvent = new XmlModelEvent(this);
      _currChangeEvent.addPropertyChanges(newChangeMap);
    }
  }
  
  private void _deliverUndoableEditEvent(UndoableEditEvent undoEvent)
  {
    for (Iterator itor = _undoListeners.iterator(); itor.hasNext();)
    {
      try
      {
        UndoableEditListener listener = (UndoableEditListener) itor.next();
        listener.undoableEditHappened(undoEvent);
      }
      catch (Throwable e)
      {
        getLogger().log(Level.WARNING, "Unexpected exception when delivering UndoableEditEvent", e);
      }
    }
  }

  /**
   * The validation status is marked current before any property change is recorded. A
   * DOM_DOCUMENT_VALID_PROPERTY change is added only when validity actually flips.
   */
  private void _updateModelValidity(ValidationHandler oldLog, 
                                   ValidationHandler newLog, 
                                   XmlCommitException newProblem)
  {
    XmlCommitException oldProblem = _currCommitException;
    _currCommitException = newProblem;    
    _isValidStatusCurrent = true;
    
    _messageLog = _messageLog.getUpdatedLog(MessageCategory.GRAMMAR_VALIDITY, 
                                            newLog.getMessages());
    
    boolean wasValid = oldProblem == null;
    boolean isValid  = newProblem == null;
    
    if (wasValid != isValid)
    {
      if (getLogger().isLoggable(Level.FINE))
        getLogger().fine("isValid: " + wasValid + " --> " + isValid + " newProblem=" + newProblem);
      _addPropertyChangeToCurrentChangeEvent(
        new PropertyChange(DOM_DOCUMENT_VALID_PROPERTY, 
                           BooleanUtils.getBoolean(wasValid), BooleanUtils.getBoolean(isValid)));
    }

    if (!oldLog.equals(newLog))
    {
      if (getLogger().isLoggable(Level.FINE))
	      getLogger().fine("ErrorLog: " + oldLog + " --> " + newLog);
    }
  }
 
  private void _updateReferences(List oldList, List newList)
  {
    if (!oldList.equals(newList))
    {
      if (getLogger().isLoggable(Level.FINE))    
        getLogger().fine("RefInfoList: " + oldList + " --> " + newList);
      
      _addPropertyChangeToCurrentChangeEvent(
        new PropertyChange(REFERENCES_PROPERTY, oldList, newList));

      getContext().__referencesChanged(oldList, newList);
    }
  }
  
  private void _resetValidationStatus()
  {
    _isValidStatusCurrent = false;
    Logger log = getLogger();
    if (log.isLoggable(Level.FINE))
      getLogger().log(Level.FINE, "XmlModel reset validation status", 
                      new RuntimeException("stack trace"));
  }
  
  /**
   * Runs only after initialization. It validates, attaches the message log to the current event
   * and tries delivery. The write lock must be held because _deliverChangeEvents verifies it.
   */
  private void _revalidateRightNowIfNeeded()
  {
    __verifyWriteLock();
    if (!_isValidStatusCurrent && _instantiated)
    {
      _validateDocument(false);
      
      _addPropertyChangeToCurrentChangeEvent(_createMessageLogPropertyChange());
      _deliverChangeEvents();
      
      getLogger().fine("Revalidate now done");
      assert(_isValidStatusCurrent);
    }
  }
  
  private void _updateParseMessages(List parseProbs)
  {
    List parseMessages = new ArrayList(parseProbs.size());
    for (Iterator itor = parseProbs.iterator(); itor.hasNext();)
    {
      parseMessages.add(new DomParseProblemMessage(this, (DomParseProblem) itor.next()));
    }
    _messageLog = _messageLog.getUpdatedLog(MessageCategory.PARSING, parseMessages);
  }

  /**
   * Replaces the {localName} and {0} placeholders of an initial value.
   * @param key the key the value is created for
   * @param initialValue the initial value from the metadata
   * @return the value with the placeholders replaced
   */
  private String _getInitialValue(XmlKey key, String initialValue)
  { 
    // Example: "{localName}{0}" for element "item" with unique integer 3 gives "item3".
    String elementLocalName = key.getElementQName().getName();
    initialValue = initialValue.replaceAll("\\{localName\\}", elementLocalName);
    
  	// The unique integer comes from the model and the key, so repeated inserts get different
  	// numbers.
  	int i    = XmlModelUtils.getUniqueInteger(this, key);
  	initialValue = initialValue.replaceAll("\\{0\\}", new Integer(i).toString());
  	
    return initialValue;
  }

  //
  // Static Data
  //

  private static final Object _NO_GRAMMAR_FOR_KEY = new Object();


  //
  // Constants
  //

  public static final String DOC_CHANGE_COUNT_PROPERTY              = "docChangeCount";

  /**
   * Name of the property that indicates that the {@link #isDocumentValid()}
   * state has changed.  The {@link PropertyChange#getNewValue()} is
   * a {@link Boolean}.
   */
  public static final String DOM_DOCUMENT_VALID_PROPERTY = "documentValid";
    /**
     * Name of the property indicating that the current
     * message log has changed.
     */
  public static final String             MODEL_MESSAGE_LOG_PROPERTY = "XmlModelMessageLog";

  public static final String REFERENCES_PROPERTY                    = "references";

  //
  // Instance Data
  //

  /**
   * False whenever the validation status must be recomputed.
   */
  private volatile boolean _isValidStatusCurrent;
  private XmlCommitException _currCommitException;
  
  private long _timestamp;
  
  private Set _namespacesInDoc;
  
  private XmlContext _context;

  private ActionManager _actionManager;
  
  private ResourceBundle  _bundle;
  
  private MetadataProvider _metadataProvider;

  private ModelSelection _selection;

  private XmlMetadataResolver _metadataResolver;
  private ProspectiveValidator _prospectiveValidator;
  private ValidationHandler _validationHandler;
  
  // doc ref objects
  private List _references;
  
  private DefaultPrefixLookup _prefixLookup;
  
  private DefaultNamespaceLookup _nsLookup;
  
  private ArrayList _changeSupport;
  
  private HashSet _pendingAddListeners;
  private HashSet _pendingRemoveListeners;
  
  private SafeListenerManager _undoListeners;
  private SafeListenerManager _namespaceChangeListeners;
  
  private OptimisticHashMap _grammarComponents;

  private OptimisticHashMap _nodeKeys;
   
  private GrammarResolverListener _grammarListener;

  private LinkedList _nestedEvents;
  
  private WhitespaceHandler  _whitespaceHandler;
  
  private SelectionStateRef _preTransactionSelectionState;
  
  /** Has initialization completed yet? */
  private boolean _instantiated;

  private transient XmlModelEvent _currChangeEvent;

  private transient boolean _deliveringHelloGoodbyeEvents;
  private transient boolean _deliveringInvalidateEvents;
  
   /** 
   * The event currently being delivered to the model listeners, and the
   * index of the listener receiving it.  Event delivery can be nested when
   * a listener causes another event; the outer events are kept in
   * _nestedEvents.
   */
  private transient XmlModelEvent _nestedChangeEvent; 
  private transient int _nestedListenerIndex;
    
  private transient int _transactionDepth;
  
  private transient int _lastDomChangeCount;
  

  private XmlModelMessageLog _messageLog;
  private DomModel _domModel;
  
  private volatile boolean _inUndoOrRedo;


  /** 
   * Keeps track of the namespaces used in the document and notifies
   * the namespace change listeners of additions and removals.
   */
  private class NamespaceSetChecker extends XmlModelAdapter
  {
    /**
     * Rescans the whole document on flag mask 2, on a document replacement, or when no scan has
     * happened yet. On flag mask 1 it scans only the changed subtree and reports additions only,
     * so removals are found only by a full rescan.
     */
    public void modelChanged(XmlModelEvent event)
    {
      if (    event.matchesFlags(2) 
           || event.getDomDocumentPropertyChange() != null
           || _namespacesInDoc == Collections.EMPTY_SET)
      {
        _scanEntireDocument();
      }
      else if (event.matchesFlags(1))
      {
        Node root = event.getChangeRoot();
        if (root != null)
        {
          Set namespacesInSubtree = DomUtils.getNamespacesInSubtree(root);
          // Namespaces already known are removed first, so the listeners hear only the new ones.
          namespacesInSubtree.removeAll(_namespacesInDoc);
          _namespacesInDoc.addAll(namespacesInSubtree);  
          _fire(namespacesInSubtree, Collections.EMPTY_SET);
        }
        else
        {
          _scanEntireDocument();
        }
      }
    }
    
    public void listenerAttached(XmlModelEvent event)
    {
      _scanEntireDocument();
    }
    
    private void _scanEntireDocument()
    {
      Document doc = getDocument();
      if (doc != null)
      {
        Set oldSet = _namespacesInDoc;
        _namespacesInDoc = 
          DomUtils.getNamespacesInSubtree(doc);
        Set added = new HashSet();
        Set removed = new HashSet();
        CollectionUtils.computeAddRemoveSets(oldSet, 
                                             _namespacesInDoc,
                                             added, 
                                             removed);
        _fire(added, removed);
      }
    }
    
    private void _fire(Set added, Set removed)
    {
      Logger log = getLogger();
      if (added.isEmpty() && removed.isEmpty())
      {
        return;
      }
      
      if (log.isLoggable(Level.FINE))
      {
	      log.log(Level.FINE,
                "NamespaceSetChange: added={0} removed={1}", 
                new Object[] { added, removed });
      }
      
      Iterator itor = _namespaceChangeListeners.iterator();
      // The event object is created only when there is at least one listener. Listeners that throw
      // are logged and the others still get the event.
      if (!itor.hasNext())
        return;
      
      SetChangeEvent event = new SetChangeEvent(XmlModel.this, added, removed);
      while (itor.hasNext())
      {
        SetChangeListener listener = (SetChangeListener) itor.next();
        try
        {
          listener.setChanged(event);
        }
        catch (ThreadDeath td)
        {
          throw td;
        }
        catch (Throwable t)
        {
          if (log.isLoggable(Level.SEVERE))
          {
            LogRecord record = new LogRecord(Level.SEVERE, 
                "Namespace change listener {0} threw exception during " +
                " event delivery. model={1} added={2} removed={3}");
            record.setThrown(t);
            record.setParameters( new Object[] {listener,
                                                XmlModel.this, 
                                                added,
                                                removed} );


            log.log(record);
          }
        }
      }
    }
  }

  private class GrammarListener implements GrammarResolverListener
  {
    /**
     * A grammar change invalidates all cached components. Reparsing is deferred while a
     * transaction is open, so the DOM is not replaced in the middle of a transaction.
     */
    public void grammarResolverChanged(GrammarResolverEvent e)
    {
      _grammarComponents.clear();

      if (!isInTransaction())
      {
        getDomModel().forceReparse();
      }
    }
  }

  private class DomListener implements DomMutationListener,
                                       UndoableEditListener,
                                       SetChangeListener,
                                       PropertyChangeListener,
                                       DomModelListener
  {
    private transient boolean _openBufferSelectionTransaction;
    
    /** Selection listener */
    public void setChanged(SetChangeEvent event)
    {
      _updateCurrentChangeEvent(null, 0, null, event.getAddedObjects(),
                                event.getRemovedObjects(), null, null);
    }
    
    /** Selection listener */
    public void propertyChange(PropertyChangeEvent event)
    {
      _addPropertyChangeToCurrentChangeEvent(new PropertyChange(event));
    }
    
    /**
     * Turns each DomModel event into updates of the current XmlModel event. The update is
     * delivered immediately when no DOM transaction is open. Events that arrive before
     * initialization completes are ignored.
     */
    public void modelChanged(DomModelEvent changeEvent)
    {
      if (!isFullyInstantiated())
        return;
        
      if (changeEvent.isTextBufferModified())
      { 
        // Text buffer edits are grouped into one selection transaction that stays open until a
        // non-buffer event arrives outside a DOM transaction.
        if (!_openBufferSelectionTransaction)
        {
          getSelection().__startTransaction();
          _openBufferSelectionTransaction = true;
        }
      }
      
      PropertyChange domProblemsChange = 
        changeEvent.getPropertyChange("parseProblems");
      boolean eventHadDomProblems = domProblemsChange != null;
      if (eventHadDomProblems)
      {
        List parseProbs = (List) domProblemsChange.getNewValue();
        _updateParseMessages(parseProbs);

        Logger log = getLogger();
        if (log.isLoggable(Level.FINE))
          log.log(Level.FINE, "XmlModel WFCheck change: {0}", domProblemsChange);
      }
      
      
      DomModel domModel = getDomModel();
      _timestamp = System.currentTimeMillis();
      int oldCount = _lastDomChangeCount;
      _lastDomChangeCount = domModel.getDocChangeCount();
      
      // A replaced document is validated right away
      PropertyChange documentChange = 
        changeEvent.getPropertyChange("documentChanged");
      if (documentChange != null)
      {
        Document newDocument = (Document) documentChange.getNewValue();
        
        _resetValidationStatus();
        _validateSubtree(newDocument, true);
      }
      if (changeEvent.isDomTreeChanged())
      {
        _addPropertyChangeToCurrentChangeEvent(
          new PropertyChange(DOC_CHANGE_COUNT_PROPERTY, 
                             IntegerUtils.getInteger(oldCount),
                             IntegerUtils.getInteger(_lastDomChangeCount)));
      }
      _updateCurrentChangeEvent(changeEvent.getChangeRoot(), 
                                        changeEvent.getChangeFlags(), 
                                        null, null, null, 
                                        changeEvent.getDomChanges(),
                                        changeEvent.getNodeChangeDetails());

      _addPropertyChangeToCurrentChangeEvent(changeEvent.getDocumentPropertyChange());      
      if (changeEvent.getReadOnlyPropertyChange() != null)
      {
        _addPropertyChangeToCurrentChangeEvent(
          new PropertyChange("readOnly",
                             null, Boolean.valueOf(XmlModel.this.isReadOnly())));
      }
      
      __acquireWriteLock();
      try
      {
        // Inside a DOM transaction the event keeps accumulating. It is delivered when the
        // transaction commits.
        if (domModel.getTransactionDescription() == null)
        {
          if (_openBufferSelectionTransaction && !changeEvent.isTextBufferModified())
          {
            getSelection().commitTransaction();
            _openBufferSelectionTransaction = false;
          }
          
          _deliverChangeEvents();
          
        }
      }
      finally
      {
        __releaseWriteLock();
      }
    }

    public void undoableEditHappened(UndoableEditEvent domUndoableEditEvent)
    {
      // An edit produced while undoing or redoing is dropped, so it is not pushed onto the undo
      // stack on top of the edit being replayed.
      if (_inUndoOrRedo)
      {
        // Edits produced while undoing or redoing are dropped
        LogUtils.log(getLogger(), Level.SEVERE,
          "Got undoable edit while in undo/redo! This can't work, see bug 3981855."
          + " Dropping second edit, but undo stack is in inconsistent state.\n"
          + "new edit={0}", domUndoableEditEvent.getEdit().getPresentationName(),
          new Throwable("stack trace where edit was sent from"));
        return;
      }
        
      UndoableEditEvent modelUndoableEditEvent = 
        new UndoableEditEvent(XmlModel.this,
          new DomUndoableEditWrapper(XmlModel.this, domUndoableEditEvent.getEdit()));
      _deliverUndoableEditEvent(modelUndoableEditEvent);
    }

    public void domMutated(DomModel domModel,
                           DomChange change,
                           MutationEvent mEvent)
    {
      // Any DOM mutation makes the validation status stale. Validation itself runs later, on
      // demand.
      _resetValidationStatus();
    }
  }
  
  /**
   * Snapshot of a selection state at a particular time,
   * used to restore selections on undo and redo.
   */
  private static class SelectionStateRef
  {
    public SelectionStateRef()
    {
      _cursor = null;
      _selectedNodeRefs = null;
      _rangeStart = null;
      _rangeEnd = null;
    }
    
    /**
     * A node selection is stored as node refs and a range as two position refs, never both. This
     * lets them be resolved again in the document after undo or redo.
     */
    public SelectionStateRef(Selection sel)
    {
      _cursor = DomPositionRefFactory.get(sel.getCursorLocation());
      if (!sel.hasRangeSelection())
      {
        _selectedNodeRefs = new NodeRef[sel.size()];
        int i = 0;
        for (Iterator itor = sel.getSelectedNodes(); itor.hasNext(); i++)
        {
          Node node = (Node) itor.next();
          _selectedNodeRefs[i] = NodeRefFactory.getNodeRef(node);
        }
        _rangeStart = null;
        _rangeEnd = null;
      }
      else
      {
        _selectedNodeRefs = null;
        DomRange range = sel.getRangeSelection();
        _rangeStart = DomPositionRefFactory.get(range.getStart());
        _rangeEnd   = DomPositionRefFactory.get(range.getEnd());
      }
    }
    
    public void restore(Selection sel)
    {
      Document doc = sel.getSelectionDocument();
      
      // Each part is restored only if it was captured. An empty node selection leaves the current
      // one as it is.
      if (_cursor != null)
        sel.setCursorLocation(_cursor.getCorrespondingPosition(doc));
      
      if (_selectedNodeRefs != null && _selectedNodeRefs.length > 0)
      {
        List nodes = new ArrayList(_selectedNodeRefs.length);
        for (int i = 0; i < _selectedNodeRefs.length; i++)
        {
          nodes.add(_selectedNodeRefs[i].getCorrespondingNode(doc));
        }
        
        sel.set(nodes);
      }
      
      if (_rangeStart != null && _rangeEnd != null)
      {
        DomRange range = sel.createDomRange(_rangeStart.getCorrespondingPosition(doc),
                                            _rangeEnd.getCorrespondingPosition(doc));
        sel.setRangeSelection(range);
      }
    }
    
    private final DomPositionRef _cursor;
    private final NodeRef[]      _selectedNodeRefs;
    private final DomPositionRef _rangeStart;
    private final DomPositionRef _rangeEnd;
  }
  
  /**
   * Looks up default prefixes for namespaces from the metadata.
   */
  private class MetadataBasedPrefixLookup
    implements DefaultPrefixLookup
  {
    public MetadataBasedPrefixLookup(XmlMetadataResolver resolver)
    {
      _resolver = resolver;
    }
    
    public String getDefaultPrefix(String namespace)
    {
      XmlKey nsKey = ImmutableXmlKey.createNamespaceKey(namespace);
	    
      // A namespace that prefers declarations gets no prefix, so it is declared as a default
      // namespace.
      if (_resolver.isPreferNamespaceDeclarations(nsKey))
	      return null; // no prefix at all
      
	    return _resolver.getPreferredPrefix(nsKey);
	                
    }
	
    private XmlMetadataResolver _resolver;
  }
	
  private class MetadataBasedNamespaceLookup
    implements DefaultNamespaceLookup
  {
    public MetadataBasedNamespaceLookup(XmlMetadataResolver resolver, 
                                        GrammarResolver gp)
    {
      _prefixToNamespaces = new HashMap();
      
      Collection grammars = gp.getGrammars();
      for (Iterator iter = grammars.iterator(); iter.hasNext();)
      {
        Grammar g = (Grammar) iter.next();
        String ns = g.getTargetNamespace();
        String prefix = 
          resolver.getPreferredPrefix(ImmutableXmlKey.createNamespaceKey(ns));

        // Empty prefixes are not collected
        if (prefix != null && !"".equals(prefix))
          _prefixToNamespaces.put(prefix, ns);
      }
    }
    
    public String getDefaultNamespace(String prefix)
    {
      return (String) _prefixToNamespaces.get(prefix);
    }
    
    private Map _prefixToNamespaces;
  }

  /**
   * Wraps a DomModel edit so that undo and redo also restore the selection, revalidate and deliver
   * the model event. Undo restores the selection from before the transaction, and redo restores
   * the selection after the edit.
   */
  private static class DomUndoableEditWrapper
    implements DomModelHolder, UndoableEdit
  {
    public DomUndoableEditWrapper(XmlModel model,
                                  UndoableEdit domEdit)
    {
      if (domEdit == null)
        throw new IllegalArgumentException("DOM UndoableEdit required");

      _domEdit = domEdit;
      _selectionStatePostUndo = model._preTransactionSelectionState;
      _selectionStatePostRedo = new SelectionStateRef(model.getSelection());
      
      // The model is found again through the context at undo time, choosing the source model or
      // the main model. The wrapper holds no XmlModel reference.
      _isSourceModel = (model == model.getContext().getSourceModel());
    }

    public void undo()
      throws CannotUndoException
    {
      XmlModel model = _getModel();
      // Without a reachable model only the DOM edit is replayed, and selection and events are
      // skipped.
      if (model == null)
        _domEdit.undo();
      else
      {
        model.__acquireWriteLock();
        try
        {
          // The flag is set under the write lock, so DOM edits produced by this replay are
          // recognized and dropped. It is cleared in finally, so a failed undo does not block
          // later edits.
          model._inUndoOrRedo = true;
          
          Selection modelSelection = model.getSelection();
          modelSelection.__startTransaction();
          _domEdit.undo();
          _selectionStatePostUndo.restore(modelSelection);
          
          modelSelection.commitTransaction();
          // The document is validated before delivery, so the event carries the validity after the
          // undo.
          model._validateDocument(true);
          model._deliverChangeEvents();
        }
        finally
        {
          model._inUndoOrRedo = false;
          
          model.__releaseWriteLock();
        }
      }
    }

    public boolean canUndo()
    {
      return _domEdit.canUndo();
    }

    public void redo()
      throws CannotRedoException
    {
      XmlModel model = _getModel();
      if (model == null)
        _domEdit.redo();
      else
      {
        model.__acquireWriteLock();
        try
        {
          model._inUndoOrRedo = true;
          
          Selection modelSelection = model.getSelection();
          modelSelection.__startTransaction();
          _domEdit.redo();
          _selectionStatePostRedo.restore(modelSelection);
          
          modelSelection.commitTransaction();
          model._validateDocument(true);
          model._deliverChangeEvents();
        }
        finally
        {
          model._inUndoOrRedo = false;
          model.__releaseWriteLock();
        }
      }
    }

    public boolean canRedo()
    {
      return _domEdit.canRedo();
    }

    public void die()
    {
      _domEdit.die();
    }

    /**
     * When DOM edits merge, the redo selection becomes the later edit's selection. The undo
     * selection stays that of the earliest edit.
     */
    public boolean addEdit(UndoableEdit anEdit)
    {
      if (anEdit instanceof DomUndoableEditWrapper)
      {
        DomUndoableEditWrapper other = (DomUndoableEditWrapper) anEdit;
        if (_domEdit.addEdit(other._domEdit))
        {
          _selectionStatePostRedo = other._selectionStatePostRedo;
          return true;
        }
      }
      return false;
    }

    public boolean replaceEdit(UndoableEdit anEdit)
    {
      // This edit never replaces another. It can only absorb a later one through addEdit.
      return false;
    }

    public boolean isSignificant()
    {
      return _domEdit.isSignificant();
    }

    public String getPresentationName()
    {
      return _domEdit.getPresentationName();
    }

    public String getUndoPresentationName()
    {
      return _domEdit.getUndoPresentationName();
    }

    public String getRedoPresentationName()
    {
      return _domEdit.getRedoPresentationName();
    }
    
    public String toString()
    {
      return "DomEditWrapper:\n" +
        "  " + _domEdit.toString() + "\n" +
        "  model=" + _getModel();
    }
    
    public DomModel getDomModel()
    {
      if (_domEdit instanceof DomModelHolder)
        return ((DomModelHolder) _domEdit).getDomModel();
      else
        return null;
    }
    
    private XmlModel _getModel()
    {
      DomModel dom = getDomModel();
      if (dom != null && dom.getContext() instanceof XmlContext)
      {
        XmlContext context = (XmlContext) dom.getContext();
        if (_isSourceModel)
          return context.getSourceModel();
        else
          return context.getModel();
      }
      return null;
    }

    private final UndoableEdit _domEdit;
    private final SelectionStateRef _selectionStatePostUndo;
    private SelectionStateRef _selectionStatePostRedo;
    private final boolean _isSourceModel;
  }
}
