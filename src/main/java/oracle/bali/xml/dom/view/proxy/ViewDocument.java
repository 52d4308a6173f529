/*
 * Builds a lazily filled proxy tree over a model DOM Document and shows only the model nodes that
 * a TreeWalker accepts, or every node when no walker is given. The protected calculate methods
 * work out a proxy's parent, siblings and first and last children. Each one moves the shared
 * walker to the proxied model node, takes one step, puts the walker back and wraps the result
 * through getNodeProxy. Proxies are cached in one model-to-view map, which also stores
 * DummyNode.INSTANCE for model nodes known to be hidden. modelNodeToViewNode and
 * viewNodeToModelNode convert between the two trees. After the model changes,
 * invalidateModelSubtree drops the cache and fires DOMSubtreeModified on the nearest visible node.
 */
package oracle.bali.xml.dom.view.proxy;

import java.util.HashMap;

import oracle.bali.xml.dom.util.DummyNode;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

//---------------------------------------------------------------------
/**
 * This class provides a Document view on an underlying model
 * Document.  This class does not hold the data; it only contains
 * a filter.  All data is obtained from the underlying model.
 * Therefore this class does not ensure that the contents of the view
 * are up to date; clients invalidate parts of the view, for example
 * through invalidateModelSubtree().<br>
 *
 * This class uses the W3C DOM Traversal Module's TreeWalker to implement
 * a filter view of an XML DOM.
 */
public class ViewDocument
    extends ContainerViewNode
    implements DocumentEvent, Document
{
    /**
     * The base document must also implement EventTarget, because it is cast to one so the change
     * listener can be registered for insertions, removals and attribute changes in the bubbling
     * phase (useCapture false). A null walker is accepted and means no filtering.
     */
    public ViewDocument(Document baseDocument,
                        TreeWalker walker)
    {
        super(baseDocument);

        initFields();

        // This check runs after super(baseDocument), so the superclass has already received the
        // null by the time this exception is thrown.
        if (baseDocument == null)
        {
            throw new IllegalArgumentException();
        }

        _baseDocument = baseDocument;
        // The document is its own view document, the same value that getNodeProxy and
        // modelNodeToViewNode hand to the proxies they create.
        setViewDocument(this);

        _filter = walker;

        EventTarget docEventTarget = (EventTarget)baseDocument;
        _changeListener = new DocumentChangeListener();
        docEventTarget.addEventListener("DOMNodeInserted",
                                        _changeListener,
                                        false);
        docEventTarget.addEventListener("DOMNodeRemoved",
                                        _changeListener,
                                        false);
        docEventTarget.addEventListener("DOMAttrModified",
                                        _changeListener,
                                        false);
    }

    public String getNodeName()
    {
        return "#document";
    }

    public String getNodeValue()
        throws DOMException
    {
        return null;
    }

    /**
     * Setting null is accepted as a no-op, because a document's value is always null; any other
     * value throws NO_MODIFICATION_ALLOWED_ERR.
     */
    public void setNodeValue(String nodeValue)
        throws DOMException
    {
        if (nodeValue != null)
        {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
                                   "Documents can not have node values");
        }
    }

    public short getNodeType()
    {
        return Node.DOCUMENT_NODE;
    }

    /**
     * Call this after the model changes under modelNode. It finds the nearest ancestor-or-self of
     * modelNode that has a view node, stopping before the model root, and does nothing if none is
     * found. Example: if a text node that the view hides changes, the loop climbs to its parent
     * element and invalidates that element's proxy instead.
     */
    public void invalidateModelSubtree(Node modelNode)
    {
        // Walk up the model tree until a node that is in the view is found
        Node viewNode;
        do
        {
            viewNode = modelNodeToViewNode(modelNode);
            if (viewNode == null)
            {
                modelNode = modelNode.getParentNode();
            }
        }
        // The base document is never passed to modelNodeToViewNode, since a Document's owner
        // document is null and would raise WRONG_DOCUMENT_ERR.
        while ((viewNode == null) && (modelNode != null) &&
               (modelNode != _baseDocument));

        // Clearing the whole map, not only this subtree, also drops the DummyNode markers. Nodes
        // filtered out earlier are tested again on the next lookup, and a proxy handed out before
        // this call is no longer the one returned for its model node.
        if (viewNode != null)
        {
            // Clear all the cached model/view mappings
            _modelToViewMap.clear();

            // Invalidate the cached child information of the view node.
            ((ViewNode)viewNode).invalidateChildInfo();

            // createEvent returns a ViewMutationEvent for this type. The event bubbles (true), is
            // not cancelable (false) and carries no related node, values or attribute change.
            MutationEvent event =
                (MutationEvent)createEvent("MutationEvents");
            event.initMutationEvent("DOMSubtreeModified", true, false,
                                    null, null, null, null,
                                    (short)0);

            ((EventTarget)viewNode).dispatchEvent(event);
        }
    }

    /**
     * Computes a proxy's view parent. With a walker, the walker root's parent is this document;
     * for any other node the walker's parentNode gives the nearest visible ancestor. Without a
     * walker, the plain model parent is used. A parent equal to the model document maps to this
     * view document, and any other parent goes through modelNodeToViewNode, which returns null if
     * that parent is hidden.
     */
    protected Node calculateParentNode(ViewNode proxyingNode)
    {
        Node parentNode;
        Node currentNode = proxyingNode.getProxiedNode();

        if (_filter != null)
        {
            if (currentNode == _filter.getRoot())
            {
                return this;
            }

            // The walker is shared, so its current node is saved and restored around each step;
            // otherwise the next calculation or client would continue from the wrong position.
            Node oldNode = _filter.getCurrentNode();
            _filter.setCurrentNode(currentNode);
            parentNode = _filter.parentNode();
            _filter.setCurrentNode(oldNode);
        }
        else
        {
            parentNode = currentNode.getParentNode();
        }

        if (parentNode == _baseDocument)
        {
            return this;
        }

        if (parentNode != null)
        {
            return modelNodeToViewNode(parentNode);
        }

        return null;
    }

    /**
     * Finds the next visible model sibling and wraps it with getNodeProxy under the same view
     * parent as proxyingNode; when there is no sibling the result is null. The new sibling's
     * previous-sibling link is set back to proxyingNode, so stepping back from it needs no walker
     * call.
     */
    protected Node calculateNextSibling(ViewNode proxyingNode)
    {
        Node currentNode = proxyingNode.getProxiedNode();

        if (_filter != null)
        {
            Node oldNode = _filter.getCurrentNode();
            _filter.setCurrentNode(currentNode);
            currentNode = _filter.nextSibling();
            _filter.setCurrentNode(oldNode);
        }
        else
        {
            currentNode = currentNode.getNextSibling();
        }

        // getNodeProxy assigns the parent only when it creates a proxy; a cached proxy keeps the
        // parent it already has.
        ViewNode nextSibling = getNodeProxy(
            proxyingNode.getViewDocument(),
            proxyingNode.getParentNode(),
            currentNode);

        if (nextSibling != null)
        {
            nextSibling.setPreviousSibling(proxyingNode);
        }

        return nextSibling;
    }

    /**
     * Mirrors calculateNextSibling: the walker's previousSibling is wrapped, and its next-sibling
     * link is pointed back at proxyingNode.
     */
    protected Node calculatePreviousSibling(ViewNode proxyingNode)
    {
        Node currentNode = proxyingNode.getProxiedNode();

        if (_filter != null)
        {
            Node oldNode = _filter.getCurrentNode();
            _filter.setCurrentNode(currentNode);
            currentNode = _filter.previousSibling();
            _filter.setCurrentNode(oldNode);
        }
        else
        {
            currentNode = currentNode.getPreviousSibling();
        }

        ViewNode previousSibling = getNodeProxy(
            proxyingNode.getViewDocument(),
            proxyingNode.getParentNode(),
            currentNode);

        if (previousSibling != null)
        {
            previousSibling.setNextSibling(proxyingNode);
        }

        return previousSibling;
    }

    /**
     * The child proxy gets proxyingNode itself as its parent. Its previous-sibling link is cleared
     * because nothing in the view comes before a first child.
     */
    protected Node calculateFirstChild(ViewNode proxyingNode)
    {
        Node currentNode = proxyingNode.getProxiedNode();

        if (_filter != null)
        {
            Node oldNode = _filter.getCurrentNode();
            _filter.setCurrentNode(currentNode);
            currentNode = _filter.firstChild();
            _filter.setCurrentNode(oldNode);
        }
        else
        {
            currentNode = currentNode.getFirstChild();
        }

        ViewNode firstChild = getNodeProxy(
            proxyingNode.getViewDocument(),
            proxyingNode,
            currentNode);

        if (firstChild != null)
        {
            firstChild.setPreviousSibling(null);
        }

        return firstChild;
    }

    /**
     * Same as calculateFirstChild at the other end: the last child's next-sibling link is set to
     * null.
     */
    protected Node calculateLastChild(ViewNode proxyingNode)
    {
        Node currentNode = proxyingNode.getProxiedNode();

        if (_filter != null)
        {
            Node oldNode = _filter.getCurrentNode();
            _filter.setCurrentNode(currentNode);
            currentNode = _filter.lastChild();
            _filter.setCurrentNode(oldNode);
        }
        else
        {
            currentNode = currentNode.getLastChild();
        }

        ViewNode lastChild = getNodeProxy(
            proxyingNode.getViewDocument(),
            proxyingNode,
            currentNode);

        if (lastChild != null)
        {
            lastChild.setNextSibling(null);
        }

        return lastChild;
    }

    /**
     * Returns the cached proxy for proxiedNode, or creates one of the class that matches its DOM
     * node type, records it in the map and returns it; null input gives null. Parent and view
     * document are set only on creation. An unknown node type throws IllegalStateException.
     */
    protected ViewNode getNodeProxy(ViewDocument document,
                                    Node parentNode,
                                    Node proxiedNode)
    {
        if (proxiedNode == null)
        {
            return null;
        }

        ViewNode viewNode = (ViewNode)_modelToViewMap.get(proxiedNode);

        if (viewNode == null)
        {
            switch (proxiedNode.getNodeType())
            {
                case Node.ATTRIBUTE_NODE :
                    viewNode = new ViewAttr(proxiedNode);
                    break;
                case Node.CDATA_SECTION_NODE :
                    viewNode = new ViewCDATASection(proxiedNode);
                    break;
                case Node.COMMENT_NODE :
                    viewNode = new ViewComment(proxiedNode);
                    break;
                // Fragment and document nodes are never children, so they get no proxy.
                case Node.DOCUMENT_FRAGMENT_NODE :
                    break;
                case Node.DOCUMENT_NODE :
                    break;
                case Node.DOCUMENT_TYPE_NODE :
                    viewNode = new ViewDocumentType(proxiedNode);
                    break;
                case Node.ELEMENT_NODE :
                    viewNode = new ViewElement(proxiedNode);
                    break;
                case Node.ENTITY_NODE :
                    viewNode = new ViewEntity(proxiedNode);
                    break;
                case Node.ENTITY_REFERENCE_NODE :
                    viewNode = new ViewEntityReference(proxiedNode);
                    break;
                case Node.NOTATION_NODE :
                    viewNode = new ViewNotation(proxiedNode);
                    break;
                case Node.PROCESSING_INSTRUCTION_NODE :
                    viewNode = new ViewProcessingInstruction(proxiedNode);
                    break;
                case Node.TEXT_NODE :
                    viewNode = new ViewText(proxiedNode);
                    break;
                default :
                    throw new IllegalStateException(
                        "Unknown node type:" + proxiedNode.getNodeType());
            }

            viewNode.setParentNode(parentNode);
            viewNode.setViewDocument(document);
            _modelToViewMap.put(proxiedNode, viewNode);
        }

        return viewNode;
    }

    public Node getParentNode()
    {
        return null;
    }

    protected Node getProxiedNode()
    {
        return getProxiedDocument();
    }

    protected Document getProxiedDocument()
    {
        return _baseDocument;
    }

    /**
     * Doctype and implementation come straight from the model document, so the doctype returned is
     * the model object, not a view proxy.
     */
    public DocumentType getDoctype()
    {
        return getProxiedDocument().getDoctype();
    }

    public DOMImplementation getImplementation()
    {
        return getProxiedDocument().getImplementation();
    }

    /**
     * The view's first Element child is taken to be the document element. Other visible children
     * before it are skipped.
     */
    public Element getDocumentElement()
    {
        Node child = getFirstChild();
        // Returns null when the view shows no Element at the top level.
        while ((child != null) && (child.getNodeType() != Node.ELEMENT_NODE))
        {
            child = child.getNextSibling();
        }
        return (Element)child;
    }

    /**
     * The node factories, importNode and the lookup methods getElementsByTagName,
     * getElementsByTagNameNS and getElementById all throw INVALID_ACCESS_ERR. The view gets nodes
     * only by wrapping model nodes.
     */
    public Element createElement(String tagName)
        throws DOMException
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public DocumentFragment createDocumentFragment()
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public Text createTextNode(String data)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    /**
     * Only "MutationEvents" is supported; it returns the ViewMutationEvent that
     * invalidateModelSubtree casts and initializes. Any other type gives null.
     */
    public Event createEvent(String eventType)
        throws DOMException
    {
        if ("MutationEvents".equals(eventType))
        {
            return new ViewMutationEvent();
        }
        return null;
    }

    public Comment createComment(String data)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public CDATASection createCDATASection(String data)
        throws DOMException
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public ProcessingInstruction createProcessingInstruction(String target,
                                                             String data)
        throws DOMException
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public Attr createAttribute(String name)
        throws DOMException
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public EntityReference createEntityReference(String name)
        throws DOMException
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public NodeList getElementsByTagName(String tagname)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public Node importNode(Node importedNode, boolean deep)
        throws DOMException
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public Element createElementNS(String namespaceURI, String qualifiedName)
        throws DOMException
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName)
        throws DOMException
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI,
                                           String localName)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    public Element getElementById(String elementId)
    {
        throw new DOMException(DOMException.INVALID_ACCESS_ERR,
                               _ERR_MESSAGE);
    }

    // Listener for changes in the model document
    ///////////////////////////////////////////////////////////////////////
    private class DocumentChangeListener
        implements EventListener
    {
        /**
         * Receives the insertion, removal and attribute-change events registered on the model
         * document in the constructor, and branches on the event type string.
         */
        public void handleEvent(Event event)
        {
            String eventType = event.getType();

            if ("DOMNodeRemoved".equals(eventType))
            {
                MutationEvent mEvent = (MutationEvent)event;
            }
            else if (("DOMNodeInserted".equals(eventType)) ||
                     ("DOMAttrModified".equals(eventType)))
            {
            }
        }
    }

    /**
     * Decides whether a model node appears in the view. Without a walker every node does. A cached
     * proxy means yes and a DummyNode marker means no. Otherwise the node must pass the walker's
     * whatToShow mask and its NodeFilter, and it must either be the walker root or have a walker
     * parent that is itself in view, checked recursively up to the root.
     */
    private boolean _isModelNodeInView(Node modelNode)
    {
        // does node pass filter test?
        // 1) node type in expected types and
        // 2) node matches custom filter and
        // 3) parent chain is in view tree
        if (_filter == null)
        {
            return true;
        }

        Node viewNode = (Node)_modelToViewMap.get(modelNode);
        if (viewNode == DummyNode.INSTANCE)
        {
            return false;
        }

        if (viewNode != null)
        {
            return true;
        }

        short nodeType = modelNode.getNodeType();
        int shownNodeTypes = _filter.getWhatToShow();

        // DOM Traversal SHOW_* flags sit at bit (nodeType - 1). An ELEMENT_NODE (1) tests mask 1,
        // which is SHOW_ELEMENT, and a COMMENT_NODE (8) tests 1 << 7 = 128, which is SHOW_COMMENT.
        int typeMask = 1 << (nodeType - 1);
        if ((shownNodeTypes & typeMask) == 0)
        {
            return false;
        }

        NodeFilter walkerFilter = _filter.getFilter();
        // Both FILTER_SKIP and FILTER_REJECT count as not in view here.
        if ((walkerFilter != null) &&
            (walkerFilter.acceptNode(modelNode) != NodeFilter.FILTER_ACCEPT))
        {
            return false;
        }

        // Now, does the parent chain go back to the view root?
        if (modelNode == _filter.getRoot())
        {
            return true;
        }

        Node oldNode = _filter.getCurrentNode();
        _filter.setCurrentNode(modelNode);
        // The walker's parentNode returns the nearest visible ancestor inside the root, or null
        // when there is none, which marks the node as outside the view.
        Node parentNode = _filter.parentNode();
        _filter.setCurrentNode(oldNode);

        if (parentNode == null)
        {
            return false;
        }

        return _isModelNodeInView(parentNode);
    }

    /**
     * Maps a model node to its view proxy, or to null when the filter hides it. The node must
     * belong to the model document, or WRONG_DOCUMENT_ERR is thrown. Results are cached: hidden
     * nodes are stored as DummyNode.INSTANCE so later calls skip the filter test.
     */
    public Node modelNodeToViewNode(Node modelNode)
        throws DOMException
    {
        Document nodeDocument = modelNode.getOwnerDocument();
        if (nodeDocument != _baseDocument)
        {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                                   "Not model document:" + nodeDocument);
        }

        Node viewNode = (Node)_modelToViewMap.get(modelNode);
        if (viewNode == null)
        {
            if (_isModelNodeInView(modelNode))
            {
                // Proxies created on this path get DummyNode.INSTANCE as a placeholder parent,
                // since the view parent is not computed here.
                viewNode = getNodeProxy(this, DummyNode.INSTANCE, modelNode);
            }
            else
            {
                viewNode = DummyNode.INSTANCE;
                _modelToViewMap.put(modelNode, viewNode);
            }
        }

        return (viewNode != DummyNode.INSTANCE) ? viewNode : null;
    }

    /**
     * Accepts only nodes whose owner document is this view, otherwise it throws
     * WRONG_DOCUMENT_ERR, and returns the model node the proxy wraps.
     */
    public Node viewNodeToModelNode(Node viewNode)
    {
        Document nodeDocument = viewNode.getOwnerDocument();
        if (nodeDocument != this)
        {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
                                   "Not view document:" + nodeDocument);
        }

        ViewNode proxy = (ViewNode)viewNode;
        return proxy.getProxiedNode();
    }

    /**
     * Dispatch is handed to the event itself: it must be a ViewEvent, and the result is whatever
     * its __doDefault returns.
     */
    protected boolean dispatchEvent(Node viewNode, Event evt)
    {
        ViewEvent event = (ViewEvent)evt;
        return event.__doDefault();
    }

    private void initFields()
    {
        _modelToViewMap = new HashMap();
    }

    /**
     * These DOM Level 3 Document methods call __nyi() and then return null, false or nothing.
     */
    public Node adoptNode(Node source) throws DOMException
    {
      __nyi();
      return null;
    }
    public String getDocumentURI() { __nyi(); return null; }
    public DOMConfiguration getDomConfig() { __nyi(); return null; }
    public String getInputEncoding() { __nyi(); return null; }
    public boolean getStrictErrorChecking() { __nyi(); return false; }
    public String getXmlEncoding() { __nyi(); return null; }
    public boolean getXmlStandalone() { __nyi(); return false; }
    public String getXmlVersion() { __nyi(); return null; }
    public void normalizeDocument() { __nyi(); }
    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException
    {
      __nyi();
      return null;
    }
    public void setDocumentURI(String documentURI) { __nyi(); }
    public void setStrictErrorChecking(boolean strictErrorChecking) { __nyi(); }
    public void setXmlStandalone(boolean xmlStandalone) throws DOMException { __nyi(); }
    public void setXmlVersion(String xmlVersion) throws DOMException { __nyi(); }

    /**
     * The model document. All view data is read from it, and identity checks against it mark the
     * top of the view.
     */
    private Document       _baseDocument;
    /**
     * May be null, meaning no filtering. Its current node is shared state that each navigation
     * step moves and then restores.
     */
    private TreeWalker     _filter;
    private static final String _ERR_MESSAGE = "Not implemented yet";

    /**
     * The listener object registered on the model document for the three mutation event types.
     */
    private DocumentChangeListener _changeListener;
    /**
     * Maps a model node to its ViewNode proxy, or to DummyNode.INSTANCE for a node known to be
     * hidden; invalidateModelSubtree clears it as a whole.
     */
    private HashMap        _modelToViewMap;
}
