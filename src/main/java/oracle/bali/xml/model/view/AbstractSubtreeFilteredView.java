package oracle.bali.xml.model.view;

import java.util.HashMap;
import java.util.Map;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlModelEvent;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Class AbstractSubtreeFilteredView is an abstract FilteredView that uses a
 * well-defined element of an XML tree as its document element.
 * Subclasses need only implement the updateRootNode() method, which
 * allows a custom implementation to return the document element of
 * the filtered tree. This node must be in the underlying model.
 * This implementation will control view traversal and updates such
 * that only the subtree beneath the document element as well as the path
 * to the root are visible.
 * <p>
 * A custom view for which this class should be extended will likely need
 * to implement the acceptNodeInSubtree() method, which is equivalent to the
 * acceptNode() method found in FilteredView.  By the time that
 * acceptNodeInSubtree() is called, the test node has already passed the
 * subtree check against the document element.  A custom view should
 * implement accept/reject logic in this method.
 */
public abstract class AbstractSubtreeFilteredView extends FilteredView {
  /**
   * Create an instance of AbstractSubtreeFilteredView.  As this class
   * implicitly depends on a non-null base model to function, rather
   * than passing the base model to the constructor we require that
   * a base model is attached before proper functioning.
   */
  public AbstractSubtreeFilteredView() {
    // This runs before any base model is attached, so the view rejects every node until
    // baseModelAttached() computes a root.
    initialize();
  }

  /**
   * Implementation of FilteredView.transformModelEventHook().  This
   * listens for model changes to detect when the underlying document element
   * has been changed. When the DOM tree changed, the #updateRootNode() method
   * will be called to get the possibly new document element. When the
   * document element or the DOM structure has changed, the local cache is
   * cleared.
   */
  protected XmlModelEvent transformModelEventHook(
    XmlModelEvent modelChangeEvent) {
    // update document element
    if (modelChangeEvent.isDomTreeChanged()) {
      // check if document element changed out underneath us by asking
      // a subclass for the updated document element
      Node oldRoot = _root;
      // The subclass receives the previous root, so it can return that same node to signal that
      // nothing changed.
      _root = updateRootNode(modelChangeEvent, oldRoot);
      // Reference comparison is enough here, because the cache keys nodes by identity. A structure
      // change clears the cache even when the root is unchanged, since cached results depend on
      // how each node is placed relative to the root.
      if ((oldRoot != _root) || modelChangeEvent.isDomStructureChanged()) {
        // clear cache when root node or dom structure changes
        _clearCache();
      }
    }

    // perform superclass transformation
    XmlModelEvent returnedEvent =
      super.transformModelEventHook(modelChangeEvent);
    // The root and cache are updated before the superclass transforms the event. Any acceptNode()
    // calls made during that transformation therefore see the new root.
    return returnedEvent;
  }

  /**
   * Return the document element of the view. Subclasses must
   * implement this method; it is not cached and in fact will be called
   * whenever the DOM tree of the underlying model changes and when a base
   * model is attached. This allows subclasses to return the document
   * element that is appropriate for what ever state the underlying model
   * is in.
   * <p>
   * This method is allowed to return null to indicate that the document
   * root doesn't currently exist. In that case the view rejects every node.
   * <p>
   * If an identical node element is returned as the previous call to this
   * method, the event parameter will be analyzed to determine whether or
   * not to clear the structure cache. If the event parameter is null
   * (the base model was attached), the structure cache will always be
   * cleared.
   * @param modelChangeEvent XmlModelEvent currently being processed.
   *   May be null.
   * @param oldRoot previous root node. may be null.
   * @return Node representing the document element, or null if the document
   *   element doesn't currently exist.
   */
  abstract protected Node updateRootNode(XmlModelEvent modelChangeEvent,
                                         Node oldRoot);

  /**
   * Method called by acceptNode() that a subclass can implement to perform
   * node accept/reject logic on a node that has passed the subtree check
   * and is neither the root nor a document node.  If not overriden by a
   * subclass, this method returns NodeFilter.FILTER_ACCEPT.
   * @param node test node.
   * @return NodeFilter.FILTER_ACCEPT, NodeFilter.FILTER_SKIP or
   *   NodeFilter.FILTER_REJECT
   */
  protected short acceptNodeInSubtree(Node node) {
    return NodeFilter.FILTER_ACCEPT;
  }

  /**
   * Implementation of FilteredView.acceptNode().  Rejects every node when
   * there is no root; otherwise applies the subtree check and, for accepted
   * nodes other than the root or a document node, acceptNodeInSubtree().
   */
  protected final short acceptNode(Node node) {
    // This check must come before the cache lookup. Otherwise _isRootOrDocNode() would match a
    // null node against the null root, and DomUtils would be handed a null root.
    if (_root == null) {
      // if we couldn't compute a root node, reject everything
      return NodeFilter.FILTER_REJECT;
    }

    // use cache to test node
    short initialRet = _acceptNodeUnderSubtree(node);

    // if node was accepted and node is not root or document, call
    // acceptNodeInSubtree()
    if (initialRet == NodeFilter.FILTER_ACCEPT &&
        !_isRootOrDocNode(node)) {
      // The root and document nodes bypass this hook. A subclass therefore cannot hide them, and
      // the path from them down to the subtree stays visible.
      return acceptNodeInSubtree(node);
    }
    else {
      // This returns either FILTER_SKIP or FILTER_ACCEPT. It returns FILTER_ACCEPT only for the
      // root or a document node, which are never passed to acceptNodeInSubtree().
      return initialRet;
    }
  }

  protected void baseModelAttached() {
    super.baseModelAttached();
    // A null event tells updateRootNode() that a base model is being attached rather than a change
    // being processed. The cache is cleared without condition because any earlier results belong
    // to a different model.
    _root = updateRootNode(null, _root);
    _clearCache();
  }

  /**
   * Utility method to determine if input node is the root node or a document
   * node.
   * @param node test node
   */
  private boolean _isRootOrDocNode(Node node) {
    // Document nodes are treated like the root, so traversal can always begin at the top of the
    // tree.
    return (node == _root) || (node.getNodeType() == Node.DOCUMENT_NODE);
  }

  /**
   * Utility method to classify the input node relative to the root node of
   * the view. If node is root or a document node, the return value is
   * NodeFilter.FILTER_ACCEPT. Otherwise, the return value is
   * NodeFilter.FILTER_SKIP or NodeFilter.FILTER_ACCEPT depending on the
   * descendant relation between the node and the root; unrelated nodes
   * are skipped.
   * <p>
   * Results are cached for each call into this method, which allows
   * multiple calls to be made on the same node to potentially
   * return quicker.
   * @param node Node to test
   * @return NodeFilter.FILTER_ACCEPT or NodeFilter.FILTER_SKIP.
   */
  private short _acceptNodeUnderSubtree(Node node) {
    // compute filter state and store into cache
    Short consumingRet;

    // if actual result already cached, use it
    Short cachedRet = (Short)_cache.get(node);
    // Cached results remain valid only until _clearCache() runs. Every path that can change _root
    // or the DOM structure must clear the cache before acceptNode() is called again.
    if (cachedRet != null) {
      consumingRet = cachedRet;
    }
    else {
      // compute consuming node outcome
      if (_isRootOrDocNode(node)) {
        consumingRet = _ACCEPT;
      }
      else if (DomUtils.isDescendant(_root, node)) {
        // When the first descendant test holds, the node is skipped rather than accepted, so
        // acceptNodeInSubtree() is never consulted for it. Because the tests run in this order, a
        // node that would satisfy both of them is always skipped.
        consumingRet = _SKIP;
      }
      else if (DomUtils.isDescendant(node, _root)) {
        consumingRet = _ACCEPT;
      }
      else {
        consumingRet = _SKIP;
      }

      // store to cache
      _cache.put(node, consumingRet);
    }

    // return result
    return consumingRet.shortValue();
  }

  /**
   * Clears locally cached information.  This method must be called
   * every time the document node in the underlying model changes.
   */
  private void _clearCache() {
    _cache.clear();
  }

  /**
   * Called by the constructor to perform initialization.
   */
  private void initialize() {
    _root = null;
    // The map is keyed by node identity and holds only the shared _ACCEPT and _SKIP instances.
    _cache = new HashMap();
  }
  /**
   * Root node of this view.  When <tt>null</tt> this view will reject
   * every node.
   */
  private Node _root;
  /** Local node acceptance cache. */
  private Map _cache;
  /** FILTER_ACCEPT used for caching. */
  private static final Short _ACCEPT = new Short(NodeFilter.FILTER_ACCEPT);
  /** FILTER_SKIP used for caching. */
  private static final Short _SKIP = new Short(NodeFilter.FILTER_SKIP);
  /** FILTER_REJECT used for caching.  */
  private static final Short _REJECT = new Short(NodeFilter.FILTER_REJECT);
}
