package oracle.bali.xml.dom;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.event.UndoableEditListener;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

// ---------------------------------------------------------------------
/**
 * Models the state of a <code>Document</code> object, perhaps providing
 * access to a text representation, and encapsulates all <code>Document
 * </code> locking.  Note that <code>DomModel</code> does not document
 * all methods - subclasses are encouraged to properly document their 
 * methods.
 * <p>
 * <b>Locks</b>
 * <p>
 * Read locks (<code>acquireReadLock()</code>) and write locks
 * (<code>acquireWriteLock()</code>) are used to protect access to the
 * DOM objects of this model.
 */
public abstract class DomModel
{
  // Properties that can be set
  public static final String DOCUMENT_CHANGED_PROPERTY         = "documentChanged";
  
  /**
   * Property indicating when document changes modified the
   * text buffer.
   */
  public static final String TEXTBUFFER_MODIFIED_PROPERTY      = "textBufferModified";
  /**
   * Property name, used like the other constants as a key in a DomModelEvent property-change map.
   */
  public static final String PARSE_PROBLEMS_PROPERTY           = "parseProblems";
  
  /**
   * Property indicating the DocModel is readonly or has changed its
   * readonly state.
   */
  public static final String READONLY_PROPERTY                 = "readOnly";
  
  //----------------------------------------------------------------------
  // Creation
  //----------------------------------------------------------------------

  /**
   * <code>DomModel</code> constructor.
   *
   * @param context the <code>DomModelContext</code> that this object
   *                is associated with.
   */
  protected DomModel(DomModelContext context)
  {
    // A null handler makes the two-argument constructor fall back to the default whitespace
    // handler.
    this(context, null);
  }

  /**
   * <code>DomModel</code> constructor.
   *
   * @param context           the <code>DomModelContext</code> that this object
   *                          is associated with.
   * @param whitespaceHandler the <code>WhitespaceHandler</code> for this model.
   *                          If <code>null</code>, the default whitespace handler
   *                          will be used.
   */
  protected DomModel(DomModelContext context, 
                     WhitespaceHandler whitespaceHandler)
  {
    // initFields runs before the argument checks and calls the overridable createLogger from the
    // constructor. An override of createLogger must therefore not rely on subclass fields, which
    // are not yet initialized.
    initFields();

    if (context == null) 
      throw new IllegalArgumentException("null context");

    // After this, _whitespaceHandler is never the caller's null.
    if (whitespaceHandler == null)
      whitespaceHandler = WhitespaceHandler.getDefaultWhitespaceHandler();

    _context           = context;
    _whitespaceHandler = whitespaceHandler;
  }

  //----------------------------------------------------------------------
  // Context and model accessors
  //----------------------------------------------------------------------

  /**
   * @return the associated <code>DomModelContext</code> object.
   */
  public final DomModelContext getContext()
  {
    return _context;
  }

  /**
   * @return the associated <code>DOMImplementation</code> object or null 
   *         if unavailable.
   */
  public abstract DOMImplementation getDOMImplementation();

  /**
   * @return the <code>WhitespaceHandler</code> for this DomModel.
   */
  public final WhitespaceHandler getWhitespaceHandler()
  {
    return _whitespaceHandler;
  }

  //----------------------------------------------------------------------
  // DocPosition methods
  //----------------------------------------------------------------------

  /**
   * @return the character offset of the given position in its
   *         model's text representation.  If the model has no text
   *         representation, this method returns -1.
   */
  public int getTextOffset(DomPosition pos)
  {
    // -1 is the "no text representation" answer that callers must check for.
    return -1;
  }

  /**
   * Returns the <code>Node</code> at the given character offset in the
   * text representation of this model.
   *
   * @param textOffset the character offset for which to retrieve the
   *                   corresponding object
   *
   * @return the <code>Node</code> located at that position in the text
   *         doc; returns null if not supported.
   */
  public Node getNodeAtOffset(int textOffset)
  {
    return null;
  }

  /**
   * Equivalent to getDomPosition(int, false), which see.
   *
   * @see #getDomPosition(int, boolean)
   */
  public final DomPosition getDomPosition(int docOffset)
  {
    return getDomPosition(docOffset, /* considerAttrs= */ false);
  }

  /**
   * @return the appropriate <code>DomPosition</code> object describing
   *         the node found at the given offset into the text document,
   *         or null if not supported.
   */
  public DomPosition getDomPosition(int docOffset, boolean considerAttrs)
  {
    return null;
  }

  /**
   * Retrieves the start and end character offsets of the given node.
   *
   * @param node    The node to interrogate
   * @param results Output array - results as an int[2] array,
   *                specifically the elements are:
   *                <pre>
   *                [0] start offset
   *                [1] end offset
   *                </pre>
   *                An offset that cannot be calculated is returned as -1.
   */
  public final void getTextOffsets(Node node, int[] results)
  {
    // The asserts run only with assertions enabled. Without them, a null or too-short array fails
    // later, inside getTextOffsetsImpl, when both slots are written.
    assert (results != null);
    assert (results.length == 2);
    if (node == null) {
      throw new IllegalArgumentException("null node");
    }

    getTextOffsetsImpl(node, results);
  }

  public abstract Node getChangeTarget();

  //----------------------------------------------------------------------
  // Lifecycle
  //----------------------------------------------------------------------
  
  /**
   * Get the document object.
   *
   * @return the document
   */
  public abstract Document getDocument();
    
  //----------------------------------------------------------------------
  // Swing-related Methods
  //----------------------------------------------------------------------
  
  /**
   * Get the transaction description.  This is a string label that is
   * supposed to describe the current transaction.
   *
   * @return the transaction description if there is one or null if 
   *         no label was set.
   */
  public abstract String getTransactionDescription();

  /**
   * @return true if the current transaction is the top-level transaction and
   * false if not.
   */
  public abstract boolean isInTopLevelTransaction();

  /**
   * Add an edit listener to the model that will be called whenever
   * changes are made to the model.
   *
   * @param listener the listener to add
   */
  public abstract void addUndoableEditListener(UndoableEditListener listener);

  /**
   * Remove the given listener
   *
   * @param listener the listener to remove
   */
  public abstract void removeUndoableEditListener(UndoableEditListener listener);

  //----------------------------------------------------------------------
  // Document access methods
  //----------------------------------------------------------------------

  /**
   * Destroy the document of this model.
   */
  public abstract void destroyDocument();

  /**
   * Force a reparse of the document.
   */
  public abstract void forceReparse();

  //----------------------------------------------------------------------
  // DomModelListener managerment methods
  //----------------------------------------------------------------------

  /**
   * Add a listener for changes on this model
   */
  public abstract void addDomChangeListener(DomModelListener l);
  
  /**
   * Remove a listener for changes on this model
   */
  public abstract void removeDomChangeListener(DomModelListener l);

  /**
   * Add a listener for fine-grained changes on this model
   */
  public abstract void addDomMutationListener(DomMutationListener l);
  
  /**
   * Remove a listener for fine-grained changes on this model
   */
  public abstract void removeDomMutationListener(DomMutationListener l);
  //----------------------------------------------------------------------
  // Other methods
  //----------------------------------------------------------------------

  /**
   * @return the document change count of this model
   **/
  public abstract int getDocChangeCount();

  /**
   * Starts a transaction.  It is useful to call it with a meaningful name
   * that describes the transaction for the purposes of undo/redo.
   * <p> 
   * @param name The name of this transaction.
   */
  public abstract void startTransaction(String name);

  /**
   * Commits the current transaction.  In a try block make the change to
   * the dom model and then call commit() if successful and rollback() if not.
   */
  public abstract void commitTransaction();

  /**
   * Rolls back the current transaction.
   */
  public abstract void rollbackTransaction();

  /**
   * Check whether or not the document underlying this DomModel
   * is read-only.
   * 
   * @return true if the backing document is read-only, false if otherwise
   */
  public boolean isReadOnly()
  {
    return false;
  }
  
  /**
   * Get the <code>Logger</code> to be used for this DomModel
   * 
   * @return the <code>Logger</code> for this DomModel
   */
  public final Logger getLogger()
  {
    return _logger;
  }
  
  //----------------------------------------------------------------------
  // Locking methods
  //----------------------------------------------------------------------
  
  /**
   * Return the lock status. For testing or logging purposes primarily.
   *
   * @return state of the lock
   */
  public abstract int getLockStatus();

  /**
   * Acquire a read lock.
   */
  public abstract void acquireReadLock();

  /**
   * Release a read lock.
   */
  public abstract void releaseReadLock();

  /**
   * Verify that the model is locked.
   */
  public abstract void verifyLock();

  /**
   * Verify that the model is write locked.
   */
  public abstract void verifyWriteLock();
  
  /**
   * Acquire a write lock.
   */
  public abstract void acquireWriteLock();

  /**
   * Release a write lock.
   */
  public abstract void releaseWriteLock();

  /**
   * Acquire a lock that indicates that there is a desire to do something
   * with the DOM tree but the internal data are stale.
   */
  public abstract void acquireStaleDataLock();

  /**
   * Release a lock that indicates that there is a desire to do something
   * with the DOM tree but the internal data are stale.
   */
  public abstract void releaseStaleDataLock();

  /**
   * Returns a list of parse problems.
   *
   * @return parse problems.
   */
  public abstract List getCurrentDomParseProblems();

  //----------------------------------------------------------------
  // Utility methods
  //----------------------------------------------------------------

  /**
   * @return a string representation of this object; primarily useful
   *         for debugging.
   */
  public String toString()
  {
    return super.toString() + ", context=" + getContext();
  }
  
  public abstract boolean needsReparse();
  protected abstract void refreshModel(boolean refreshTextRepresentation);

  //----------------------------------------------------------------------
  // DOCTYPE
  //----------------------------------------------------------------------
  
  /**
   * Sets the XML DOCTYPE declaration.
   *
   * @param rootName
   * @param publicId
   * @param systemId The system ID of the DOCTYPE.
   */
  public abstract void setDocType(String rootName, String publicId, String systemId);
  
  /**
   * Removes the XML DOCTYPE declaration.
   */
  public abstract void removeDocType();
  
  //----------------------------------------------------------------------
  // XML Declaration
  //----------------------------------------------------------------------

  /**
   * @return the <code>XmlDeclarationInfo</code> corresponding to the
   *         XML declaration.
   */
  public abstract XmlDeclarationInfo getXmlDeclarationInfo();
  
  /**
   * @param dd the <code>XmlDeclarationInfo</code> corresponding to the
   *           XML declaration.
   */
  public abstract void setXmlDeclarationInfo(XmlDeclarationInfo dd);

  //----------------------------------------------------------------------
  // XML Fragment parsing
  //----------------------------------------------------------------------

  /**
   * Parses the given XML fragment with the given context node
   * in the DOM tree, using an empty namespace map.
   *
   * @return the parse result for the fragment
   */
  public final FragmentParseResult parseFragment(Node contextNode,
                                                 String fragText)
  {
    return parseFragment(contextNode, /* namespaceMap= */ Collections.EMPTY_MAP,
                         fragText);
  }

  /**
   * Parse a fragment using the given context.
   *
   * @param namespaceMap map from prefix to namespace URI.  
   * @param fragText fragment text
   */
  public abstract FragmentParseResult parseFragment(Node contextNode,
                                                    Map namespaceMap,
                                                    String fragText);

  //----------------------------------------------------------------------
  // Node operations
  //----------------------------------------------------------------------

  /**
   * Reformat the given subtree.
   *
   * @param label - A label describing the action being perfomed
   */
  public final void reformatSubtree(String label, Node node)
  {
    reformatSubtree(label, node, /* hint= */ null);
  }

  /**
   * Reformat the given subtree.
   *
   * @param label - A label describing the action being perfomed
   * @param hint A hint object 
   */
  public abstract void reformatSubtree(String label, Node node, Object hint);

  /**
   * Set the "mergable" flag on the current undoable edit (if present)
   */

  public void markCurrentUndoableEditMergable()
  {
  }



  /**
   * Sets an attribute that must not already be present on the owner.
   */
  public final Attr setUnspecifiedAttribute(Element owner,
                                   String nsURI,
                                   String name,
                                   String value)
  {

    // Callers must hold the write lock. The check comes first so no lookup happens without it.
    verifyWriteLock();

    // validate a little
    if (owner == null) throw new IllegalArgumentException("null owner");

    // A null name throws NullPointerException here. The prefix is dropped because lookup is by
    // namespace and local name. For example, "xml:lang" has its colon at 3, so the local name is
    // "lang".
    final int colonIdx = name.indexOf(':');
    final String localName;

    if (colonIdx < 0)
      localName = name;
    else
      localName = name.substring(colonIdx + 1);

    // The lookup ignores the prefix, so an attribute with the same namespace and local name counts
    // as already set, whatever prefix it has.
    Attr old = owner.getAttributeNodeNS(nsURI, localName);
    if (old != null)
      throw new IllegalArgumentException("attr already set! ns=" + nsURI + " localname="+localName);

    return setUnspecifiedAttributeImpl(owner, nsURI, name, value);
  }

  /**
   * Returns true if this attribute is an unspecified attribute.
   *
   * @see #setUnspecifiedAttribute(Element, String, String, String)
   */
  public boolean isUnspecifiedAttribute(Attr attr)
  {
    return false;
  }

  /**
   * Merge two text nodes.
   *
   * The second node is appended to the end of the first node
   * and then removed from it's parent.
   *
   * @param first    The first node
   * @param second   The second node
   */
  public final void mergeTextNodes(Text first,
                                   Text second)
  {
    // The write lock is required before any check or change.
    verifyWriteLock();
    if ((first == null) || (second == null))
      throw new IllegalArgumentException("null parameter not allowed");
    // The second node must be the immediate next sibling of the first. Swapping the arguments, or
    // passing nodes with something between them, is rejected.
    if (first.getNextSibling() != second) {
      throw new IllegalArgumentException("second must be next sibling of first");
    }

    mergeTextNodesImpl(first, second);
  }

  /**
   * Split a text node.
   *
   * Break the original node (e.g. <CODE>orig</CODE>) in two.
   *
   * @param orig     The original node
   * @param offset   The offset into the string where to split.  The offset
   *                 must be > 0 and < length
   * @return         The newly created text node
   */
  public final Text splitTextNode(Text orig, int offset)
  {
    verifyWriteLock();
    // Only 0 < offset < length is allowed, so both halves are non-empty. For length 5, offsets 1
    // to 4 are accepted. A null orig throws NullPointerException here.
    if ((offset <= 0) || (offset >= orig.getLength()))
      throw new IllegalArgumentException("offset out of bounds");
      
    return splitTextNodeImpl(orig, offset);
  }

  /**
   * Dispose this model.  After this call the model is no longer valid.
   */
  public final void dispose()
  {
    // The finally block clears the weak reference even if disposeImpl throws. After that, holders
    // of getDomModelReference() get null from get().
    try
    {
      disposeImpl();
    }
    finally
    {
      getDomModelReference().clear(); // make sure we clear this out...
    }
  }
  
  protected void disposeImpl()
  {
    // nothing by default
  }


  //----------------------------------------------------------------------
  // Protected methods
  //----------------------------------------------------------------------

  protected Attr setUnspecifiedAttributeImpl(Element owner,
                                             String nsURI,
                                             String name,
                                             String value)
  {
    // The attribute must be created by the owner's own document to be attachable to the owner.
    final Document ownerDoc = owner.getOwnerDocument();
    Attr at = ownerDoc.createAttributeNS(nsURI, name);

    // The value is set before attaching, so the attribute already holds it when it joins the
    // owner.
    at.setValue(value);
    owner.setAttributeNodeNS(at);   // set the attribute properly and fire off event.

    return at;
  }

  /**
   * Provides an implementation for getTextOffsets() to subclasses
   *
   * @param node    The node to interrogate
   * @param results Output array - The char offsets will be returned
   *                in this array of size 2
   */
  protected void getTextOffsetsImpl(Node node, int[] results)
  {
    // -1 in both slots means "cannot be computed", which is the default for models without text.
    results[0] = results[1] = -1;
  }

  /**
   * Provides an implementation for mergeTextNodes() to subclasses.
   */
  protected void mergeTextNodesImpl(Text first, Text second)
  {
    // The text is appended before the second node is removed. Its parent is non-null because
    // mergeTextNodes has checked that it is the first node's sibling.
    first.appendData(second.getNodeValue());
    second.getParentNode().removeChild(second);
  }


  /**
   * Provides an implementation for splitTextNode() to subclasses.
   */
  protected Text splitTextNodeImpl(Text orig, int offset)
  {
    // DOM splitText keeps the first offset characters in orig and returns the rest as a new next
    // sibling. For example, "hello" split at 2 leaves "he" and returns "llo".
    return orig.splitText(offset);
  }

  protected final void flushContextPendingEvents()
  {
    // Hands pending events to the context, which owns their delivery.
    getContext().flushPendingEvents();
  }
  
  protected Logger createLogger()
  {
    // Called from the constructor. Logger.getLogger returns the same named logger, so every model
    // using this default shares one instance.
    return Logger.getLogger("oracle.bali.xml.dom");
  }
  
  protected final FragmentParseResult createFragmentParseResult(DocumentFragment df)
  {
    // A null fragment maps to a null result, because the FragmentParseResult constructor rejects
    // null.
    return (df == null) ? null : new FragmentParseResult(df);
  }

  //----------------------------------------------------------------------
  // Private methods
  //----------------------------------------------------------------------

  /**
   * Returns a weak reference to this model, so that holders of it
   * don't need to retain a hard reference to the model.
   */
  public final Reference getDomModelReference()
  {
    return _domModelRef;
  }

  private void initFields()
  {
    // One weak reference is created per model. Holders can reach the model through it without
    // keeping it alive, and dispose() clears it.
    _domModelRef = new WeakReference(this);
    _logger      = createLogger();
  }
  
  //----------------------------------------------------------------------
  // Fields
  //----------------------------------------------------------------------

  private Reference                     _domModelRef;

  private final WhitespaceHandler       _whitespaceHandler;

  private final DomModelContext         _context;
  private Logger                        _logger;
  

  //----------------------------------------------------------------
  // Inner classes
  //----------------------------------------------------------------  

  /**
   * Represents a parsed XML fragment.
   */
  public static final class FragmentParseResult
  {
    /**
     * Null is rejected, so getDocumentFragment never returns null.
     */
    protected FragmentParseResult(DocumentFragment frag)
    {
      if (frag == null)
        throw new IllegalArgumentException("null fragment");
      _frag = frag;
    }
    
    public DocumentFragment getDocumentFragment()
    {
      return _frag;
    }
    
    private final DocumentFragment _frag;
  }
}
