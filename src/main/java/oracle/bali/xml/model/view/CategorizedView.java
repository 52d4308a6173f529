package oracle.bali.xml.model.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;

import oracle.bali.share.nls.StringUtils;
import oracle.bali.share.util.IntegerUtils;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.dom.view.standalone.StandaloneElement;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.gui.swing.util.UIUtils;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.util.XmlCreationAction;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.NodeFilter;

/**
 * An XmlView that groups the children of the document element into
 * categories, presented as virtual ("fake") intermediate nodes.
 * <p>
 * The category nodes do not exist in the underlying model; they are
 * created by this view and exposed through its <code>TreeTraversal</code>.
 */
public abstract class CategorizedView extends SimpleTypeElementFilteredView {
  /**
   * Create a categorized view.
   */
  public CategorizedView() {
    // The traversal state is created once per view; its category nodes are built lazily on first
    // use, so getCategories is not called here.
    _before = new BeforeTraversal(this);
  }

  /**
   * {@inheritDoc}
   */
  public XmlKey getNodeXmlKey(Node n) {
    if (isCategoryNode(n)) {
      // Category nodes carry a key in the private namespace, built when the category list is first
      // created; they have no model metadata.
      return _before.getKey(n);
    }
    return super.getNodeXmlKey(n);
  }

  /**
   * {@inheritDoc}
   * Must be overridden to support category nodes.
   */
  public DomPosition viewToModel(DomPosition viewPosition) {
    if (viewPosition == null) {
      return null;
    }
    Node v = viewPosition.getTargetNode();
    Node m = viewToModel(v);
    if (m == null) {
      return null;
    }
    // Non-category nodes map to themselves, so the original position object is returned unchanged.
    if (m == v) {
      return viewPosition;
    }
    return DomPositionFactory.createDomPosition(m, viewPosition.getRelativePosition());
  }

  /**
   * {@inheritDoc}
   * Must be overridden to support category nodes.
   */
  public Node viewToModel(Node viewNode) {
    if (viewNode == null) {
      return null;
    }
    
    // Category nodes have no model counterpart, so callers must handle a null result for them.
    if (isCategoryNode(viewNode)) {
        return null;
    }
    
    return viewNode;
  }
  
  /**
   * Insert nodes into a categorized view.
   * An insertion into a category node is redirected inside the
   * document element.
   *
   * @param insertionPoint position at which nodes are added.
   * @param actionName the transaction label.
   * @param nodes the nodes to add.
   * @param selectNewNodes <code>true</code> if the new nodes should be selected, <code>false</code> otherwise.
   * @return the nodes inserted.
   * @throws XmlCommitException if the insertion cannot be committed.
   */
  public Collection insertNodes(DomPosition insertionPoint, 
                                String actionName, 
                                Collection nodes, 
                                boolean selectNewNodes) throws XmlCommitException {
    Node n = insertionPoint.getContainerNode();

    // A category has no model node to receive children, so anything dropped on it goes inside the
    // document element; the categories then regroup the nodes by getCategory.
    if (isCategoryNode(n)) {
      Node root = n.getOwnerDocument().getDocumentElement();
      insertionPoint = DomPositionFactory.inside(root);
    }
    return super.insertNodes(insertionPoint, actionName, nodes, selectNewNodes);
  }

  /**
   * {@inheritDoc}
   * Must be overridden to support category nodes.
   */
  public DomPosition convertInsertionPosition(DomPosition origPosition) {
    if (origPosition != null) {
      Node origNode = origPosition.getTargetNode();

      // Category positions are turned into positions next to real children: inside or after means
      // after the last child of the category, before means before its first child.
      if (origNode != null && isCategoryNode(origNode)) {
        if (origPosition.isInside()) {
          Node latest = _before._getLastChild(origNode);

          if (latest != null) {
            return DomPositionFactory.after(latest);
          }
        } else if (origPosition.isBefore()) {
          Node f = _before._getFirstChild(origNode);

          if (f != null) {
            return DomPositionFactory.before(f);
          }
          // An empty category borrows the end of the previous non-empty category, recursing
          // backwards until one has children.
          f = _before._getPreviousFakeChild(origNode);
          if (f != null) {
            return convertInsertionPosition(DomPositionFactory.inside(f));
          }
        } else if (origPosition.isAfter()) {
          Node latest = _before._getLastChild(origNode);

          if (latest != null) {
            return DomPositionFactory.after(latest);
          }
          // An empty category with nothing to insert after borrows the position inside the next
          // category, recursing forwards.
          latest = _before._getNextFakeChild(origNode);
          if (latest != null) {
            return convertInsertionPosition(DomPositionFactory.inside(latest));
          }
        }
        // When no neighbouring category has children, fall back to inside the document element.
        return DomPositionFactory.inside(origNode.getOwnerDocument().
                                         getDocumentElement());
      }
    }
    return super.convertInsertionPosition(origPosition);
  }

  /**
   * Override to support categorization.
   */
  public List getExtraContextMenus(DomPosition where) {
    // Holding the read lock keeps the selection and the category cache consistent while the menu
    // is built.
    acquireReadLock();
    try {
      Selection sel = getSelection();

      if (sel.size() != 1) {
        return super.getExtraContextMenus(where);
      }

      Node n = sel.getFirstSelectedNode();

      if (isCategoryNode(n)) {
        List creators = _before.getCreationKeys(n);

        if (creators == null) {
          // A category with no creation keys yields no extra menus at all, not even the inherited
          // ones.
          return Collections.EMPTY_LIST;
        }
        if (creators.size() > 0) {
          XmlKey key = (XmlKey)creators.get(0);
          // Offer a single creation action for the first creation key
          Action onlyOne = new XmlCreationAction(this, where, key);

          {
            // The insert label is formatted twice: first to get the mnemonic and plain title, then
            // wrapped in the overflow format.
            String nameRaw = getTranslatedString("INSERT_MENU_FORMAT");
            String creationMsg = FastMessageFormat.formatMessage(nameRaw, key.getLocalName());
            int mnemonic = StringUtils.getMnemonicKeyCode(creationMsg);
            String realTitle = StringUtils.stripMnemonic(creationMsg);

            nameRaw = getTranslatedString("INSERT_MENU.OVERFLOW_FORMAT");
            creationMsg = FastMessageFormat.formatMessage(nameRaw, realTitle);

            onlyOne.putValue(Action.NAME, creationMsg);
            onlyOne.putValue(Action.MNEMONIC_KEY, new Integer(mnemonic));
          }
          JMenuItem menuItem = UIUtils.createMenuItem(onlyOne);

          return Collections.singletonList(menuItem);
        }
      }
      return super.getExtraContextMenus(where);
    } finally {
      releaseReadLock();
    }
  }

  /**
   * Return the names of the categories shown as fake children of the
   * document element.
   *
   * @return a List of String category names; must not be <code>null</code>.
   */
  protected abstract List getCategories();

  /**
   * Return the category to which the given (non-category) child of the
   * document element belongs.
   * @param child a non-category node.
   * @return a category or <code>null</code> if the node has no category.
   */
  protected abstract String getCategory(Node child);

  /**
   * Return the creation keys for the children of the given category.
   *
   * @param category the category name.
   * @return a List of XmlKey; <code>Collections.EMPTY_LIST</code> if there are none.
   */
  protected abstract List getCreationKeys(String category);

  /**
   * Return whether this element is the root element of a
   * {@link org.w3c.dom.Document Document}.
   *
   * @param key model name of element
   * @param l model of element
   * @return <code>true</code> if it is, <code>false</code> otherwise.
   */
  protected abstract boolean isRootNode(XmlKey key, Node l);

  /**
   * Return the metadata item for the requested category.
   * Supported items are the short, medium and long display names and
   * the small icon.
   *
   * @param _key the metadata item name
   * @param _category the category
   * @return the metadata item or <code>null</code> if unknown
   */
  protected Object getCategoryMetadataItem(QualifiedName _key, String _category) {
    if (_SHORT_DISPLAY_NAME.equals(_key)) {
      return getCategoryShortDisplayName(_category);
    }
    if (_MEDIUM_DISPLAY_NAME.equals(_key)) {
      return getCategoryMediumDisplayName(_category);
    }
    if (_LONG_DISPLAY_NAME.equals(_key)) {
      return getCategoryLongDisplayName(_category);
    }
    if (_SMALL_ICON_NAME.equals(_key)) {
      return getCategorySmallIcon(_category);
    }
    return null;
  }

  /**
   * Return the category's short display name.
   * @param _category category name.
   * @return short display name.
   */
  protected String getCategoryShortDisplayName(String _category) {
    return _category;
  }

  /**
   * Return the category's medium display name.
   * @param _category category name.
   * @return medium display name.
   */
  protected String getCategoryMediumDisplayName(String _category) {
    return _category;
  }

  /**
   * Return the category's long display name.
   * @param _category category name.
   * @return long display name.
   */
  protected String getCategoryLongDisplayName(String _category) {
    return _category;
  }

  /**
   * Return the category's small icon.
   * @param _category category name.
   * @return small icon.
   */
  protected String getCategorySmallIcon(String _category) {
    return null;
  }

  /**
   * Return <code>true</code> if this node is a categorizing node
   * or <code>false</code> otherwise. These nodes provide
   * virtual groups for the children of the document element; since they
   * do not exist in the model, use
   * isCategoryNode to test for &quot;fake&quot; nodes.
   * @param n node.
   * @return <code>true</code> if to be considered a category node.
   */
  protected final boolean isCategoryNode(Node n) {
    return _before.isFake(n);
  }
  
  /**
   * Package-private hook so the traversal can ask the subclass whether a node is the root, using
   * the view's key for it.
   */
  final boolean __isRootNode(Node l) {
    XmlKey key = getNodeXmlKey(l);
    return isRootNode(key, l);
  }
  
  /**
   * Return whether the key is that of a category node.
   * @param key XmlKey.
   * @return <code>true</code> if to be considered a category node.
   */
  protected final boolean isCategoryNodeKey(XmlKey key) {
    return _before.isFake(key);
  }

  /**
   * {@inheritDoc}
   */
  protected XmlMetadataResolver createXmlMetadataResolver(MetadataEvaluator evaluator) {
    return new CategorizedMetadataResolver(evaluator, this);
  }

  /**
   * {@inheritDoc}
   */
  protected final MetadataEvaluator createMetadataEvaluator() {
    return new CategorizedMetadataEvaluator();
  }

  /**
   * Return a tree traversal that presents the category nodes.
   * @return a tree traversal.
   */
  protected final TreeTraversal createTreeTraversal() {
    return new Traversal(this, _before);
  }

  /**
   * {@inheritDoc}
   * Override for when there are such categorized nodes.
   */
  protected final short acceptNode(Node foreign) {
    // Category nodes are always shown; the base filter would not recognise their namespace.
    if (isCategoryNode(foreign)) {
      return NodeFilter.FILTER_ACCEPT;
    }

    switch (foreign.getNodeType()) {
    case Node.TEXT_NODE:
    case Node.CDATA_SECTION_NODE:
    case Node.COMMENT_NODE:
    case Node.PROCESSING_INSTRUCTION_NODE:
    case Node.DOCUMENT_TYPE_NODE:
      return NodeFilter.FILTER_REJECT;
    }
    if (getXmlMetadataResolver().isHidden(foreign)) {
      return NodeFilter.FILTER_REJECT;
    }
    // Hide children of the document element that belong to no category.
    Node parent = foreign.getParentNode();

    // Only direct children of the document element are categorised; those whose category is null
    // or not in getCategories are hidden.
    if (parent != null && (DomUtils.isDocument(parent.getParentNode())) && (_before.isNodeWithoutCategory(foreign) )) {
      return NodeFilter.FILTER_REJECT;
    }
    return super.acceptNode(foreign);
  }

  /**
   * {@inheritDoc}
   * Must handle notifications related to {@link CategorizedView}.
   */
  protected final XmlModelEvent transformModelEventHook(XmlModelEvent e) {
    Node changeRoot = e.getChangeRoot();
    PropertyChange newDoc = e.getDomDocumentPropertyChange();
    // A new DOM document invalidates the category nodes themselves as well as all child grouping.
    if (newDoc != null) {
      _before.updateCache(changeRoot, true);
    } else if (changeRoot != null) {
      // Structural changes only drop the grouping caches; the category nodes are kept so existing
      // view nodes stay valid.
      if (e.isDomStructureChanged() ) {
        _before.updateCache(changeRoot, false);
      }
    }
    return super.transformModelEventHook(e);
  }

  private static final class Traversal extends FilteredViewTreeTraversal {
    public Traversal(CategorizedView view, TreeTraversal beforeState) {
      super(view);
      _before = beforeState;
    }

    protected TreeTraversal getBeforeTraversal() {
      return _before;
    }

    private TreeTraversal _before;
  }

  private static final class BeforeTraversal extends TreeTraversal {
    public BeforeTraversal(XmlView v) {
      initFields();
      _view = (CategorizedView)v;
    }

    public void dispose() {
      _view = null;
    }

    public boolean isFake(Node n) {
      // Category nodes are recognised solely by their private namespace URI.
      return n == null ? false : FAKE_NAMESPACE.equals(n.getNamespaceURI());
    }

    public boolean isFake(XmlKey key) {
      return key == null ? false : FAKE_NAMESPACE.equals(key.getNamespace());
    }

    public XmlKey getKey(Node n) {
      _createFakeChildren(n);
      return (XmlKey)_keys.get(n);
    }

    public List getCreationKeys(Node n) {
      _createFakeChildren(n);
      if (_creationKeys == null) {
        _creationKeys = new HashMap(_categories.size());
      }
      List l = (List)_creationKeys.get(n);

      if (l == null) {
        l = _view.getCreationKeys(DomUtils.getLocalName(n));
        _creationKeys.put(n, l);
      }
      // An EMPTY_LIST answer is cached but reported as null, which callers read as no creation
      // actions.
      return l == Collections.EMPTY_LIST ? null : l;
    }

    public boolean isNodeWithoutCategory(Node n) {
      _createFakeChildren(n);
      return -1 == _getNodeCategoryIndex(n);
    }

    public Node getParentNode(Node n) {
      if (isFake(n)) {
        return n.getOwnerDocument().getDocumentElement();
      }
      // Element children of the document element report their category node as parent; others keep
      // their real parent.
      if (DomUtils.asElement(n) != null) {
        Element docElement = n.getOwnerDocument().getDocumentElement();

        if ((n.getParentNode() == docElement)) {
          return _findParent(n);
        }
      }
      return n.getParentNode();
    }

    public Node getFirstChild(Node n) {
      if (isFake(n)) {
        return _getFirstChild(n);
      }
      // The root element's children are the category nodes, never its real children.
      if (_view.__isRootNode(n)) {
        return _getFirstFakeChild(n);
      }
      return n.getFirstChild();
    }

    public Node getLastChild(Node n) {
      if (isFake(n)) {
        return _getLastChild(n);
      }
      if (_view.__isRootNode(n)) {
        return _getLastFakeChild(n);
      }
      return n.getLastChild();
    }

    public Node getNextSibling(Node n) {
      if (isFake(n)) {
        return _getNextFakeChild(n);
      }
      Element docElement = n.getOwnerDocument().getDocumentElement();

      // Siblings among document element children are taken within the same category, not from the
      // DOM.
      if ((n.getParentNode() == docElement)) {
        return _getNextChild(n);
      }
      return n.getNextSibling();
    }

    public Node getPreviousSibling(Node n) {
      if (isFake(n)) {
        return _getPreviousFakeChild(n);
      }
      Element docElement = n.getOwnerDocument().getDocumentElement();

      if ((n.getParentNode() == docElement)) {
        return _getPreviousChild(n);
      }
      return n.getPreviousSibling();
    }

    /**
     * All per-child caches are always cleared; the category nodes survive unless clearChildren is
     * true.
     */
    public void updateCache(Node ghost, boolean clearChildren) {
      _fakeChildToFakeChildChildren.clear();
      _childToFakeParent.clear();
      _childIsCategorized.clear();
      if (clearChildren) {
        if (_children != null) {
          _children.clear();
          _keys.clear();
          _childNameToIndex.clear();
        }
        _children = null;
      }
    }

    private void _createFakeChildren(Node n) {
      // The category nodes are built once and reused until updateCache clears them, so their
      // identity is stable between structural edits.
      if (_children == null) {
        _fakeChildToFakeChildChildren.clear();

        List cats = _view.getCategories();

        if (cats == null) {
          // A null category list is a subclass contract violation and stops the build here.
          throw new IllegalArgumentException("No categories!");
        }
        _categories = Collections.unmodifiableList(cats);
        int catsSize = _categories.size();
        // Index in _children matches the category's position in getCategories, and
        // _childNameToIndex maps each name to that index; duplicate names keep only the last
        // index.
        _children = new ArrayList(catsSize);
        _keys = new HashMap(catsSize);
        Document factory = DomUtils.getOwnerDocument(n);
        int index = 0;

        for (Iterator iter = _categories.iterator(); iter.hasNext(); ) {
          String category = (String)iter.next();
          Node catChild =
            new StandaloneElement(factory, FAKE_NAMESPACE, null, category);

          _children.add(catChild);
          _keys.put(catChild,
                    ImmutableXmlKey.createElementKey(FAKE_NAMESPACE,
                                                     category).intern());
          _childNameToIndex.put(category,
                                IntegerUtils.getInteger(index++));
        }
      }
    }

    private Node _getFirstFakeChild(Node n) {
      _createFakeChildren(n);
      // Assumes at least one category; an empty list makes these lookups throw.
      return (Node)_children.get(0);
    }

    private Node _getLastFakeChild(Node n) {
      _createFakeChildren(n);
      return (Node)_children.get(_children.size() - 1);
    }

    private Node _getNextFakeChild(Node n) {
      _createFakeChildren(n);
      Integer indexInteger =
        (Integer)_childNameToIndex.get(DomUtils.getLocalName(n));
      int index = indexInteger;

      // The last category has no next sibling; e.g. with three categories index 2 returns null.
      return index == _children.size() - 1 ? null :
             (Node)_children.get(index + 1);
    }

    private Node _getPreviousFakeChild(Node n) {
      _createFakeChildren(n);
      Integer indexInteger =
        (Integer)_childNameToIndex.get(DomUtils.getLocalName(n));
      int index = indexInteger;

      return index == 0 ? null : (Node)_children.get(index - 1);
    }

    private Node _findParent(Node n) {
      _createFakeChildren(n);
      Object existing = _childToFakeParent.get(n);

      // The parent is cached per node; uncategorised nodes cache their real parent.
      if (existing == null) {
        int categoryIndex = _getNodeCategoryIndex(n);

        if (categoryIndex == -1) {
          existing = n.getParentNode();
        } else {
          existing = _children.get(categoryIndex);
        }
        _childToFakeParent.put(n, existing);
      }
      return (Node)existing;
    }

    private int _getNodeCategoryIndex(Node foreign) {
      String category = _view.getCategory(foreign);
      int categoryIndex = category == null ? -1 : _categories.indexOf(category);

      return categoryIndex;
    }

    private Node _getFirstChild(Node fakeParent) {
      List children = _getChildren(fakeParent);

      return children.size() > 0 ? (Node)children.get(0) : null;
    }

    private Node _getLastChild(Node fakeParent) {
      List children = _getChildren(fakeParent);

      return children.size() > 0 ?
             (Node)children.get(children.size() - 1) : null;
    }

    private Node _getNextChild(Node n) {
      Node fakeParent = _findParent(n);

      if (isFake(fakeParent)) {
        List children = _getChildren(fakeParent);
        int myIndex = children.indexOf(n);

        return myIndex == children.size() - 1 ? null :
               (Node)children.get(myIndex + 1);
      } else {
        return n.getNextSibling();
      }
    }

    private Node _getPreviousChild(Node n) {
      Node fakeParent = _findParent(n);

      if (isFake(fakeParent)) {
        List children = _getChildren(fakeParent);
        int myIndex = children.indexOf(n);

        return myIndex == 0 ? null : (Node)children.get(myIndex - 1);
      } else {
        return n.getPreviousSibling();
      }
    }

    private List _getChildren(Node fakeParent) {
      List l = (List)_fakeChildToFakeChildChildren.get(fakeParent);

      if (l == null) {
        Element docElement = fakeParent.getOwnerDocument().getDocumentElement();
       
        l = _findChildren(docElement, DomUtils.getLocalName(fakeParent));
        _fakeChildToFakeChildChildren.put(fakeParent, l);
      }
      return l;
    }

    private List _findChildren(Element fakeParent, String category) {
      NodeList children = fakeParent.getChildNodes();

      if (children.getLength() == 0) {
        return Collections.EMPTY_LIST;
      }
      List l = Collections.EMPTY_LIST;

      for (int i = 0; i < children.getLength(); ++i) {
        Node n = children.item(i);
        // A child already claimed by an earlier category is skipped, so each node belongs to at
        // most one category until the cache is cleared.
        Object wasNotOwned = _childIsCategorized.get(n);

        if (wasNotOwned == null) {
          String childCat = _view.getCategory(n);

          if (category.equals(childCat)) {
            _childIsCategorized.put(n, Boolean.TRUE);
            // EMPTY_LIST is shared and immutable; a real list is allocated only when the first
            // match is found.
            if (l == Collections.EMPTY_LIST) {
              l = new ArrayList();
            }
            l.add(n);
          }
        }
      }
      return l;
    }

    private void initFields() {
      _childNameToIndex = new HashMap();
      _childIsCategorized = new HashMap();
      _childToFakeParent = new HashMap();
      _fakeChildToFakeChildChildren = new HashMap();
    }

    private List _categories;
    private List _children;
    private HashMap _keys;
    private HashMap _creationKeys;
    private HashMap _childNameToIndex;
    private HashMap _childIsCategorized;

    private HashMap _childToFakeParent;
    private HashMap _fakeChildToFakeChildChildren;
    private CategorizedView _view;
  }

  private static final String FAKE_NAMESPACE =
    "http://xmlns.oracle.com/jdev/bali/xml/model/view/categorized";

  private BeforeTraversal _before;

  // any of these properties might not be found for a category
  private static final QualifiedName _SHORT_DISPLAY_NAME =
    QualifiedName.getQualifiedName("http://xmlns.oracle.com/bali/xml/metadata", "shortDisplayName");
  private static final QualifiedName _MEDIUM_DISPLAY_NAME =
    QualifiedName.getQualifiedName("http://xmlns.oracle.com/bali/xml/metadata", "mediumDisplayName");
  private static final QualifiedName _LONG_DISPLAY_NAME =
    QualifiedName.getQualifiedName("http://xmlns.oracle.com/bali/xml/metadata", "longDisplayName");
  private static final QualifiedName _SMALL_ICON_NAME =
    QualifiedName.getQualifiedName("http://xmlns.oracle.com/bali/xml/metadata", "smallIcon");

  private class CategorizedMetadataEvaluator implements MetadataEvaluator {
    public Object getMetadataItem(Object key, Object qName, Node l) {
      XmlKey k = (XmlKey)key;

      if (isCategoryNodeKey(k)) {
        // Category keys are answered locally from the category name; other keys go to the base
        // model's evaluator.
        return getCategoryMetadataItem((QualifiedName)qName, k.getLocalName());

      }
      return getBaseModel().getXmlMetadataResolver().getMetadataEvaluator().
        getMetadataItem(key, qName, l);
    }

    public Collection getPseudoXmlKeys(Object key) {
      // Defer to the background model.
      return getBaseModel().getXmlMetadataResolver().getMetadataEvaluator().getPseudoXmlKeys(key);
    }
  }

  private class CategorizedMetadataResolver extends XmlMetadataResolver {
    public CategorizedMetadataResolver(MetadataEvaluator e, XmlView v) {
      super(e,v);
    }
    protected boolean isTransferableImpl(XmlKey key, Node l) {
      // The root and the category nodes cannot be moved, deleted, surrounded or converted.
      return this._isRootOrCategory(key, l) ? false : super.isTransferableImpl(key, l);
    }

    protected boolean isDeletableImpl(XmlKey key, Node l) {
      return this._isRootOrCategory(key, l) ? false : super.isDeletableImpl(key, l);
    }

    protected boolean isImmutableImpl(XmlKey key, Node l) {
      // Category nodes are always immutable, since they have no model node to edit.
      return CategorizedView.this.isCategoryNodeKey(key) ? true : super.isImmutableImpl(key, l);
    }

    public boolean isSurroundable(Node[] l) {
      // An empty or null selection cannot be surrounded.
      if (l == null || l.length == 0) {
        return false;
      }

      for (int i = 0; i < l.length; i++) {
        XmlKey key = getNodeXmlKey(l[i]);

        if (_isRootOrCategory(key, l[i]) ) {
          return false;
        }
      }
      return super.isSurroundable(l);
    }

    public boolean isConvertible(Node c) {
      if (c == null) {
        return false;
      }
      XmlKey key = getNodeXmlKey(c);
            
      return this._isRootOrCategory(key, c) ? false : super.isConvertible(c);
    }

    private boolean _isRootOrCategory(XmlKey key, Node l) {
      return CategorizedView.this.isRootNode(key, l) || CategorizedView.this.isCategoryNodeKey(key);
    }
  }

}
