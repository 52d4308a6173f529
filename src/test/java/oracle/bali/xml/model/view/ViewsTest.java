/*
 * Checks that the view classes of this package present the expected tree, each registered on a
 * StandaloneXmlContext through a one-off factory and rendered by _tree as a compact string. The
 * tests cover node filtering, key-rooted subtree and multiple-root views, a categorized view, and
 * a schema-driven slots folder. They also follow views as the model gains or loses nodes after the
 * view exists, and check event hooks that return null. _open can inject a MetadataProvider into
 * the model, which one test uses to supply pseudo keys.
 */
package oracle.bali.xml.model.view;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.LayeredMetadataEvaluator;
import oracle.bali.xml.metadata.MetadataFunction;
import oracle.bali.xml.metadata.MetadataProvider;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.XmlViewFactory;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.bali.xml.tools.StandaloneXmlContext;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

public class ViewsTest
{
  @Test
  public void filteredViewsShowTheNodesTheyPromise() throws Exception
  {
    XmlContext context = _open("<a><b x='1'>t<i/></b><!--c--><c><d/><d/></c></a>", null);
    // The code editor view shows every node; in this notation "b['t' i]" is b holding the text t
    // and the element i.
    assertEquals("a[b['t' i] #comment c[d d]]", _tree(context.getView(XmlUsage.XML_CODE_EDITOR)));

    NodeFilteredView elements = new NodeFilteredView();
    // SHOW_DOCUMENT is included so traversal can begin at the document node.
    elements.setWhatToShow(NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_DOCUMENT);
    // FILTER_REJECT drops b together with its subtree, so the text t and i vanish as well and only
    // "a[c[d d]]" remains.
    elements.setNodeFilter(n -> "b".equals(n.getNodeName()) ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT);
    assertEquals("a[c[d d]]", _tree(_view(context, elements)));
    // The key a/c roots the view at c, so c is the top node.
    assertEquals("c[d d]", _tree(_view(context, new KeyRootedSubtreeFilteredView(_key("a", "c")))));
    // This view shows the b that its arguments select as a root, together with its text and its
    // child i.
    assertEquals("b['t' i]", _tree(_view(context, new KeyRootedMultipleRootFilteredView(null, "a", null, "b"))));
    // The anonymous view puts the category nodes first and second under a; b is filed under first
    // and c under second, and the comment, which gets a null category, does not appear.
    assertEquals("a[first[b[i]] second[c[d d]]]", _tree(_view(context, new CategorizedView()
    {
      protected List getCategories()
      {
        return Arrays.asList("first", "second");
      }

      protected String getCategory(Node child)
      {
        return "b".equals(child.getNodeName()) ? "first" : "c".equals(child.getNodeName()) ? "second" : null;
      }

      protected List getCreationKeys(String category)
      {
        return Collections.EMPTY_LIST;
      }

      // Only a node whose parent is the document, here a, counts as the root.
      protected boolean isRootNode(XmlKey key, Node node)
      {
        return node.getParentNode() instanceof Document;
      }
    })));
  }

  @Test
  public void schemaViewsHideVirtualAttributesAndGatherSlotsInAFolder() throws Exception
  {
    XmlContext context = _openPage(null);
    // The expected tree drops title but keeps header, its item and the item's text.
    assertEquals("page[header[item['1']] body]", _tree(_view(context, new SimpleTypeElementFilteredView())));
    // header and footer are gathered under a slots folder; footer is not in the model yet still
    // appears as an empty slot, and header no longer shows at its model position.
    assertEquals("page[title['T'] body slots[footer header[item['1']]]]", _tree(_view(context, new Slots())));
  }

  @Test
  public void aMultipleRootViewFindsARootAddedLater() throws Exception
  {
    XmlContext context = _open("<a><b/><c/></a>", null);
    // The view exists before the second b is added, and after the commit it lists both roots as "b
    // b".
    XmlView view = _view(context, new KeyRootedMultipleRootFilteredView(null, "a", null, "b"));
    XmlModel model = context.getModel();
    model.startTransaction("add");
    Document document = model.getDocument();
    document.getDocumentElement().appendChild(document.createElement("b"));
    model.commitTransaction();
    assertEquals("b b", _tree(view));
  }

  @Test
  public void aMultipleRootViewWithoutItsRootNodeShowsTheRootsOnceItIsAdded() throws Exception
  {
    XmlContext context = _open("<book/>", null);
    XmlView view = _view(context, new KeyRootedMultipleRootFilteredView(_key("book", "index"),
                                                                        _key("book", "index", "entry")));
    // No index is present yet, so the view is empty; once index and entry are committed, entry
    // appears.
    assertEquals("", _tree(view));
    XmlModel model = context.getModel();
    model.startTransaction("add");
    Document document = model.getDocument();
    document.getDocumentElement().appendChild(document.createElement("index")).appendChild(
      document.createElement("entry"));
    model.commitTransaction();
    assertEquals("entry", _tree(view));
  }

  @Test
  public void aSubtreeViewTakesUpANewRootAfterItsRootIsRemoved() throws Exception
  {
    XmlContext context = _open("<book><appendix/></book>", null);
    XmlView view = _view(context, new KeyRootedSubtreeFilteredView(_key("book", "appendix")));
    XmlModel model = context.getModel();
    model.startTransaction("remove");
    Element book = model.getDocument().getDocumentElement();
    // The first child is the only appendix; a new appendix with a note is then added, and the view
    // takes it as its root.
    book.removeChild(book.getFirstChild());
    model.commitTransaction();
    model.startTransaction("add");
    book.appendChild(model.getDocument().createElement("appendix")).appendChild(
      model.getDocument().createElement("note"));
    model.commitTransaction();
    assertEquals("appendix[note]", _tree(view));
  }

  @Test
  public void insertingIntoAFakeSlotAddsTheSlotToTheModel() throws Exception
  {
    XmlContext context = _openPage(null);
    XmlView view = _view(context, new Slots());
    view.acquireReadLock();
    // The last view child of page is the slots folder, whose first child is the footer slot that
    // has no model node; the lock is released before the transaction starts.
    Node footer = view.getTreeTraversal().getLastChild(view.getDocument().getDocumentElement()).getFirstChild();
    view.releaseReadLock();
    view.startTransaction("insert");
    // Inserting into the footer slot creates footer in the model, so the code editor view then
    // shows it after header and before body.
    view.insertNodes(DomPositionFactory.inside(footer), "insert",
                     Collections.singletonList(view.getDocument().createElement("item")), false);
    view.commitTransaction();
    assertEquals("page[title['T'] body slots[footer[item] header[item['1']]]]", _tree(view));
    assertEquals("page[title['T'] header[item['1']] footer[item] body]",
                 _tree(context.getView(XmlUsage.XML_CODE_EDITOR)));
  }

  @Test
  public void hiddenPseudoKeysGetNoSlot() throws Exception
  {
    final XmlKey banner = _key("page", "banner");
    MetadataProvider provider = new MetadataProvider()
    {
      public LayeredMetadataEvaluator.MetadataInfo getMetadataInfo(Object key, Object item)
      {
        // Metadata is returned only for the hidden item on the banner key, with the value "true";
        // every other lookup gets null.
        boolean hidden = banner.equals(key) && "hidden".equals(((QualifiedName)item).getName());
        return hidden ? new LayeredMetadataEvaluator.MetadataInfo("true", null, this) : null;
      }

      public Collection getPseudoXmlKeys(Object key)
      {
        // The footer key is given the pseudo keys banner and note; every other key gets none.
        return _key("page", "footer").equals(key) ? Arrays.asList(banner, _key("page", "note")) :
          Collections.EMPTY_LIST;
      }

      public MetadataFunction getFunction(String namespace, String localName)
      {
        return null;
      }
    };
    Slots slots = new Slots();
    // banner and note join the slot names, but the hidden banner gets no slot while note is listed
    // last.
    slots.names.addAll(Arrays.asList("banner", "note"));
    assertEquals("page[title['T'] body slots[footer header[item['1']] note]]",
                 _tree(_view(_openPage(provider), slots)));
  }

  @Test
  public void hooksMayIgnoreAnEventOrRestoreNone() throws Exception
  {
    XmlContext context = _open("<a><b/></a>", null);
    XmlView ignoring = _view(context, new NodeFilteredView()
    {
      // Returning null here makes this view's listener hear noChange instead of a change.
      protected XmlModelEvent transformModelEventHook(XmlModelEvent event)
      {
        return null;
      }
    });
    XmlView restoringNone = _view(context, new NodeFilteredView()
    {
      // Returning null here still lets the listener hear modelChanged, and the tree shows the new
      // c.
      protected XmlModelEvent restorePrivateSelectionState(Object state, XmlModelEvent event)
      {
        return null;
      }
    });
    final StringBuilder heard = new StringBuilder();
    ignoring.addModelListener(new XmlModelAdapter()
    {
      public void noChange(XmlModelEvent event)
      {
        heard.append("none ");
      }
    });
    restoringNone.addModelListener(new XmlModelAdapter()
    {
      public void modelChanged(XmlModelEvent event)
      {
        heard.append("changed ");
      }
    });
    XmlModel model = context.getModel();
    model.startTransaction("add");
    Document document = model.getDocument();
    document.getDocumentElement().appendChild(document.createElement("c"));
    model.commitTransaction();
    // The expected string records noChange from the ignoring view followed by modelChanged from
    // the other view.
    assertEquals("none changed ", heard.toString());
    assertEquals("a[b c]", _tree(restoringNone));
  }

  private static class Slots extends AbstractSlotsFolderView
  {
    protected boolean isSlot(XmlKey key)
    {
      // A key is a slot only if it is non-null, is an element key, and has a local name in names.
      return key != null && key.getNodeType() == Node.ELEMENT_NODE && names.contains(key.getLocalName());
    }

    protected boolean isSlotParent(XmlKey key)
    {
      return key != null && "page".equals(key.getLocalName());
    }

    protected short acceptNode(Node node)
    {
      // Every node is accepted, so only slot gathering changes the tree.
      return NodeFilter.FILTER_ACCEPT;
    }

    /**
     * The list is mutable so that a test can add names before the view is built.
     */
    final List names = new ArrayList(Arrays.asList("header", "footer"));
  }

  private static XmlContext _openPage(MetadataProvider provider) throws Exception
  {
    // The schema is loaded from the classpath and its URL is placed in noNamespaceSchemaLocation.
    String schema = ViewsTest.class.getResource("/oracle/bali/xml/model/page.xsd").toString();
    return _open("<page xsi:noNamespaceSchemaLocation='" + schema + "'" +
                 " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
                 "<title>T</title><header><item>1</item></header><body/></page>", provider);
  }

  private static XmlContext _open(String text, final MetadataProvider provider) throws Exception
  {
    return new StandaloneXmlContext(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
    {
      // The override builds the model with the given provider, which is null for most tests.
      protected XmlModel createXmlModel()
      {
        return new XmlModel(provider);
      }
    };
  }

  /**
   * Builds an element key from a path of names with no namespace, for example _key("a", "c") for c
   * under a.
   */
  private static XmlKey _key(String... names)
  {
    List path = new ArrayList();
    for (String name : names)
      path.add(QualifiedName.getQualifiedName(null, name));
    return ImmutableXmlKey.createElementKey(path);
  }

  private static XmlView _view(XmlContext context, final XmlView view)
  {
    // Each call makes a fresh usage and the factory compares by identity, so only this usage
    // yields the view and other requests get null from it.
    final XmlUsage usage = new XmlUsage(view.getClass().getName());
    context.registerViewFactory(new XmlViewFactory()
    {
      public XmlView createView(XmlModel model, XmlUsage asked)
      {
        return (asked == usage) ? view : null;
      }
    });
    return context.getView(usage);
  }

  // the view's tree under the document, as name[children], texts quoted
  private static String _tree(XmlView view)
  {
    view.acquireReadLock();
    try
    {
      // Rendering starts at the document, so the top-level names are the document's children as
      // the view sees them.
      return _children(view.getTreeTraversal(), view.getDocument());
    }
    finally
    {
      view.releaseReadLock();
    }
  }

  private static String _children(TreeTraversal traversal, Node node)
  {
    StringBuilder children = new StringBuilder();
    // The view's traversal is used instead of the DOM, so filtered, categorized and slot nodes
    // show as the view presents them. Siblings are separated by spaces, text is quoted, and
    // children are bracketed only when present, which turns b with 't' and i into "b['t' i]".
    for (Node child = traversal.getFirstChild(node); child != null; child = traversal.getNextSibling(child))
    {
      if (children.length() > 0)
        children.append(' ');
      children.append(child.getNodeType() == Node.TEXT_NODE ? "'" + child.getNodeValue() + "'" : child.getNodeName());
      String inner = _children(traversal, child);
      if (inner.length() > 0)
        children.append('[').append(inner).append(']');
    }
    return children.toString();
  }
}
