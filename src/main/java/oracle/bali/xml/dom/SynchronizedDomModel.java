/*
 * Keeps a second DOM document that mirrors a peer DOM model. Locking, read-only state, parse
 * problems, the DOM implementation and refresh requests are all handed to the peer, while this
 * model's document is built lazily by cloning the peer's document. A listener registered on the
 * peer receives each peer mutation and, when a change object comes with it, dispatches it to a
 * per-kind handler. Each handler finds the peer node, remaps it into this document through the
 * shared context and repeats the edit there. Edits whose target has no counterpart here are
 * skipped.
 */
package oracle.bali.xml.dom;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.undo.UndoableEdit;

import oracle.bali.xml.dom.base.BaseDomModel;
import oracle.bali.xml.dom.changes.AttrAddedChange;
import oracle.bali.xml.dom.changes.AttrRemovedChange;
import oracle.bali.xml.dom.changes.AttrValueChange;
import oracle.bali.xml.dom.changes.DomChange;
import oracle.bali.xml.dom.changes.DomChangeHandler;
import oracle.bali.xml.dom.changes.NodeInsertedChange;
import oracle.bali.xml.dom.changes.NodeRemovedChange;
import oracle.bali.xml.dom.changes.NodeValueChange;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.MutationEvent;

/**
 * This class models a synchronized DOM model.  It is backed by and
 * observes a peer DOM model.  This model passively observes mutations
 * to the peer model and mirrors them in its own document.
 */
public class SynchronizedDomModel extends BaseDomModel
{
  /**
   * Create a new instance, backed by the peer model provided.
   *
   * @param peerDomModel The peer dom model to be backed by.
   */
  public SynchronizedDomModel(DomModel peerDomModel)
  {
    // Uses the peer's context, the same object whose remapNode later translates nodes between the
    // two documents in both directions.
    super(peerDomModel.getContext(), peerDomModel.getWhitespaceHandler());
    _peerDomModel = peerDomModel;
    // Registered once per instance; the document itself is cloned on first access, so peer edits
    // made before that are picked up by the clone.
    peerDomModel.addDomMutationListener(new MutationListener());
  }

  public DOMImplementation getDOMImplementation()
  {
    return _peerDomModel.getDOMImplementation();
  }

  public boolean isReadOnly()
  {
    return _peerDomModel.isReadOnly();
  }

  protected void acquireReadLockDirectly()
  {
    // Each of the four lock hooks calls the matching lock method on the peer, so a lock taken
    // through this model is the peer's lock.
    _peerDomModel.acquireReadLock();
  }

  protected void releaseReadLockDirectly()
  {
    _peerDomModel.releaseReadLock();
  }

  protected void acquireWriteLockDirectly()
  {
    _peerDomModel.acquireWriteLock();
  }

  protected void releaseWriteLockDirectly()
  {
    _peerDomModel.releaseWriteLock();
  }

  public int getLockStatus()
  {
    return _peerDomModel.getLockStatus();
  }

  public List getCurrentDomParseProblems()
  {
    return _peerDomModel.getCurrentDomParseProblems();
  }

  public FragmentParseResult parseFragment(Node contextNode,
                                           Map predefinedPrefixes,
                                           String text)
  {
    // A null contextNode passes through as null; otherwise it is remapped into the peer's document
    // before the peer parses.
    Node peerContextNode = _getPeerNode(contextNode);
    FragmentParseResult peerResult =
      _peerDomModel.parseFragment(peerContextNode,
                                  predefinedPrefixes,
                                  text);
    if (peerResult == null) return null;

    DocumentFragment peerFragment = peerResult.getDocumentFragment();
    // With no fragment there is nothing to import, so the peer's result is returned unchanged.
    if (peerFragment == null) return peerResult;

    // The import runs under this model's read lock, which is the peer's lock. A deep import copies
    // the peer fragment so its nodes are owned by this document.
    acquireReadLock();
    try
    {
      DocumentFragment ourFragment =
        (DocumentFragment)getDocument().importNode(peerFragment, true);
      return createFragmentParseResult(ourFragment);
    }
    finally
    {
      releaseReadLock();
    }
  }

  protected UndoableEdit setDocTypeImpl(String qualifiedName,
                                        String publicId,
                                        String systemId)
  {
    // TODO: implement an undoableEdit which has an ability to undo...
    // but not a redo.
    _peerDomModel.setDocType(qualifiedName, publicId, systemId);
    return null;
  }

  protected UndoableEdit removeDocTypeImpl()
  {
    // TODO: implement an undoableEdit which has an ability to undo...
    // but not a redo.
    _peerDomModel.removeDocType();
    return null;
  }

  protected void refreshModel(boolean whitespaceModeChanged)
  {
    _peerDomModel.refreshModel(whitespaceModeChanged);
  }

  public boolean needsReparse()
  {
    // Always false; refreshModel hands that work to the peer.
    return false;
  }

  protected void getTextOffsetsImpl(Node node, int[] textOffsets)
  {
    // Offsets come from the peer's text when the node has a peer counterpart; otherwise the base
    // implementation computes them.
    Node peerNode = _getPeerNode(node);
    if (peerNode != null)
    {
      _peerDomModel.getTextOffsetsImpl(peerNode, textOffsets);
    }
    else
    {
      super.getTextOffsetsImpl(node, textOffsets);
    }
  }

  protected int getTextOffsetImpl(DomPosition position)
  {
    Node flattenedNode = position.getTargetNode();
    // An equivalent position is built on the peer node so the peer computes the offset; with no
    // counterpart the result is -1.
    Node peerNode = _getPeerNode(flattenedNode);
    if (peerNode != null)
    {
      return _peerDomModel.getTextOffset(position.createDomPosition(peerNode));
    }

    // TODO: Deal with text offsets for synchronized positions.
    return -1;
  }

  protected Document getDocumentImpl()
  {
    // Null on first access and after the listener calls replaceDocument(null). If the peer has no
    // document either, nothing is cached and the next call tries again.
    Document document = getDocumentInternal();
    if (document == null)
    {
      Document peerDocument = _peerDomModel.getDocument();
      if (peerDocument != null)
      {
        // The peer's tree is copied under the peer's read lock. replaceDocument runs only after
        // that lock is released.
        _peerDomModel.acquireReadLock();
        try
        {
          document = _clonePeerDocument(peerDocument);
        }
        finally
        {
          _peerDomModel.releaseReadLock();
        }
        replaceDocument(document);
      }
    }
    return document;
  }

  protected void handlePeerMutation(DomChange change, MutationEvent mEvent)
  {
    // TODO: implement
    System.out.println(new StringBuffer().append("Peer Mutation:").append(mEvent).toString());
  }

  private Node _getPeerNode(Node node)
  {
    if (node == null) return null;
    // The target document selects the direction: passing the peer's document maps one of our nodes
    // to its peer, and the listener passes our document to map the other way.
    return getContext().remapNode(_peerDomModel.getDocument(), node);
  }

  /**
   * The DOM standard does not allow a Document node to be passed to importNode, so the copy is
   * assembled from a new document plus deep-imported children.
   */
  private Document _clonePeerDocument(Document peerDocument)
  {
    DOMImplementation implementation = getDOMImplementation();
    DocumentType peerDocumentType = peerDocument.getDoctype();
    DocumentType clonedDocumentType = null;
    if (peerDocumentType != null)
    {
      // createDocumentType takes only the name, public id and system id, so the internal subset is
      // not carried over.
      clonedDocumentType = implementation.createDocumentType(peerDocumentType.getName(),
                                                             peerDocumentType.getPublicId(),
                                                             peerDocumentType.getSystemId());
    }

    String peerPrefix = peerDocument.getPrefix();
    String peerLocalName = peerDocument.getLocalName();
    // With a prefix the name is joined with a colon: prefix "x" and local name "doc" give "x:doc".
    String peerQName = peerLocalName;
    if (peerPrefix != null)
    {
      peerQName = new StringBuffer().append(peerPrefix).append(":").append(peerLocalName).toString();
    }

    Document clonedDocument = implementation.createDocument(peerDocument.getNamespaceURI(),
                                                            peerQName,
                                                            clonedDocumentType);

    NodeList peerChildren = peerDocument.getChildNodes();
    int childCount = peerChildren.getLength();
    for (int i = 0; i < childCount; i++)
    {
      Node currPeerChild = peerChildren.item(i);
      // The doctype was already given to createDocument, so it is skipped here. Every other child,
      // such as comments, processing instructions and the root element, is deep-imported in peer
      // order.
      if (currPeerChild.getNodeType() != Node.DOCUMENT_TYPE_NODE)
      {
        Node clonedChild = clonedDocument.importNode(currPeerChild, true);
        clonedDocument.appendChild(clonedChild);
      }
    }

    return clonedDocument;
  }

  private class MutationListener implements DomChangeHandler,
                                            DomMutationListener
  {
    public void domMutated(DomModel domModel,
                           DomChange change,
                           MutationEvent mEvent)
    {
      // Three cases: a change object goes to the handler methods below; neither change nor event
      // means the peer document was replaced; an event alone goes to handlePeerMutation.
      if (change != null)
      {
        try
        {
          change.process(this);
        }
        catch (Throwable e)
        {
          // Runtime exceptions propagate to whoever mutated the peer. Checked exceptions and
          // Errors are logged at SEVERE, and that change is not mirrored.
          if (e instanceof RuntimeException)
          {
            throw (RuntimeException)e;
          }

          LogRecord record =
            new LogRecord(Level.SEVERE, "Unexpected Exception Synchronizing");
          record.setThrown(e);
          SynchronizedDomModel.this.getLogger().log(record);
        }
      }
      else if (mEvent == null)
      {
        // No change and no event: the peer document was replaced, so drop
        // our copy; it is cloned again from the peer on next access.
        SynchronizedDomModel.this.replaceDocument(null);
      }
      else
      {
        SynchronizedDomModel.this.handlePeerMutation(change, mEvent);
      }
    }

    public void handleAttrAddedChange(AttrAddedChange change)
    {
      Element peerOwner =
        change.getOwnerElement(_peerDomModel.getDocument());
      // The owner is located in the peer's current document and then remapped. Without a
      // counterpart the add is skipped, otherwise a clone of the added attribute is attached.
      Element ourOwner =
        (Element)getContext().remapNode(getDocument(), peerOwner);

      if (ourOwner != null)
      {
        DomUtils.addAttr(ourOwner, change.getAddedAttributeClone());
      }
    }

    public void handleAttrRemovedChange(AttrRemovedChange change)
    {
      Element peerOwner =
        change.getOwnerElement(_peerDomModel.getDocument());
      Element ourOwner =
        (Element)getContext().remapNode(getDocument(), peerOwner);

      if (ourOwner != null)
      {
        // Uses the change's clone of the removed attribute, since the peer's attribute is no
        // longer on its owner.
        DomUtils.removeAttr(ourOwner, change.getRemovedAttributeClone());
      }
    }

    public void handleAttrValueChange(AttrValueChange change)
    {
      Document peerDocument = _peerDomModel.getDocument();
      Element peerOwner = change.getOwnerElement(peerDocument);
      Element ourOwner =
        (Element)getContext().remapNode(getDocument(), peerOwner);

      if (ourOwner != null)
      {
        // The attribute is read from the peer only for its namespace and qualified name.
        // setAttributeNS with the same pair updates the matching attribute here to the new value.
        Attr changedAttr = change.getChangedAttr(peerDocument);
        ourOwner.setAttributeNS(changedAttr.getNamespaceURI(),
                                changedAttr.getName(),
                                change.getNewValue());
      }
    }

    public void handleNodeInsertedChange(NodeInsertedChange change)
    {
      Document peerDocument = _peerDomModel.getDocument();
      Document ourDocument = getDocument();

      Node peerInsertedNode =
        change.getNodeRef().getCorrespondingNode(peerDocument);
      // The next sibling anchors the insert. For peer children a, n, b with n inserted, b is
      // remapped to b' and n's copy goes before b' in b's parent.
      Node peerInsertedBefore = peerInsertedNode.getNextSibling();

      DomModelContext context = getContext();

      Node ourInsertedBefore;
      Node ourInsertedParent;
      if (peerInsertedBefore != null)
      {
        ourInsertedBefore = context.remapNode(ourDocument, peerInsertedBefore);
        if (ourInsertedBefore == null) return;
        ourInsertedParent = ourInsertedBefore.getParentNode();
      }
      else
      {
        // With no next sibling, the node was inserted last. The parent is remapped, and
        // insertBefore with a null reference appends.
        ourInsertedBefore = null;
        ourInsertedParent =
          context.remapNode(ourDocument, peerInsertedNode.getParentNode());
        if (ourInsertedParent == null) return;
      }

      // A deep import copies the whole inserted subtree into this document before it is placed.
      Node ourInsertedNode = ourDocument.importNode(peerInsertedNode, true);
      ourInsertedParent.insertBefore(ourInsertedNode, ourInsertedBefore);
    }

    public void handleNodeRemovedChange(NodeRemovedChange change)
    {
      Node peerRemovedNode =
        change.getNodeRef().getCorrespondingNode(_peerDomModel.getDocument());
      Node ourRemovedNode =
        getContext().remapNode(getDocument(), peerRemovedNode);

      if (ourRemovedNode != null)
      {
        // The parent is taken from our copy, not from the peer.
        Node ourRemovedParent = ourRemovedNode.getParentNode();
        ourRemovedParent.removeChild(ourRemovedNode);
      }
    }

    public void handleNodeValueChange(NodeValueChange change)
    {
      Node peerChangedNode =
        change.getNodeRef().getCorrespondingNode(_peerDomModel.getDocument());
      Node ourChangedNode =
        getContext().remapNode(getDocument(), peerChangedNode);

      if (ourChangedNode != null)
      {
        // The value is taken from the change object rather than read back from the peer node.
        ourChangedNode.setNodeValue(change.getNewValue());
      }
    }
  }

  /**
   * Set once in the constructor; every delegated call and every remap toward the peer goes through
   * it.
   */
  private final DomModel _peerDomModel;
}
