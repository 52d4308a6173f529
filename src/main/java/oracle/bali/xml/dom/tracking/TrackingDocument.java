/*
 * Wraps a real DOM Document. Most methods first report the access through handleRead or
 * handleWrite and then forward to the wrapped document from _doc(). Element, Attr and
 * imported-node results go through createTrackingNode, and node lists are wrapped in
 * TrackingNodeList. createNodeIterator unwraps its root before delegating and wraps the real
 * iterator in TrackingNodeIterator, so nodes that come out of iteration are wrapped too. Factory
 * methods count as writes, while lookups and traversal count as reads.
 */
package oracle.bali.xml.dom.tracking;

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
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;

public class TrackingDocument extends TrackingNode
  implements DocumentTraversal, Document {
  /**
   * The handler and the real document both go to TrackingNode, which holds them for the
   * handleRead, handleWrite and getRealNode calls below.
   */
  protected TrackingDocument(TrackingEventHandler handler, Document doc) {
    super(handler, doc);
  }

  public DocumentType getDoctype() {
    handleRead();
    return _doc().getDoctype();
  }

  public DOMImplementation getImplementation() {
    handleRead();
    return _doc().getImplementation();
  }

  public Element getDocumentElement() {
    handleRead();
    // The root element comes back wrapped, so reads and writes made below it are reported as well.
    return (Element) createTrackingNode(_doc().getDocumentElement());
  }

  public Element createElement(String tagName) throws DOMException {
    // Creating a node counts as a write even before the node is attached, because the document is
    // its owner from this point.
    handleWrite();
    return (Element) createTrackingNode(_doc().createElement(tagName));
  }

  public DocumentFragment createDocumentFragment() {
    handleWrite();
    return _doc().createDocumentFragment();
  }

  public Text createTextNode(String data) {
    handleWrite();
    return _doc().createTextNode(data);
  }

  public Comment createComment(String data) {
    handleWrite();
    return _doc().createComment(data);
  }

  public CDATASection createCDATASection(String data) throws DOMException {
    handleWrite();
    return _doc().createCDATASection(data);
  }

  public ProcessingInstruction createProcessingInstruction(String target,
    String data) throws DOMException {
    handleWrite();
    return _doc().createProcessingInstruction(target, data);
  }

  public Attr createAttribute(String name) throws DOMException {
    handleWrite();
    return (Attr) createTrackingNode(_doc().createAttribute(name));
  }


  public EntityReference createEntityReference(String name)
    throws DOMException {
    handleWrite();
    return _doc().createEntityReference(name);
  }

  public NodeList getElementsByTagName(String tagname) {
    handleRead();
    // The live list from the real document is wrapped rather than copied, so later changes to the
    // tree still show through it.
    return
      new TrackingNodeList(_doc().getElementsByTagName(tagname));
  }

  public Node importNode(Node importedNode, boolean deep) throws DOMException {
    // Importing copies the node into this document, so it counts as a write. The copy comes back
    // wrapped like the other factory results.
    handleWrite();
    return createTrackingNode(_doc().importNode(importedNode, deep));
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) 
    throws DOMException {
    handleWrite();
    return (Element) createTrackingNode
      (_doc().createElementNS(namespaceURI, qualifiedName));
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName) 
    throws DOMException {
    handleWrite();
    return (Attr) createTrackingNode
      (_doc().createAttributeNS(namespaceURI, qualifiedName));
  }

  public NodeList getElementsByTagNameNS(String namespaceURI, 
    String localName) {
    handleRead();
    return new TrackingNodeList(_doc().getElementsByTagNameNS
              (namespaceURI, localName));
  }
  
  public Element getElementById(String elementId) {
    handleRead();
    // Any element found by id is wrapped before it is returned.
    return (Element) createTrackingNode(_doc().getElementById(elementId));
  }

  // ---------------------------------------------------------------------
  //  DocumentTraversal Interface
  // ---------------------------------------------------------------------

  public NodeIterator createNodeIterator(Node root,
                                         int whatToShow,
                                         NodeFilter filter,
                                         boolean entityReferenceExpansion)
    throws DOMException {
    // Building an iterator changes nothing in the tree, so it is reported as a read.
    handleRead();
    Document doc = _doc();
    // If the wrapped document does not support DOM traversal, the caller gets null and no
    // iterator.
    if (!(doc instanceof DocumentTraversal)) {
      return null;
    }
    // The real document needs the real node as its root
    if (root instanceof TrackingNode) {
      // A tracking node passed as root is swapped for its real node. A plain DOM node passed by
      // the caller is handed on unchanged.
      root =  ((TrackingNode) root).getRealNode();
    }
    
    NodeIterator ret = ((DocumentTraversal) doc).createNodeIterator
                                                       (root, whatToShow,
                                                        filter,
                                                        entityReferenceExpansion);
    
    // Wrapping the real iterator keeps every node it returns inside the tracking layer.
    return new TrackingNodeIterator(ret);
  }
  
  public TreeWalker createTreeWalker(Node root,
                                     int whatToShow,
                                     NodeFilter filter,
                                     boolean entityReferenceExpansion)
    throws DOMException {
    throw new RuntimeException("ACCESS NOT COVERED YET__________________");
  }

  /**
   * An inner class rather than a static one, so it can call the enclosing document's
   * createTrackingNode on each node it hands out. It forwards every call to the real iterator;
   * calls made through it do not go through handleRead.
   */
  public class TrackingNodeIterator implements NodeIterator {
    private final NodeIterator _real;

    public TrackingNodeIterator(NodeIterator real) {
      _real = real;
    }

    public void detach() {
      _real.detach();
    }

    public boolean getExpandEntityReferences() {
      return _real.getExpandEntityReferences();
    }

    /**
     * The filter is the one given to createNodeIterator. The real iterator applies it, so it sees
     * unwrapped nodes.
     */
    public NodeFilter getFilter() {
      return _real.getFilter();
    }

    public int getWhatToShow() {
      return _real.getWhatToShow();
    }

    public Node getRoot() {
      // The root is rewrapped, so a tracking root given to createNodeIterator does not come back
      // as the same object.
      return createTrackingNode(_real.getRoot());
    }

    public Node nextNode() {
      // Forward and backward moves both go to the real iterator, so its position is the only
      // iteration state.
      return createTrackingNode(_real.nextNode());
    }

    public Node previousNode() {
      return createTrackingNode(_real.previousNode());
    }
  }


  // ---------------------------------------------------------------------
  //  Private Helpers
  // ---------------------------------------------------------------------

  private Document _doc() {
    // Casts the wrapped node back to Document; the constructor only takes a Document.
    return (Document) getRealNode();
  }

  //----------------------------------------------------------------------
  // DOM Level 3 methods - not implemented yet.
  //----------------------------------------------------------------------
  
  public Node adoptNode(Node source) throws DOMException {
    __nyi();
    return null;
  }

  public String getDocumentURI() {
    __nyi();
    return null;
  }

  public DOMConfiguration getDomConfig() {
    __nyi();
    return null;
  }

  public String getInputEncoding() {
    __nyi();
    return null;
  }

  public boolean getStrictErrorChecking() {
    __nyi();
    return false;
  }

  public String getXmlEncoding() {
    __nyi();
    return null;
  }

  public boolean getXmlStandalone() {
    __nyi();
    return false;
  }

  public String getXmlVersion() {
    __nyi();
    return null;
  }

  public void normalizeDocument() {
    __nyi();
  }

  public Node renameNode(Node n,
                         String namespaceURI,
                         String qualifiedName) throws DOMException {       
    __nyi();
    return null;
 }

  public void setDocumentURI(String documentURI) {
    __nyi();
  }

  public void setStrictErrorChecking(boolean strictErrorChecking) {
    __nyi();
  }

  public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
    __nyi();
  }

  public void setXmlVersion(String xmlVersion) throws DOMException {
    __nyi();
  }

}
