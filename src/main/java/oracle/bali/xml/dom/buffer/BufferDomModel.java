package oracle.bali.xml.dom.buffer;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import oracle.bali.share.util.IntegerUtils;
import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.DomModelContext;
import oracle.bali.xml.dom.DomParseProblem;
import oracle.bali.xml.dom.XmlDeclarationInfo;
import oracle.bali.xml.dom.base.BaseDomModel;
import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.DeclarationLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangesUndoableEdit;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.whitespace.WhitespaceHandler;
import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.share.UndoableEditWrapper;
import oracle.bali.xml.share.WeakListenerProxy;
import oracle.javatools.buffer.ReadWriteLock;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferListener;
import oracle.javatools.util.NamedTimer;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * A BufferDomModel is a TextBuffer-backed implementation of the DomModel
 * abstraction.
 */
// a note on thread safety in the BufferDomModel
//
// (a) clients must acquire proper DomModel read/write locks; we make no
//     thread safety guarantees for clients not following this contract.
//
// (b) writes that go only to the TextBuffer and not to the DOM are marked
//     via the _textSyncInProgress flag, so that they don't trigger a reparse.
//
// (c) the BufferDomModel acquires the TextBuffer lock during its
//     background document reparsing, to ensure that a foreground DOM thread
//     does not violate lock ordering (thus possibly deadlocking the program)
//
public final class BufferDomModel extends BaseDomModel
{
  public BufferDomModel(DomModelContext context,
                        TextBuffer textBuffer,
                        DOMImplementation impl,
                        ParserConfiguration parserConfig)
  {
    this(context, textBuffer, impl, parserConfig, null);
  }

  public BufferDomModel(DomModelContext context,
                        TextBuffer textBuffer,
                        DOMImplementation impl,
                        ParserConfiguration parserConfig,
                        WhitespaceHandler whitespaceHandler)
  {
    super(context, whitespaceHandler);
    initializeFields();

    _textBuffer = textBuffer;
    _parser = new BufferDomDocumentParser(impl, parserConfig,
                                          getWhitespaceHandler());
    _manager = new LocatorManager(_textBuffer.getLineMap());
    _locatorMap = new HashMap();
    _attachTextBufferListener();
    _parserConfiguration = parserConfig;
  }

  public void setTextBuffer(TextBuffer textBuffer)
  {
    verifyWriteLock();

    // remove the old text buffer listener
    _detachTextBufferListener();

    // set the buffer and add our new listener
    _textBuffer = textBuffer;
    _attachTextBufferListener();

    // update the manager
    _manager.setLineMap(_textBuffer.getLineMap());

    // force a reparse to synchronize the dom against the new textbuffer
    _forceParse = true;
  }

  // public API (BaseDomModel implementation)
  public DOMImplementation getDOMImplementation()
  {
    return _parser.getDOMImplementation();
  }

  protected Document getDocumentImpl()
  {
    // only reparse here when a reparse has been forced; ordinary buffer
    // changes are picked up by the background task or by refreshModel()
    if(_forceParse)
    {
      _ensureSynchronizedImmediate();
    }

    return getDocumentInternal();
  }

  public boolean isReadOnly()
  {
    verifyLock();
    return _textBuffer.isReadOnly();
  }

  public void destroyDocument()
  {
    acquireWriteLock();

    try
    {
      Document doc = getDocumentInternal();
      if(doc != null)
      {
        replaceDocument(null);
        _manager.clear();
        _locatorMap.clear();
        _forceParse = true;
      }
    }
    finally
    {
      releaseWriteLock();
    }
  }

  // public API
  public int getIndentSize()
  {
    verifyLock();
    return _indentationSize;
  }

  public Locator getLocator(Node node)
  {
    verifyLock();
    return _getLocatorDirectly(node);
  }

  // unchecked variant of getLocator(); callers must already hold a lock
  private Locator _getLocatorDirectly(Node node)
  {
    // The lookup happens before the null check, so a null node that is absent from the map reaches
    // the exception.
    Locator ret = (Locator)_locatorMap.get(node);
    if(ret != null)
    {
      return ret;
    }

    if(node == null)
    {
      throw new IllegalArgumentException("null node");
    }
    else if(node.getNodeType() == Node.DOCUMENT_TYPE_NODE &&
            node.getOwnerDocument() == getDocument())
    {
      return getDocumentTypeLocator();
    }
    else
    {
      return null;
    }
  }

  public DeclarationLocator getXMLDeclarationLocator()
  {
    verifyLock();

    return (DeclarationLocator)
      _locatorMap.get(BufferDomDocumentParser.DECLARATION_LOCATOR_KEY);
  }

  public Locator getDocumentTypeLocator()
  {
    verifyLock();

    return (Locator)
      _locatorMap.get(BufferDomDocumentParser.DOCUMENT_TYPE_LOCATOR_KEY);
  }

  public void rollbackTransaction()
  {
    super.rollbackTransaction();

    // any undo/redo transaction is over now
    _inUndoRedoTxn = false;
  }

  public void commitTransaction()
  {
    super.commitTransaction();

    // reset this flag, as above
    _inUndoRedoTxn = false;
  }

  public boolean isUnspecifiedAttribute(Attr attr)
  {
    verifyLock();
    AttributeLocator loc = (AttributeLocator)_getLocatorDirectly(attr);
    return !loc.isSpecified();
  }

  //
  // impl of the BaseDomModel lock interface (readlock/writelock)
  //

  // acquire in text then dom order; release in reverse order
  protected void acquireReadLockDirectly()
  {
    _textBuffer.readLock();
    _domLock.readLock();
  }

  protected void releaseReadLockDirectly()
  {
    _domLock.readUnlock();
    _textBuffer.readUnlock();
  }

  protected void acquireWriteLockDirectly()
  {
    // Taking a buffer write lock is skipped when the buffer is read-only, and also while
    // _changeDocument is installing a background parse, because that thread holds only a buffer
    // read lock and a write lock would be an upgrade.
    boolean tbCanWriteLock =
      !_textBuffer.isReadOnly() && !_subsequentWriteLocksShouldNotWriteLockBuffer;

    _acquireWriteLockDirectly(tbCanWriteLock);
  }

  private void _acquireWriteLockDirectly(boolean tbWrite)
  {
    //
    // if the most recent nested write lock only read-locked the text buffer,
    // don't try to write-lock it now (that would be a lock upgrade)
    //

    if(tbWrite)
    {
      _domLock.readLock();

      try
      {
        // The stack is read under the DOM read lock so another thread cannot change it while the
        // last entry is inspected.
        if(!_bufferWriteUnlockers.isEmpty())
        {
          Object lastUnlocker = _bufferWriteUnlockers.getLast();
          if(lastUnlocker == _UNLOCKER_READ)
          {
            tbWrite = false;
          }
        }
      }
      finally
      {
        _domLock.readUnlock();
      }
    }

    if(tbWrite)
    {
      _textBuffer.writeLock();
    }
    else
    {
      _textBuffer.readLock();
    }
    // After the text buffer lock is held, the DOM lock is taken, so every path uses the same
    // text-then-DOM order and a foreground thread cannot deadlock against the background parse.
    _domLock.writeLock();

    // lock status 1: the text buffer is only read-locked
    if(tbWrite && _textBuffer.getLockStatus() == 1)
    {
      handleLockUpgradeAttempt(new IllegalStateException("attempted to get DomModel write lock while holding textbuffer read lock"));
    }

    // keep track of the type of lock acquired on the TextBuffer; we'll need
    // to match it when we release the lock later (see below)
    Runnable tbUnlocker;
    // The value checked here is the local tbWrite, which may have been cleared above after a
    // nested read-locked acquire, so the recorded unlocker always matches the lock actually taken.
    if(tbWrite) // use possibly-different local var from above!
    {
      tbUnlocker = _UNLOCKER_WRITE;
    }
    else
    {
      tbUnlocker = _UNLOCKER_READ;
    }
    _bufferWriteUnlockers.add(tbUnlocker);
    _lockedBuffers.add(_textBuffer);
  }

  protected void releaseWriteLockDirectly()
  {
    // release the same kind of text buffer lock (read vs. write) that the
    // matching _acquireWriteLockDirectly() took
    Runnable tbUnlocker = (Runnable)_bufferWriteUnlockers.removeLast();
    TextBuffer lockedBuffer = (TextBuffer)_lockedBuffers.removeLast();

    // NB reverse order from acquire
    _domLock.writeUnlock();
    if(tbUnlocker == _UNLOCKER_WRITE)
    {
      lockedBuffer.writeUnlock();
    }
    else
    {
      lockedBuffer.readUnlock();
    }
  }

  public int getLockStatus() { return getLockStatus(_domLock); }

  public DomModel.FragmentParseResult
  parseFragment(Node contextNode,
                Map predefinedPrefixes,
                String text)
  {
    acquireReadLock();
    try
    {
      Document ownerDoc = getDocument();
      if(ownerDoc == null)
      {
        return null;
      }
      BufferDomFragmentParser parser =
        new BufferDomFragmentParser(getDOMImplementation(),
                                    getParserConfiguration(),
                                    getWhitespaceHandler());
      DocumentFragment fragment =
        parser.parseFragment(ownerDoc, contextNode,
                             predefinedPrefixes, text);
      return createFragmentParseResult(fragment);
    }
    finally
    {
      releaseReadLock();
    }
  }

  public List getCurrentDomParseProblems()
  {
    verifyLock();

    if(_wfErrors == null)
    {
      _doWfCheck();
    }
    return Collections.unmodifiableList(_wfErrors);
  }

  //
  // xml decl accessors
  //

  public XmlDeclarationInfo getXmlDeclarationInfo()
  {
    verifyLock();
    return _xmlDeclarationInfo;
  }

  protected UndoableEdit setXmlDeclarationInfoImpl(XmlDeclarationInfo info)
  {
    StringBuffer insertionBuffer = null;
    Locator oldDeclLocator = getXMLDeclarationLocator();

    // if the new decl is null, we're getting rid of it
    if(info == null)
    {
      if(oldDeclLocator == null)
      {
        // nothing to do
        return null;
      }
    }
    else
    {
      // The declaration is left alone only when it is unchanged and already at offset 0; a
      // matching declaration anywhere else is rewritten at the start.
      if((oldDeclLocator != null &&
          oldDeclLocator.getStartOffset() == 0 &&
          info.equals(_xmlDeclarationInfo)))
      {
        // if there's an existing decl and it's the same as our new decl
        // (and the old decl is at offset zero), just return...
        return null;
      }

      // we're definitely adding, changing, etc the decl; build the new text
      insertionBuffer = info.getAsXml();
      insertionBuffer.append('\n');
    }

    // if there's an existing decl, wipe it out
    UndoableEdit edit = null;
    _textSyncInProgress = true;
    _textBuffer.beginEdit();
    try
    {
      if(oldDeclLocator != null)
      {
        // also remove anything between the decl and the first node
        int start = oldDeclLocator.getStartOffset();
        int end = oldDeclLocator.getEndOffset();

        Document doc = getDocument();
        Node firstChild = (doc == null)? null : doc.getFirstChild();

        if(firstChild != null)
        {
          Locator fcLoc = _getLocatorDirectly(firstChild);
          // The removal extends to the first node so that the whitespace after the old declaration
          // goes too and does not pile up next to the newly inserted text.
          end = Math.max(end, fcLoc.getStartOffset());
        }

        _textBuffer.remove(start, end - start);
      }

      // if we had a new decl, insert it
      if(insertionBuffer != null)
      {
        _textBuffer.insert(0, insertionBuffer.toString().toCharArray());
      }
    }
    finally
    {
      // endEdit runs in finally so the buffer edit is closed even if remove or insert throws; it
      // returns null when nothing was changed.
      edit = _textBuffer.endEdit();
      _textSyncInProgress = false;
    }

    // force an immediate reparse for the benefit of external clients
    if(edit != null)
    {
      _ensureSynchronizedImmediate();

      // wrap the edit so that undo/redo also force a reparse
      return new ForceReparseUndoableEditWrapper(this, edit);
    }
    return null;
  }

  protected void reformatSubtreeImpl(String undoLabel,
                                     Node node,
                                     final Object options)
  {
    startTransaction(undoLabel);
    try
    {
      acquireWriteLockDirectly();

      // parse with a configuration that carries the reformat options
      _reformatPC = new ReformatPCWrapper(_parserConfiguration, this, node, options);

      //
      // for a document, the children are removed and reinserted so that
      // their text gets regenerated; other nodes are removed and reinserted
      // at their old position
      //
      if(DomUtils.isDocument(node))
      {
        Element root = ((Document)node).getDocumentElement();
        ElementLocator rootLocator = (ElementLocator)_getLocatorDirectly(root);

        // if the root element has no name in the text, reformat the root's
        // children instead of the document's
        if(rootLocator.getNameLocator().getLength() == 0)
        {
          node = root;
        }

        NodeList children = node.getChildNodes();
        if(children.getLength() > 0)
        {
          // save the list before detaching to avoid strange NodeList issues
          Node[] removedChildren = new Node[children.getLength()];

          // collect all children except the doctype
          for(int i = 0; i < children.getLength(); i++)
          {
            Node child = children.item(i);
            if(child.getNodeType() != Node.DOCUMENT_TYPE_NODE)
            {
              // The array index is kept equal to the child index, so the children are later
              // re-inserted at their original positions; the doctype slot stays null and is
              // skipped.
              removedChildren[i] = child;
              // Unspecified attributes are stripped before the removal so they are not written
              // into the regenerated text.
              _removeUnspecifiedAttributes(child);
            }
          }

          for(int i = 0; i < removedChildren.length; i++)
          {
            Node child = removedChildren[i];
            if(child != null)
            {
              node.removeChild(child);
            }
          }

          // ...and insert them again immediately
          for(int i = 0; i < removedChildren.length; i++)
          {
            Node child = removedChildren[i];
            if(child != null)
            {
              DomUtils.insertChildAtIndex(child, node, i);
            }
          }
        }
      }
      else
      {
        // we remove and re-add before the same sibling
        Node parent = node.getParentNode();
        Node nextSibling = node.getNextSibling();

        // Removing and re-inserting the node in front of its old next sibling regenerates its text
        // at the same place; a null next sibling appends the node at the end.
        parent.removeChild(node);
        parent.insertBefore(node, nextSibling);
      }

      // On success the transaction is committed here; on an exception only the write lock is
      // released in finally.
      commitTransaction();
    }
    finally
    {
      _reformatPC = null;
      releaseWriteLockDirectly();
    }
  }

  protected void startRedoTransaction()
  {
    super.startRedoTransaction();
    _inUndoRedoTxn = true;
  }

  protected void startUndoTransaction()
  {
    super.startUndoTransaction();
    _inUndoRedoTxn = true;
  }

  protected void refreshModel(boolean force)
  {
    if(getLogger().isLoggable(Level.FINER))
    {
      getLogger().log(Level.FINER, "refreshModel syncedCount={0} thread={1}",
  new Object[]{IntegerUtils.getInteger(_synchedChangeCount),
                     Thread.currentThread()});
    }
    if(force)
    {
      _forceParse = true;
    }
    _ensureSynchronizedImmediate();
  }

  // tells whether a refreshModel() would actually reparse
  public boolean needsReparse()
  {
    return _isOutOfSync();
  }

  //
  // abstract methods for DomModel implementation from BaseDomModel
  //

  protected LocatorManager getLocatorManager()
  {
    return _manager;
  }

  protected void mapNodeToLocator(Node node, Locator locator)
  {
    if(node != null)
    {
      if(locator == null)
      {
        _locatorMap.remove(node);
      }
      else
      {
        _locatorMap.put(node, locator);
      }
    }
  }

  protected void nodeSubtreeInserted(Node newNode)
  {
    Locator locator = _getLocatorDirectly(newNode);
    if(locator == null)
    {
      throw new IllegalArgumentException("Nodes must be mapped to Locators "+
                                         "prior to calling this method.");
    }

    // detach our locator before inserting characters
    _attachNodeLocators(newNode, false);
    _manager.charactersAdded(locator.getStartOffset(),
                             locator.getLength());
    _attachNodeLocators(newNode, true);
  }

  protected void nodeSubtreeRemoved(Node oldNode)
  {
    Locator locator = _getLocatorDirectly(oldNode);
    if(locator == null)
    {
      throw new IllegalArgumentException("Nodes must be mapped to Locators "+
                                         "prior to calling this method.");
    }

    // detach all locators under oldNode before removing characters
    _attachNodeLocators(oldNode, false);
    _manager.charactersRemoved(locator.getStartOffset(),
                               locator.getLength());
  }

  // attr/doc special case override
  protected void getTextOffsetsImpl(Node node, int[] results)
  {
    if(DomUtils.isDocument(node))
    {
      results[0] = 0;
      results[1] = _textBuffer.getLength();
    }
    else
    {
      Locator loc = _getLocatorDirectly(node);
      if(loc == null)
      {
        super.getTextOffsetsImpl(node, results);
      }
      else
      {
        results[0] = loc.getStartOffset();
        results[1] = loc.getEndOffset();
      }
    }
  }

  protected int getTextOffsetImpl(DomPosition pos)
  {
    Node node = pos.getTargetNode();
    int relPos = pos.getRelativePosition();

    Locator loc = _getLocatorDirectly(node);

    if(loc != null)
    {
      switch(relPos)
      {
      case DomPosition.INSIDE:
        {
          if(pos.hasTextOffset())
          {
            return _getSubNodeTextOffset(pos, loc);
          }

          if(DomUtils.isElement(node))
          {
            // preferred: right after the last child
            Node lastChild = node.getLastChild();
            if(lastChild != null)
            {
              Locator lastChildLoc = _getLocatorDirectly(lastChild);
              if(lastChildLoc != null)
              {
                return lastChildLoc.getEndOffset();
              }
            }

            // otherwise just before the end tag, or at the end of the element
            ElementLocator eLoc = (ElementLocator)loc;
            Locator endTagLoc = eLoc.getEndTagLocator();
            return (endTagLoc != null)? endTagLoc.getStartOffset()
                                      : loc.getEndOffset();
          }
          else
          {
            return loc.getEndOffset();
          }
        }
      case DomPosition.BEFORE:
        return loc.getStartOffset();

      case DomPosition.AFTER:
        return loc.getEndOffset();

      default:
        break;
      }
    }
    return -1;
  }

  protected Node getNodeAtOffsetImpl(int offset)
  {
    return _getNodeAtOffsetHelper(getDocument(), offset);
  }

  protected DomPosition getDomPositionImpl(int caretPosition, boolean considerAttrs)
  {
    DomPosition domPos = null;

    Node containingNode = _getNodeContainingCaretPosition(getDocument(), caretPosition);

    // fall back to the Document when no node contains the caret
    if(containingNode == null)
    {
      containingNode = getDocument();
    }

    if(containingNode != null)
    {
      if(containingNode.getNodeType() == Node.ELEMENT_NODE)
      {
        ElementLocator elementLocator = (ElementLocator)_getLocatorDirectly(containingNode);
        if(elementLocator != null)
        {
          // first check if the caret is in the start tag
          Locator startLocator = elementLocator.getStartTagLocator();
          if(startLocator != null)
          {
            int startOffset = startLocator.getStartOffset();
            int endOffset = startLocator.getEndOffset();
            if(caretPosition > startOffset && caretPosition < endOffset)
            {
              // caret is within the start tag; check whether it is
              // within an attribute value, if the caller wants that
              if(considerAttrs)
              {
                Element element = (Element)containingNode;
                NamedNodeMap attrs = element.getAttributes();
                if(attrs != null)
                {
                  int numAttrs = attrs.getLength();
                  for(int i = 0; i < numAttrs; i++)
                  {
                    Attr attr = (Attr)attrs.item(i);
                    AttributeLocator attrLocator = (AttributeLocator)_getLocatorDirectly(attr);
                    if(attrLocator != null)
                    {
                      TextLocator valueLocator = attrLocator.getValueLocator();
                      if(valueLocator != null)
                      {
                        if(caretPosition > valueLocator.getStartOffset() &&
                           caretPosition < valueLocator.getEndOffset())
                        {
                          // caret is within the attribute value
                          int domContentPosition = _convertToDomContentPosition(valueLocator, caretPosition);

                          domPos = DomPositionFactory.createAttributePosition(attr, domContentPosition);
                          break;
                        }
                      }
                    }
                  }
                }
              }
              if(domPos == null)
              {
                // caret does not fall within an attribute value:
                // position inside the containing element
                domPos = DomPositionFactory.inside(containingNode);
              }
            }
          }
        }
      }
      // position relative to the children of the containing node
      if(domPos == null)
      {
        Node firstChild = containingNode.getFirstChild();
        if(firstChild != null)
        {
          // find the last child that ends at or before the caret
          Node nodeBeforeCaret = null;
          for(Node current = firstChild; current != null; current = current.getNextSibling())
          {
            Locator childLocator = _getLocatorDirectly(current);
            if(childLocator != null)
            {
              if(caretPosition < childLocator.getEndOffset())
              {
                break;
              }
              nodeBeforeCaret = current;
            }
          }
          if(nodeBeforeCaret != null)
          {
            // right after the last child before the caret
            domPos = DomPositionFactory.after(nodeBeforeCaret);
          }
          else
          {
            // before the first child
            domPos = DomPositionFactory.before(firstChild);
          }
        }
        else
        {
          // no children in containingNode
          domPos = DomPositionFactory.createInsideOrAfterPosition(containingNode);
        }
      }
    }

    return domPos;
  }

  protected SortedSet getSortedAttributesSet(Node node)
  {
    SortedSet set = new TreeSet(getNodeByLocatorComparator());
    NamedNodeMap attrs = node.getAttributes();

    if(attrs != null)
    {
      for(int i=0; i<attrs.getLength(); i++)
      {
        set.add(attrs.item(i));
      }
    }

    return set;
  }

  protected Comparator getNodeByLocatorComparator()
  {
    return _nodeComparatorByLocator;
  }

  //
  // hooks -- called during normal mutation event dispatch
  //

  // pass DOM changes that modify the undo stack on to the text sync, which
  // later writes them to the text buffer
  protected void handleUncommittedMutationEventHook(DomChange domChange,
                                                    MutationEvent mEvent,
                                                    boolean modifiesUndoStack)
  {
    super.handleUncommittedMutationEventHook(domChange, mEvent,
                                             modifiesUndoStack);
    if(modifiesUndoStack)
    {
      _textSync.handleChange(domChange, mEvent);
    }
  }

  protected void handleChangeRollbackPreHook(DomChange change)
  {
    super.handleChangeRollbackPreHook(change);
    _textSync.preRollbackChange(change);
  }
  protected void handleChangeRollbackPostHook(DomChange change)
  {
    super.handleChangeRollbackPostHook(change);
    _textSync.postRollbackChange(change);
  }

  // write the collected DOM changes to the text buffer and add the
  // resulting text edit to the DOM edit
  protected void handleUndoableEditHook(UndoableEdit edit)
  {
    super.handleUndoableEditHook(edit);
    if(edit instanceof DomChangesUndoableEdit)
    {
      // The flag stops the model's own buffer writes from scheduling a background reparse through
      // the buffer listener.
      _textSyncInProgress = true;
      UndoableEdit textEdit = _textSync.applyChanges();
      if(textEdit != null)
      {
        ((DomChangesUndoableEdit)edit).addSubEdit(textEdit);
      }
      // The changeId is taken after the sync writes, which marks the buffer content produced from
      // the DOM as already parsed.
      _synchedChangeCount = _textBuffer.getChangeId();
      _textSyncInProgress = false;
    }
  }

  protected void handleUndoOccuredPreHook(DomChangesUndoableEdit edit)
  {
    //
    // set flag to ensure we don't have a reentrant synchronization
    //

    _textSyncInProgress = true;
  }

  protected void handleUndoOccuredPostHook(DomChangesUndoableEdit edit)
  {
    //
    // must use synched count; avoid reparse
    //
    _synchedChangeCount = _textBuffer.getChangeId();
    _textSyncInProgress = false;
  }


  protected void handleRedoOccuredPreHook(DomChangesUndoableEdit edit)
  {
    //
    // set flag to ensure we don't have a reentrant synchronization
    //

    _textSyncInProgress = true;
  }


  protected void handleRedoOccuredPostHook(DomChangesUndoableEdit edit)
  {
    //
    // must use synched count; avoid reparse
    //

    _synchedChangeCount = _textBuffer.getChangeId();
    _textSyncInProgress = false;
  }

  //
  // abstract methods for BaseDomModel impl
  //

  protected TextBuffer getTextBuffer() { return _textBuffer; }

  // reruns the well-formedness check after top-level changes and reports
  // the new parse problems as a property change
  protected Map getExtraPropertyChanges(Node changeTarget,
                                        int changeFlags,
                                        boolean isNestedTransaction)
  {
    Logger log = getLogger();

    if(log.isLoggable(Level.FINE))
    {
      log.log(Level.FINE, "WFCheck getExtraProps: nested={0} target={1} flags={2}",
  new Object[]{Boolean.valueOf(isNestedTransaction),
                     changeTarget,
                     new Integer(changeFlags)});
    }

    // only top-level transactions with relevant changes need a WF check
    if(isNestedTransaction || (changeFlags & 0x1f) <= 0)
    {
      return null;
    }

    // skip the check if the previous WF errors are *both* non-null & empty
    // and the target is not the document, unless we're in an undo or redo
    // transaction
    List oldErrs = _wfErrors;
    // After a clean check, a non-document change can only be skipped outside undo and redo,
    // because undo or redo may bring back problems that were removed earlier.
    if(!_inUndoRedoTxn &&
       oldErrs != null &&
       oldErrs.isEmpty() &&
       changeTarget != null &&
       changeTarget.getNodeType() != Node.DOCUMENT_NODE)
    {
      if(log.isLoggable(Level.FINE))
      {
        log.log(Level.FINE,
    "WFCheck skipped: target={0} oldErrs={1} flags={2}",
    new Object[]{changeTarget, oldErrs, new Integer(changeFlags)});
      }
      return null;
    }

    // release the old problems early
    if(oldErrs != null && !oldErrs.isEmpty())
    {
      Iterator itor = oldErrs.iterator();
      while(itor.hasNext())
      {
        DomParseProblem problem = (DomParseProblem)itor.next();
        problem.dispose();
      }
    }

    _doWfCheck();

    // The result is sorted so that listeners get the problems in a stable order.
    Collections.sort(_wfErrors);

    PropertyChange change = new PropertyChange("parseProblems",
                                               oldErrs, _wfErrors);
    // The old list is passed as the old value even though its problems were already disposed
    // above.
    return Collections.singletonMap(change.getPropertyName(), change);
  }

  protected final ParserConfiguration getParserConfiguration()
  {
    // The field is read into a local once, so that a concurrent reset to null cannot happen
    // between the test and the return.
    ParserConfiguration reformatPC = _reformatPC;
    return (reformatPC != null)? reformatPC : _parserConfiguration;
  }

  protected UndoableEdit setDocTypeImpl(String qualifiedName,
                                        String publicId,
                                        String systemId)
  {
    final char quoteChar = '"';
    StringBuffer buf = new StringBuffer(300);
    buf.append("<!DOCTYPE ");
    buf.append(qualifiedName);
    // With no system id, only the name is written, and any public id is dropped after a warning,
    // because PUBLIC requires a system literal.
    if(systemId != null)
    {
      buf.append(" ");
      if(publicId != null)
      {
        // xml spec [75] ExternalID ::= 'SYSTEM' S SystemLiteral | 'PUBLIC' S PubidLiteral S SystemLiteral
        buf.append("PUBLIC ");
        buf.append(quoteChar);
        buf.append(publicId);
        buf.append(quoteChar);
      }
      else
      {
        buf.append("SYSTEM");
      }

      buf.append(" ");
      buf.append(quoteChar);
      buf.append(systemId);
      buf.append(quoteChar);
    }
    else
    {
      if(publicId != null)
      {
        getLogger().log(Level.WARNING, "Tried to set public ID to ''{0}'' with no system id!",
                                   publicId);
      }
    }
    buf.append(">");

    UndoableEdit textEdit = null;

    // The doctype text is written directly to the buffer and the DOM is then rebuilt by reparsing,
    // rather than by editing the DOM.
    _textSyncInProgress = true;
    _textBuffer.beginEdit();
    try
    {
      Locator oldDoctypeLocator = getDocumentTypeLocator();
      int insertOffset;

      if(oldDoctypeLocator != null)
      {
        // replace the old doctype with the new one
        insertOffset = oldDoctypeLocator.getStartOffset();
        _textBuffer.remove(insertOffset, oldDoctypeLocator.getLength());
      }
      else
      {
        Locator xmlDeclLocator = getXMLDeclarationLocator();

        if(xmlDeclLocator != null)
        {
          // A doctype placed after an XML declaration goes on its own line; a doctype placed at
          // offset 0 is followed by a newline instead.
          buf.insert(0, '\n');
          insertOffset = xmlDeclLocator.getEndOffset();
        }
        else
        {
          insertOffset = 0;
          buf.append('\n');
        }
      }
      _textBuffer.insert(insertOffset, buf.toString().toCharArray());
    }
    finally
    {
      // The flag is cleared before endEdit here, whereas the declaration and removal paths clear
      // it after endEdit; any listener callback from endEdit therefore sees the flag already
      // cleared on this path.
      _textSyncInProgress = false;
      textEdit = _textBuffer.endEdit();
    }

    _ensureSynchronizedImmediate();

    // return null if we didn't actually make an edit
    if(textEdit == null)
    {
      return null;
    }
    else
    {
      return new ForceReparseUndoableEditWrapper(this, textEdit);
    }
  }

  protected UndoableEdit removeDocTypeImpl()
  {
    Locator doctypeLocator = getDocumentTypeLocator();

    if(doctypeLocator != null)
    {
      // also remove anything up to the node following the doctype
      int start = doctypeLocator.getStartOffset();
      int end = doctypeLocator.getEndOffset();

      DocumentType doctype = _getDocType();
      if(doctype != null)
      {
        Node firstNode = doctype.getNextSibling();
        if(firstNode != null)
        {
          Locator firstLoc = _getLocatorDirectly(firstNode);
          if(firstLoc != null)
          {
            // The end moves to the start of the next node, which also drops the whitespace between
            // the doctype and that node.
            end = firstLoc.getStartOffset();
          }
        }
      }

      UndoableEdit edit = null;
      _textBuffer.beginEdit();
      _textSyncInProgress = true;
      try
      {
        _textBuffer.remove(start, end - start);
      }
      finally
      {
        edit = _textBuffer.endEdit();
        _textSyncInProgress = false;
      }

      if(edit != null)
      {
        _ensureSynchronizedImmediate();
        return new ForceReparseUndoableEditWrapper(this, edit);
      }
    }
    return null;
  }

  // flags the call so that __isInSetUnspecifiedAttribute() can report it
  protected Attr setUnspecifiedAttributeImpl(Element owner,
                                             String namespaceURI,
                                             String qname,
                                             String value)
  {
    _inSetUnspecifiedAttribute = true;
    try
    {
      return super.setUnspecifiedAttributeImpl(owner, namespaceURI, qname, value);
    }
    finally
    {
      _inSetUnspecifiedAttribute = false;
    }
  }

  boolean __isInSetUnspecifiedAttribute() { return _inSetUnspecifiedAttribute; }

  //
  // attach/detach text buffer listener
  //

  private void _attachTextBufferListener()
  {
    if(_textBuffer != null)
    {
      // The class is cached in a static field; a race only repeats the same lookup.
      Class c = textBufferListenerClass;
      if(c == null)
      {
        c = classForName("oracle.javatools.buffer.TextBufferListener");
        textBufferListenerClass = c;
      }
      // A weak proxy is registered, so the buffer does not keep the model alive; the proxy removes
      // itself using the named method.
      _weakTextBufferListenerWrapper =
  (TextBufferListener)WeakListenerProxy.create(c,
                                   _textBufferListener,
                                   _textBuffer,
                                   "removeTextBufferListener");
      _textBuffer.addTextBufferListener(_weakTextBufferListenerWrapper);
    }
  }

  private void _detachTextBufferListener()
  {
    if(_textBuffer != null &&
       _weakTextBufferListenerWrapper != null)
    {
      _textBuffer.removeTextBufferListener(_weakTextBufferListenerWrapper);
      _weakTextBufferListenerWrapper = null;
    }
  }

  private DocumentType _getDocType()
  {
    Document doc = getDocument();
    if(doc != null)
    {
      return doc.getDoctype();
    }
    return null;
  }

  // maps a text buffer position inside an attribute value to a position in
  // the DOM value; currently always the start of the value
  private int _convertToDomContentPosition(TextLocator textLocator,
                                           int textBufferCaretPosition)
  {
    int domContentPosition = 0;

    return domContentPosition;
  }

  // maps a text offset within the content of an attribute, text, CDATA or
  // comment node to a text buffer offset; -1 if it can't be mapped
  private int _getSubNodeTextOffset(DomPosition pos, Locator loc)
  {
    Node node = pos.getTargetNode();
    int offset = pos.getTextOffset();

    if(pos.hasAttributeQName())
    {
      // only valid if the attr is not unspecified
      Attr attr = DomUtils.getAttribute((Element)node,
                                        pos.getAttributeQName());
      if(attr == null ||
         isUnspecifiedAttribute(attr))
      {
        return -1;
      }

      node = attr;
      loc = _getLocatorDirectly(attr);
    }

    // The offset may range over 0..length of the node value, which allows a position just after
    // the last character.
    if(offset < 0 || offset > node.getNodeValue().length())
    {
      return -1;
    }


    switch(node.getNodeType())
    {
    case Node.ATTRIBUTE_NODE:
      {
        AttributeLocator al = (AttributeLocator)loc;
        TextLocator valueLoc = al.getValueLocator();
        if(valueLoc == null)
        {
          return -1;
        }
        int ret = valueLoc.getContentTextOffset(offset);
        if(ret == -1)
        {
          // was unmappable
          return ret;
        }

        // Content offsets are measured from the start of the value locator; when an opening quote
        // is present, one more character is added.
        if(al.isStartQuotePresent())
        {
          // skip the opening quote
          ret++;
        }
        return ret;
      }
    case Node.TEXT_NODE:
      return ((TextLocator)loc).getContentTextOffset(offset);

    case Node.CDATA_SECTION_NODE:
      // skip "<![CDATA["
      return loc.getStartOffset() + 9 + offset;

    case Node.COMMENT_NODE:
      // skip "<!--"
      return loc.getStartOffset() + 4 + offset;

    default:
      throw new IllegalArgumentException("no subnode location for "+pos);
    }
  }

  private Node _getNodeAtOffsetHelper(Node currentNode, int offset)
  {
    boolean locatorContainsCurrentNode = false;
    Locator currentLocator;

    if(currentNode != null)
    {
      currentLocator = _getLocatorDirectly(currentNode);

      if(currentLocator != null)
      {
        // Nodes without a locator are not pruned but are still searched through, so the Document,
        // which has none, is descended into.
        if(!currentLocator.contains(offset))
        {
          return null;
        }
        locatorContainsCurrentNode = true;
      }

      if((currentNode.getNodeType() == Node.ELEMENT_NODE) ||
         (currentNode.getNodeType() == Node.DOCUMENT_NODE))
      {
        Node child = currentNode.getFirstChild();
        Node nodeAtOffset = null;

        while(child != null)
        {
          nodeAtOffset = _getNodeAtOffsetHelper(child, offset);
          if(nodeAtOffset != null)
          {
            return nodeAtOffset;
          }

          child = child.getNextSibling();
        }
      }

      if(locatorContainsCurrentNode)
      {
        return currentNode;
      }
    }
    return null;
  }

  private Node _getNodeContainingCaretPosition(Node currentNode, int caretPosition)
  {
    boolean nodeContainsCaretPosition = false;
    Locator currentLocator;

    if(currentNode != null)
    {
      currentLocator = _getLocatorDirectly(currentNode);

      if(currentLocator != null)
      {
        // The bounds are exclusive, so a caret sitting exactly on a node boundary belongs to the
        // parent, for example a caret between two sibling elements.
        if(caretPosition <= currentLocator.getStartOffset() ||
           caretPosition >= currentLocator.getEndOffset())
        {
          return null;
        }
        nodeContainsCaretPosition = true;
      }

      if((currentNode.getNodeType() == Node.ELEMENT_NODE) ||
         (currentNode.getNodeType() == Node.DOCUMENT_NODE))
      {
        Node child = currentNode.getFirstChild();
        Node containingNode = null;

        while(child != null)
        {
          containingNode = _getNodeContainingCaretPosition(child, caretPosition);
          if(containingNode != null)
          {
            return containingNode;
          }

          child = child.getNextSibling();
        }
      }

      if(nodeContainsCaretPosition)
      {
        return currentNode;
      }
    }
    return null;
  }

  //
  // synchronization internals
  //

  private void _ensureSynchronizedImmediate()
  {
    // avoid reentrant immediate parses
    if(_immediateParseInProgress)
    {
      return;
    }

    // Text writes made by the model itself already match the DOM, so they must not cause a
    // reparse.
    if (_textSyncInProgress)
    {
      return;
    }

    try
    {
      _immediateParseInProgress = true;

      _realEnsureSynchronizedImmediate();
    }
    finally
    {
      _immediateParseInProgress = false;
    }
  }

  //
  // WARNING: be sure that content of this helper does not call back in to
  // _ensureSynchronizedImmediate (or provide some other form of preventing reentrancy)
  //

  private void _realEnsureSynchronizedImmediate()
  {
    // cancel the current background task, if there is one; we're doing it now!
    if(_currentTask != null)
    {
      _currentTask.cancel();
      _currentTask = null;
    }

    if(_isOutOfSync())
    {
      // The force flag is cleared before parsing, so a force request made during the parse is kept
      // for the next sync.
      _forceParse = false;

      Integer[] changeCounts = new Integer[2];
      changeCounts[0] = IntegerUtils.getInteger(_synchedChangeCount);

      long before = System.currentTimeMillis();

      // parse into a fresh locator manager and map
      LocatorManager manager = new LocatorManager(_textBuffer.getLineMap());
      HashMap locatorMap = new HashMap();

      Document newDocument =
        _parseCurrentTextBuffer(_parser, _textBuffer, manager,
                                locatorMap, changeCounts, getLogger());
      long after = System.currentTimeMillis();
      Logger log = getLogger();
      if(log.isLoggable(Level.FINE))
      {
        log.log(Level.FINE, "BufferDom parse time (foreground): {0}ms file={1}",
                new Object[]{new Long(after-before), this});
      }
      _changeDocument(newDocument, _parser.__getXmlDeclarationInfo(),
                      manager, locatorMap, changeCounts);
    }
  }

  //
  // the background parse, run from the UpdateTimerTask; it uses its own
  // parser, locator manager and map, so the parse itself only needs the
  // text buffer read lock, and the DOM is write-locked only while the new
  // document is installed
  //
  private void _ensureSynchronizedThreaded()
  {
    if(_isOutOfSync())
    {
      BufferDomDocumentParser parser =
        new BufferDomDocumentParser(_parser.getDOMImplementation(),
                                    _parser.getParserConfiguration(),
                                    _parser.getWhitespaceHandler());
      LocatorManager manager =
        new LocatorManager(_textBuffer.getLineMap());
      HashMap locatorMap = new HashMap();
      Integer[] changeCounts = new Integer[2];
      changeCounts[0] = IntegerUtils.getInteger(_synchedChangeCount);

      long before = System.currentTimeMillis();
      Document newDocument =
        _parseCurrentTextBuffer(parser, _textBuffer,
                                manager, locatorMap, changeCounts, getLogger());
      long after = System.currentTimeMillis();
      Logger log = getLogger();
      if(log.isLoggable(Level.FINE))
      {
    log.log(Level.FINE, "BufferDom parse time (background, thread={0}): {1}ms file={2}",
    new Object[]{Thread.currentThread(), new Long(after-before), this});
      }
      _changeDocument(newDocument, parser.__getXmlDeclarationInfo(),
                      manager, locatorMap, changeCounts);
    }
  }

  //
  // _synchedChangeCount tracks the changeId of the textBuffer that was
  // parsed to yield the current Dom; if it differs from the buffer's
  // current changeId, the two have gone out of sync.
  //
  // _forceParse is used for things like "we replaced the buffer with one
  // we've never seen before"

  private boolean _isOutOfSync()
  {
    // While a sync write is in progress the buffer changeId is changing under the model's own
    // control, so it is treated as in sync.
    if(_textSyncInProgress)
    {
      return false;
    }
    if(_forceParse)
    {
      return true;
    }
    // The buffer's changeId is compared against the one that was last parsed or written; any
    // difference, including one caused by an outside edit, means the DOM is out of sync.
    return _synchedChangeCount != _textBuffer.getChangeId();
  }

  private static Document _parseCurrentTextBuffer(BufferDomDocumentParser parser,
                            TextBuffer textBuffer,
                            LocatorManager manager,
                            HashMap locatorMap,
                            Integer[] changeCounts,
                            Logger logger)
  {
    Document document = null;

    // manager/locatorMap are for us; pre-clear 'em
    manager.clear();
    locatorMap.clear();

    try
    {
      // hold the buffer's read lock for the duration of the parse
      textBuffer.readLock();
      // The changeId is captured while the read lock is held, so it matches exactly the text that
      // gets parsed.
      changeCounts[1] = IntegerUtils.getInteger(textBuffer.getChangeId());

      if(logger.isLoggable(Level.FINER))
      {
        logger.log(Level.FINER, "About to parse; oldCount={0} newCount={1} thread={2}",
              new Object[]{changeCounts[0], changeCounts[1], Thread.currentThread().getName()});
      }

      document = parser.parse(textBuffer, manager, locatorMap);

      if(logger.isLoggable(Level.FINER))
      {
        logger.log(Level.FINER, "DONE parse; oldCount={0} newCount={1} thread={2}",
              new Object[]{changeCounts[0], changeCounts[1], Thread.currentThread().getName()});
      }

    }
    catch(Exception e)
    {
      logger.log(Level.SEVERE, "BufferDomModel Parse Failed", e);
      document = null;
    }
    finally
    {
      textBuffer.readUnlock();
    }
    return document;
  }

  //
  // installs a freshly parsed document, unless the model was synchronized
  // by someone else since the parse started
  //
  private void _changeDocument(Document document,
                               XmlDeclarationInfo xmlDecl,
                               LocatorManager manager,
                               HashMap locatorMap,
                               Integer[] changeCounts)
  {
    // debug -- make sure we've got a good registry state after a parse
    assert _assertLocatorStateAfterReparse(document, xmlDecl, manager, locatorMap);

    // The new document is installed only when no other synchronization happened since the parse
    // began; the parse started at changeCounts[0], and if _synchedChangeCount has moved on, this
    // result is stale and is dropped.
    if(changeCounts[0].intValue() == _synchedChangeCount)
    {
      // write-lock the DOM while only read-locking the text buffer
      _acquireWriteLockDirectly(false);

      // keep nested write locks from write-locking the text buffer
      _subsequentWriteLocksShouldNotWriteLockBuffer = true;

      try
      {
        // check again under the lock, in case a foreground sync got in first
        if(changeCounts[0].intValue() != _synchedChangeCount)
        {
          return;
        }

        // The recorded change count is the buffer changeId read under the read lock at the start
        // of the parse, so any edit made after that point still shows as out of sync and triggers
        // another parse.
        _synchedChangeCount = changeCounts[1];

        firePropertyChange("textBufferModified",
                           Boolean.FALSE, Boolean.TRUE);

        if(_manager != manager)
        {
          _manager.clear();
          _manager = manager;
        }

        if(_locatorMap != locatorMap)
        {
          _locatorMap.clear();
          _locatorMap = locatorMap;
        }

        _xmlDeclarationInfo = xmlDecl;

        replaceDocument(document);

        if(document != null)
        {
          _updateIndentationSize();
        }
      }
      finally
      {
        // The flag is cleared before the release so that later, unrelated write locks once again
        // write-lock the buffer.
        _subsequentWriteLocksShouldNotWriteLockBuffer = false;

        // complement of _acquireWriteLockDirectly(false)
        releaseWriteLockDirectly();
      }
    }
  }

  // recursively attach or detach the locators of a subtree
  private void _attachNodeLocators(Node node, boolean attach)
  {
    Locator locator = _getLocatorDirectly(node);
    Locator.attach(_manager, attach, locator);

    if(node.getNodeType() == Node.ELEMENT_NODE)
    {
      Node child = node.getFirstChild();

      while(child != null)
      {
        _attachNodeLocators(child, attach);
        child = child.getNextSibling();
      }

      // now attach the attributes
      Element element = (Element)node;
      NamedNodeMap attributes = element.getAttributes();

      if(attributes != null)
      {
        int numAttributes = attributes.getLength();
        Attr attr;

        for(int i=0; i<numAttributes; i++)
        {
          attr = (Attr)attributes.item(i);

          if(attr != null)
          {
            _attachNodeLocators(attr, attach);
          }
        }
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////
  /**
   * Find the level of indentation by counting the spaces between each
   * node and its parent and taking it to be the number of spaces
   * with the highest frequency
   */
  private void _updateIndentationSize()
  {
    Document doc = getDocumentInternal();
    if(doc != null)
    {
      Element root = doc.getDocumentElement();
      if(root != null)
      {
        int[] frequencies = new int[MAX_INDENT_AMOUNT];

        ElementLocator rootLocator = (ElementLocator)_getLocatorDirectly(root);

        _findIndentationSizeForChildren(root, rootLocator, frequencies);

        int maxFrequency = 0;
        int maxIndentValue = -1;

        // Slot i counts an indent of i+1 columns; on a tie the smaller indent wins. If nothing is
        // counted, the previous size is kept.
        for(int i=0; i<frequencies.length; i++)
        {
          if(frequencies[i]>maxFrequency)
          {
            maxIndentValue = i + 1;
            maxFrequency = frequencies[i];
          }
        }

        if(maxIndentValue != -1)
        {
          _indentationSize = maxIndentValue;
        }
      }
    }
  }

  private void _findIndentationSizeForChildren(Element parent,
                                               ElementLocator parentLocator,
                                               int[] frequencies)
  {
    // start at depth zero
    _findIndentationSizeForChildrenHelper(parent, parentLocator, frequencies, 0);
  }

  private void _findIndentationSizeForChildrenHelper(Element parent,
                                               ElementLocator parentLocator,
                                               int[] frequencies,
                                               int depth)
  {
    // Recursion stops at depth 8, and each parent looks at no more than 10 children, so the cost
    // stays bounded on large documents.
    if (depth >= 8)
    {
      return;
    }

    Locator parentStartLocator;

    if(parentLocator == null)
    {
      parentStartLocator = null;
      getLogger().log(Level.SEVERE, "Null locator in findIndentationSize! node={0} model={1}",
            new Object[]{parent.getNodeName(), this});
    }
    else
    {
      parentStartLocator = parentLocator.getStartTagLocator();
    }

    Node child = parent.getFirstChild();
    Locator childLocator;
    int childIndentAmount;
    int childIndex = 0;

    // examine each child to see how much indentation it has between
    // itself and its parent, but quit after MAX_NODES_TO_CHECK children

    while(child != null && childIndex < MAX_NODES_TO_CHECK)
    {
      childLocator = _getLocatorDirectly(child);

      if(child.getNodeType() == Node.ELEMENT_NODE)
      {
        Element childElem = (Element)child;
        ElementLocator childElemLocator = (ElementLocator)childLocator;

        if(parentStartLocator==null )
        {
          childIndentAmount = -1;
        }
        else
        {
          childIndentAmount = _getIndentationBetweenLocators(parentStartLocator, childElemLocator.getStartTagLocator());
        }

        _findIndentationSizeForChildrenHelper(childElem, childElemLocator, frequencies, depth + 1);
      }
      else
      {
        childIndentAmount = _getIndentationBetweenLocators(parentStartLocator, childLocator);
      }

      // Only indents from 1 to 8 are counted; a zero indent (same line) and a negative indent (a
      // child to the left of its parent) are ignored.
      if(childIndentAmount > 0 && childIndentAmount <= MAX_INDENT_AMOUNT)
      {
        frequencies[childIndentAmount - 1]++;
      }
      child = child.getNextSibling();
      childIndex++;
    }
  }

  // the indent amount is the difference between the child's column number and
  // the parent's column number.  if they're on the same line, report zero.
  private int _getIndentationBetweenLocators(Locator parent, Locator child)
  {
    if(parent.getStartLineNumber() == child.getStartLineNumber())
    {
      return 0;
    }
    // For example, a parent at column 5 and a child on a later line at column 9 give an indent of
    // 4.
    return (child.getStartColumnNumber()-parent.getStartColumnNumber());
  }

  private void _doWfCheck()
  {
    // If the check throws, an empty list is stored, which keeps _wfErrors non-null; ThreadDeath is
    // rethrown so that thread termination is not swallowed.
    List wfErrors = Collections.EMPTY_LIST;
    try
    {
      // _fresh copy_ of the wf errors
      wfErrors = _parserConfiguration.doWellFormednessCheck(this, getTextBuffer());
    }
    catch(ThreadDeath td)
    {
      throw td;
    }
    catch(Throwable t)
    {
      getLogger().log(Level.WARNING, "Exception in well-formedness check!", t);
    }
    finally
    {
      _wfErrors = wfErrors;
    }
  }

  // removes the unspecified attributes of all elements in the subtree
  private void _removeUnspecifiedAttributes(Node node)
  {
    NodeIterator itor =
      ((DocumentTraversal)DomUtils.getOwnerDocument(node)).createNodeIterator(node, NodeFilter.SHOW_ELEMENT,
                                                                              null, false);
    List attrsToRemove = new ArrayList(5);

    Node node1;
    while((node1 = itor.nextNode()) != null)
    {
      NamedNodeMap attrs = node1.getAttributes();
      if(attrs != null)
      {
        for(int i=0; i<attrs.getLength(); i++)
        {
          Attr attr = (Attr)attrs.item(i);
          if(isUnspecifiedAttribute(attr))
          {
            // removed below, so the tree isn't changed while iterating
            attrsToRemove.add(attr);
          }
        }
      }
    }

    for(int i=0; i<attrsToRemove.size(); i++)
    {
      Attr attr = (Attr)attrsToRemove.get(i);
      attr.getOwnerElement().removeAttributeNode(attr);
    }

    itor.detach();
  }

  //
  // verifies the locator registry as a whole after a reparse.
  // returns true so that it can be used as an assert argument
  //

  private static boolean _assertLocatorStateAfterReparse(Document document,
               XmlDeclarationInfo xmlDecl,
               LocatorManager manager,
               Map locatorMap)
  {
    assert document != null;
    assert manager != null;
    assert locatorMap != null;

    _assertLocatorStateForNode(document, manager, locatorMap);

    if(xmlDecl != null)
    {
      _assertLocatorOK(BufferDomDocumentParser.DECLARATION_LOCATOR_KEY, locatorMap, manager);
    }

    return true;
  }

  // utility for above
  private static void _assertLocatorStateForNode(Node node,
           LocatorManager manager,
           Map locatorMap)
  {
    _assertLocatorOK(node, locatorMap, manager);

    if(node.getNodeType() == Node.ATTRIBUTE_NODE)
    {
      // attribute children are not checked
      return;
    }

    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      _assertLocatorStateForNode(child, manager, locatorMap);
    }

    // check the attributes' locators too
    NamedNodeMap attrs = node.getAttributes();
    if(attrs != null)
    {
      for(int i=0; i<attrs.getLength(); i++)
      {
        _assertLocatorStateForNode(attrs.item(i), manager, locatorMap);
      }
    }
  }

  private static void _assertLocatorOK(Object key, Map locatorMap, LocatorManager manager)
  {
    if(key instanceof DocumentType)
    {
      // the doctype's locator is stored under a special key
      key = BufferDomDocumentParser.DOCUMENT_TYPE_LOCATOR_KEY;
    }
    else if(key instanceof Document)
    {
      // the Document itself has no locator
      return;
    }

    Object loc = locatorMap.get(key);

    assert loc != null: "locator null for key "+key;
    assert loc instanceof Locator : "locator has wrong type for key "+key;
  }

  ////////////////////////////////////////////////////////////////

  private void initializeFields()
  {
    _currentTask = null;
    _forceParse = true; // the first access must parse
    _textSyncInProgress = false;
    _immediateParseInProgress = false;
    _inUndoRedoTxn = false;
    _indentationSize = _DEFAULT_INDENTATION_SIZE;
    _xmlDeclarationInfo = null;
    _inSetUnspecifiedAttribute = false;

    _subsequentWriteLocksShouldNotWriteLockBuffer = false;

    _reformatPC = null;

    _textSync = new BufferDomTextSync(this);
    _nodeComparatorByLocator = new NodeComparatorByLocator();
    _textBufferListener = new TextBufferChangeListener();

    _domLock = new ReadWriteLock();
    _bufferWriteUnlockers = new LinkedList();
    _lockedBuffers = new LinkedList();

    _UNLOCKER_WRITE = new Runnable()
    {
      // These unlockers are created per instance because they capture the model's current
      // _textBuffer.
      public void run(){ _textBuffer.writeUnlock(); }
    };
    _UNLOCKER_READ = new Runnable()
    {
      public void run(){ _textBuffer.readUnlock(); }
    };
  }

  ////////////////////////////////////////////////////////////////////////
  private static class UpdateTimerTask extends TimerTask
  {
    public UpdateTimerTask(BufferDomModel model)
    {
      _modelRef = model.getDomModelReference();
    }

    public void run()
    {
      // The task holds only a reference to the model, so a scheduled task does not keep a
      // discarded model alive; if the model has been collected, the task does nothing.
      BufferDomModel model = (BufferDomModel)_modelRef.get();
      if(model != null)
      {
  model._ensureSynchronizedThreaded();
      }
    }

    ////////////////////////////////////////////////////////////////////////
    private final Reference /*BDM*/ _modelRef;
  }

  ////////////////////////////////////////////////////////////////////////

  /**
   * Schedules a delayed background reparse whenever the text buffer is
   * modified outside of a text sync, and reports read-only changes.
   */
  private class TextBufferChangeListener
    implements TextBufferListener
  {
    public void insertUpdate(TextBuffer buffer, int position,
           int length, char[] string)
    {
      _onTextBufferModification();
    }

    public void removeUpdate(TextBuffer buffer, int position,
           int length, char[] string)
    {
      _onTextBufferModification();
    }

    public void attributeUpdate(TextBuffer buffer, int attribute)
    {
      // attribute 2: the read-only state
      if(attribute == 2)
      {
        handleReadOnlyStatusChange();
      }
    }

    private void _onTextBufferModification()
    {
      // Edits made by the model itself are ignored; for outside edits, any pending task is
      // replaced, so a burst of typing leads to a single parse 750 ms after the last keystroke.
      if(!_textSyncInProgress)
      {
        if(_currentTask != null)
        {
          _currentTask.cancel();
        }

        _currentTask = new UpdateTimerTask(BufferDomModel.this);
        _updateTimer.schedule(_currentTask, _TIMER_DELAY);
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////

  // orders nodes by the start offset of their locators, then by the end
  // offset; nodes without a locator come first
  private class NodeComparatorByLocator implements Comparator
  {
    public int compare(Object a, Object b)
    {
      if(a == b)
      {
        return 0;
      }

      return _compare((Node)a, (Node)b);
    }

    private int _compare(Node a, Node b)
    {
      Locator aLoc = _getLocatorDirectly(a);
      Locator bLoc = _getLocatorDirectly(b);

      // A null locator sorts first, but when both are null this gives -1 both ways, so the order
      // is not symmetric.
      if(aLoc == null)
      {
        return -1;
      }
      else if(bLoc == null)
      {
        return 1;
      }

      return _compare(aLoc, bLoc);
    }

    private int _compare(Locator aLoc, Locator bLoc)
    {
      // Offsets are non-negative buffer positions, so subtracting them cannot overflow.
      int startDiff = aLoc.getStartOffset()-bLoc.getStartOffset();
      if(startDiff == 0)
      {
        return (aLoc.getEndOffset()-bLoc.getEndOffset());
      }
      else
      {
        return startDiff;
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////

  /**
   * Wraps a text buffer edit so that undoing or redoing it forces an
   * immediate reparse of the model.
   */
  private static class ForceReparseUndoableEditWrapper extends UndoableEditWrapper
  {
    public ForceReparseUndoableEditWrapper(BufferDomModel model,
                                           UndoableEdit textEdit)
    {
      _textEdit = textEdit;
      _modelRef = model.getDomModelReference();
    }

    protected UndoableEdit getBaseEdit()
    {
      return _textEdit;
    }

    public void redo() throws CannotRedoException
    {
      BufferDomModel model = (BufferDomModel)_modelRef.get();
      // If the model has been collected, only the text edit is replayed.
      if(model == null)
      {
        super.redo();
      }
      else
      {
        // Undo and redo of the raw text edit are marked as sync writes so that the listener does
        // not schedule a background task; an immediate reparse follows instead.
        model._textSyncInProgress = true;
        try
        {
          super.redo();
        }
        finally
        {
          model._textSyncInProgress = false;
        }
        model._ensureSynchronizedImmediate();
      }
    }

    public void undo() throws CannotUndoException
    {
      BufferDomModel model = (BufferDomModel)_modelRef.get();
      if(model == null)
      {
        super.undo();
      }
      else
      {
        model._textSyncInProgress = true;
        try
        {
          super.undo();
        }
        finally
        {
          model._textSyncInProgress = false;
        }
        model._ensureSynchronizedImmediate();
      }
    }

    private final UndoableEdit /*TBUE*/ _textEdit;
    private final Reference /*BDM*/ _modelRef;
  }

////////////////////////////////////////////////////////////////////////

  static Class classForName(String symbolicName)
  {
    try
    {
      return Class.forName(symbolicName);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  ////////////////////////////////////////////////////////////////////////
  // our private fields...

  // our default indentation amount if we can't figure one out
  private static final int _DEFAULT_INDENTATION_SIZE = 2;

  private volatile UpdateTimerTask /*UTT*/ _currentTask = null;
  private volatile boolean _forceParse = true;
  private volatile boolean _textSyncInProgress = false;
  private volatile int     _synchedChangeCount = 0;

  private volatile boolean _immediateParseInProgress = false;
  private volatile boolean _inUndoRedoTxn = false;

  // delay in ms before a background reparse after a buffer change
  private static final int _TIMER_DELAY = 750;

  private TextBuffer     _textBuffer;
  private int            _indentationSize;
  private LocatorManager _manager;         // _NOT_ final as threads call back in
  private HashMap /*Node or key, Locator*/  _locatorMap;
  private List         /*DomParseProblem*/     _wfErrors;
  private XmlDeclarationInfo                   _xmlDeclarationInfo;

  private boolean _inSetUnspecifiedAttribute;

  private volatile boolean _subsequentWriteLocksShouldNotWriteLockBuffer;

  // non-null only while reformatting
  private ParserConfiguration _reformatPC;

  private TextBufferListener /*TBL*/  _weakTextBufferListenerWrapper;

  private final ParserConfiguration _parserConfiguration;

  // largest indentation amount that is counted
  private static final int MAX_INDENT_AMOUNT = 8;
  // children per parent examined when guessing the indentation
  private static final int MAX_NODES_TO_CHECK = 10;

  private final BufferDomDocumentParser _parser;
  private BufferDomTextSync _textSync;

  private Comparator _nodeComparatorByLocator;

  // background parse timer shared between all instances;
  // giving the thread a name makes it easier to identify in thread dumps
  private static final Timer _updateTimer =
    new NamedTimer("BufferDomModel background parse thread", 1, true);

  private TextBufferListener _textBufferListener;

  private ReadWriteLock _domLock;
  private LinkedList /*java.lang.Runnable, _UNLOCKER_*/ _bufferWriteUnlockers;
  // the text buffer locked by each entry of _bufferWriteUnlockers
  private LinkedList /*TextBuffer*/ _lockedBuffers;

  private Runnable _UNLOCKER_WRITE;
  private Runnable _UNLOCKER_READ;

  private static Class textBufferListenerClass;
}
