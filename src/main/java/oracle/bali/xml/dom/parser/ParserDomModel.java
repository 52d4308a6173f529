package oracle.bali.xml.dom.parser;

import java.io.Reader;
import java.io.StringReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.undo.UndoableEdit;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.DomModelContext;
import oracle.bali.xml.dom.base.BaseDomModel;
import oracle.bali.xml.dom.traversal.SimulateInsertingFragmentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.bali.xml.dom.whitespace.WhitespaceUtils;
import oracle.bali.xml.sax.StringCaptureXmlFilter;
import oracle.bali.xml.sax.TreeWalkerXmlReader;
import oracle.bali.xml.share.BaliXmlProvider;
import oracle.bali.xml.util.NamespaceUtils;
import oracle.javatools.buffer.ReadWriteLock;
import oracle.javatools.logging.LogUtils;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.InputSource;

/**
 * Implementation of DomModel that builds its document by parsing the text
 * of a TextSynchronizer and writes changes back to it.
 */
public class ParserDomModel extends BaseDomModel {
  /**
   * Change id of the text source as of the last parse or write-back; a mismatch with the current
   * id means the text has changed since and the document must be reparsed.
   */
  private volatile int  _synchedChangeCount;
  /**
   * Set on construction and by refreshModel(true) so the next check reparses even when the change
   * id is unchanged; cleared when a parse starts.
   */
  private volatile boolean   _forceSync;
  /**
   * Guards against re-entry: while text is being parsed into the DOM or the DOM written to text,
   * needsReparse() reports false and _syncToText() returns at once.
   */
  private volatile boolean   _syncInProgress;
  private volatile boolean _needsInit;
  private TextSynchronizer _textSource;
  private final BaliXmlProvider _parser;
  private ReadWriteLock _lock;

  /**
   * Creates a new ParserDomModel to use the given model context.
   * @param context the DomModelContext for the model
   * @param parser  the BaliXmlProvider to use for parsing
   * @param textBuffer  the TextSynchronizer for the text source for the DOM
   * @param whitespaceHandler  the WhitespaceHandler for the handling of
   *                           whitespace to be removed/preserved
   */
  public ParserDomModel(DomModelContext context,
                        BaliXmlProvider parser,
                        TextSynchronizer textBuffer,
                        WhitespaceHandler whitespaceHandler) {
    super(context, whitespaceHandler);
    // Runs before the parser check, so fields start out forcing a full parse on first access.
    initFields();
    if (parser == null) {
      throw new IllegalArgumentException("No parser provided");
    }
    this._parser = parser;
    this._textSource = textBuffer;
  }

  public DOMImplementation getDOMImplementation() {
    return _parser.getDOMImplementation();
  }
  
  /**
   * Commits the transaction; when it was the top-level one, the document
   * is written back to the text source.
   */
  public void commitTransaction() {
    // Must be read before the commit, because committing ends the transaction and the top-level
    // test would then fail.
    boolean wasTopLevel = isInTopLevelTransaction();
    super.commitTransaction();
    if (wasTopLevel) {
      _syncToText();
    }
  }
  
  /**
   * Rolls back the transaction; when it was the top-level one, the document
   * is written back to the text source.
   */
  public void rollbackTransaction() {
    // Read before the rollback for the same reason as in commitTransaction.
    boolean wasTopLevel = isInTopLevelTransaction();
    super.rollbackTransaction();
    if (wasTopLevel) {
      _syncToText();
    }
  }
  
  /**
   * Sets the TextSynchronizer associated with the document model. A model
   * may only have one text synchronizer associated with it at any given time.
   *
   * @param textSynchronizer  the document's TextSynchronizer
   */
  public void setTextSynchronizer(TextSynchronizer textSynchronizer) {
    _textSource = textSynchronizer;
    // The new source is parsed lazily on the next getDocument() call, not here.
    _needsInit = true;
  }

  protected Document getDocumentImpl() {
    if (_needsInit) {
      _ensureDocUpToDate();
    }
    return getDocumentInternal();
  }
  
  /**
   * Deletes the document. The document model will attempt to create a new
   * <code>Document</code> on the next call to <code>getDocument()</code>.
   */
  public void destroyDocument() {
    if (getDocumentInternal() != null) {
      replaceDocument(null);
      _needsInit = true;
    }
  }
  
  /**
   * Parse problems are not tracked by this model.
   *
   * @return always an empty list
   */
  public List getCurrentDomParseProblems() {
    // The caller must hold the model lock.
    verifyLock();
    return Collections.EMPTY_LIST;
  }

  /**
   * Attempts to parse the given text as an XML fragment. The model is
   * read-locked while parsing.
   *
   * @param contextNode  the DOM node to use as the context of the parse
   * @param nsctxt  prefixes to declare in addition to those in scope at
   *                the context node
   * @param text    the text to parse
   *
   * @return a FragmentParseResult describing the new nodes and problems found,
   *         or null if there is no document or the text could not be parsed
   */
  public DomModel.FragmentParseResult parseFragment(Node contextNode,
                                                    Map nsctxt, String text) {
    acquireReadLock();
    try {
      Document ourDoc = getDocument();
      if (ourDoc == null) {
        return null;
      }

      // stash away the text in an element with the proper namespaces.
      StringBuffer buf = new StringBuffer(text.length()+200);
      // The wrapper element carries the namespace declarations so prefixes in the fragment
      // resolve; only its children are kept.
      buf.append("<a");

      // Using our own mechanism for calculating in-scope namespaces
      Map prefixes = NamespaceUtils.getPrefixesInScope(contextNode);
      // Predefined prefixes override those in scope at the context node.
      prefixes.putAll(nsctxt);

      // For example {"" -> urn:x, "p" -> urn:p} yields <a xmlns="urn:x" xmlns:p="urn:p">; an empty
      // prefix key becomes the default namespace. Values are appended unescaped.
      if (!prefixes.isEmpty()) {
        Iterator itor = prefixes.entrySet().iterator();
        while (itor.hasNext()) {
          Map.Entry entry = (Map.Entry) itor.next();
          buf.append(" xmlns");
          String key = (String) entry.getKey();
          if (key.length() > 0) {
            buf.append(':');
            buf.append(key);
          }
          buf.append("=\"");
          buf.append(entry.getValue());
          buf.append("\"");
        }
      }

      // -- Add text.
      buf.append(">");
      buf.append(text);
      buf.append("</a>");
      InputSource source = new InputSource(new StringReader(buf.toString()));
      try {
        Document tempDoc = _parser.parseDocument(source);
        DocumentFragment fragment = ourDoc.createDocumentFragment();
        // Move the children of the wrapper element into a fragment of our document.
        Node next;
        // Imported nodes come from a separate temporary document, so each is deep-imported before
        // it can join a fragment of ours.
        Node child = tempDoc.getDocumentElement().getFirstChild();
        while (child != null) {
          Node imported = ourDoc.importNode(child, true);
          fragment.appendChild(imported);
          child = child.getNextSibling();
        }

        // Whitespace checks to be done by document context
        if (DomUtils.isElement(contextNode)) {
          // Whitespace rules are applied as if the fragment were already inserted under the
          // context element, so they see the real parent; skipped when the context is not an
          // element.
          TreeTraversal pretendTraversal =
            new SimulateInsertingFragmentTreeTraversal((Element) contextNode, fragment);
          child = fragment.getFirstChild();
          while (child != null) {
            // The next sibling is saved first because applying whitespace rules may remove the
            // current node.
            next = child.getNextSibling();
            WhitespaceUtils.applyWhitespaceRulesToSubtree(getWhitespaceHandler(),
                                                          pretendTraversal, child);
            child = next;
          }
        }

        return createFragmentParseResult(fragment);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        LogUtils.log(getLogger(), Level.WARNING, "Error parsing fragment:\n{0}\ncontext node: {1}", new Object[] { text,
                                                                                                                     contextNode }, t);
        // Any parse failure is logged and reported as null rather than thrown.
        return null;
      }
    } finally {
      releaseReadLock();
    }
  }

  protected UndoableEdit removeDocTypeImpl() {
    throw new UnsupportedOperationException();
  }

  protected UndoableEdit setDocTypeImpl(String qualifiedName, String publicId,
                                        String systemId) {
    throw new UnsupportedOperationException();
  }

  /**
   * Perform a parse and construction of the underlying DOM.
   *
   * @param force forces reparse even if the text source is the same.
   */
  protected void refreshModel(boolean force) {
    if (force) {
      _forceSync = true;
    }
    _ensureDocUpToDate();
  }

  /**
   * Returns true if the document currently needs to be reparsed.
   *
   * @return true if the document needs to be reparsed
   */
  public boolean needsReparse() {
    // Never true during a sync, so writing the DOM back to text does not trigger a reparse of that
    // same text.
    return !_syncInProgress && (_forceSync
                                || _synchedChangeCount != _textSource.getChangeId()
                                || _needsInit);
  }

  /**
   * Direct primitive acquisition of write lock. See version of this in
   * {@link DomModel} interface for more information.
   */
  protected void acquireWriteLockDirectly() {
    _lock.writeLock();
  }

  /**
   * Direct primitive release of write lock. See version of this in
   * {@link DomModel} interface for more information.
   */
  protected void releaseWriteLockDirectly() {
    _lock.writeUnlock();
  }
  
  /**
   * Direct primitive acquisition of read lock. See version of this in
   * {@link DomModel} interface for more information.
   */
  protected void acquireReadLockDirectly() {
    _lock.readLock();
  }

  /**
   * Direct primitive release of read lock. See version of this in
   * {@link DomModel} interface for more information.
   */
  protected void releaseReadLockDirectly() {
    _lock.readUnlock();
  }

  public int getLockStatus()  {
    return getLockStatus(_lock);
  }
  
  //----------------------------------------------------------------------
  // Private Methods.
  //----------------------------------------------------------------------
  /** Ensure the document is up to date. */
  private void _ensureDocUpToDate() {
    if (needsReparse()) {
      // State is updated before parsing, so a failed parse is not retried until the text changes
      // again or a reparse is forced.
      _forceSync = false;
      _needsInit = false;
      _syncInProgress = true;
      _synchedChangeCount= this._textSource.getChangeId();
      final InputSource source = new InputSource();
      source.setSystemId(_textSource.getSystemId());
      source.setCharacterStream(_textSource.getReader());
      // The parse and document swap happen under the write lock so readers never see a half-built
      // document.
      acquireWriteLockDirectly();
      try {
        Document  newDocument = _parser.parseDocument(source);
        WhitespaceUtils.applyWhitespaceRulesToSubtree(getWhitespaceHandler(),
                                                      null, newDocument);
        replaceDocument(newDocument);
      } catch (Exception e) {
        e.printStackTrace();
        // On a parse error the model is left with no document.
        replaceDocument(null);
      } finally {
        _syncInProgress = false;
        releaseWriteLockDirectly();
      }
    }
  }

  private Reader _getReaderFromModel() {
    TreeWalker treeWalker =
      DomUtils.createTreeWalker(getDocument(), NodeFilter.SHOW_ALL,
                                null, null);
    TreeWalkerXmlReader xmlReader = new TreeWalkerXmlReader(treeWalker);

    StringCaptureXmlFilter captureFilter = new StringCaptureXmlFilter(xmlReader);
    String retString;
    try {
      captureFilter.parse(_textSource.getSystemId());
      retString = captureFilter.getXMLSource();
    }
    catch (Exception e) {
      // Serialization errors are written into the text as an XML comment instead of being thrown.
      retString = "<!-- Exception in DOM to text: " + e + " -->";
    }

    return new StringReader(retString);
  }

  /**
  * Updates the text buffer to contain the contents of the document.
  */
  private void _syncToText() {
    // Prevents recursion when updating the text source triggers model activity.
    if (_syncInProgress) {
      return;
    }
    
    _syncInProgress = true;
    try {
      acquireReadLock();
      _textSource.contentUpdated(_getReaderFromModel(),
                                 _textSource.getSystemId());
    } finally {
      releaseReadLock();
      _syncInProgress = false;
      // Records the change id that follows our own write, so the text we just produced is not seen
      // as an outside change needing a reparse.
      _synchedChangeCount = _textSource.getChangeId();
    }
  }

  //----------------------------------------------------------------------
  // Initialization Methods.
  //----------------------------------------------------------------------
  private void initFields() {
    this._forceSync = true;
    this._syncInProgress = false;
    this._needsInit = true;
    this._lock = new ReadWriteLock();
  }
}
