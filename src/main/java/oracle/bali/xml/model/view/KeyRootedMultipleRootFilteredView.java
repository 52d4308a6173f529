package oracle.bali.xml.model.view;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.util.XmlModelUtils;

import org.w3c.dom.Node;

/**
 * A <code>XmlView</code> that returns a <code>Document</code> with multiple roots,
 * which all have a specified key. The roots are the children, with the child
 * key, of the first node having the root key. They are looked up again when
 * the model changes in a way that may affect them.
 */
public class KeyRootedMultipleRootFilteredView
  extends AbstractMultipleRootFilteredView
{
  //--------------------------------------------------------------
  //  Public
  //--------------------------------------------------------------
  /**
   * Creates a KeyRootedMultipleRootFilteredView which subdivides a child of 
   * the model's <code>Document</code> (its
   * identity is determined by <code>rootKey</code>)
   * into multiple nodes (all of which are at or are descended from those 
   * nodes identitied by <code>childKey</code>)
   * @param  rootKey  the key of the root wrapped around the virtual root
   * @param  childKey the key of the childern of the roots
   */
  public KeyRootedMultipleRootFilteredView( XmlKey rootKey,
                                            XmlKey childKey
                                          )
  {
    super();

    if (rootKey == null)
      throw new IllegalArgumentException("null root key");

    if (childKey == null)
      throw new IllegalArgumentException("null child key");

    _childKey = childKey;
    _rootKey  = rootKey;
  }

  /**
   * Creates a KeyRootedMultipleRootFilteredView which subdivides a child of 
   * the model's <code>Document</code> (its
   * identity is determined by the root name)
   * into multiple nodes (all of which are at or are descended from
   * the nodes identitied by the child name)
   * @param  rootNamespaceURI      namespace of the root wrapped around the virtual root
   * @param  rootLocalName         local name of the root wrapped around the virtual root
   * @param  childNamespaceURI     namespace of the children of the root
   * @param  childLocalName        local name of the children of the root
   */
  public KeyRootedMultipleRootFilteredView( String rootNamespaceURI,
                                            String rootLocalName,
                                            String childNamespaceURI,
                                            String childLocalName
                                          )
  {
    super();

    if (rootLocalName == null)
      throw new IllegalArgumentException("null rootLocalName");

    if (childLocalName == null)
      throw new IllegalArgumentException("null childLocalName");

    // The child key is built as a two-name path, root name then child name, so it only matches
    // children found under the root element.
    _rootKey  = ImmutableXmlKey.createElementKey(rootNamespaceURI, rootLocalName);
    List keys = new ArrayList(2);
    keys.add(_rootKey.getElementQName());
    keys.add(QualifiedName.getQualifiedName(childNamespaceURI, childLocalName));
    _childKey = ImmutableXmlKey.createElementKey(keys);
  }

  //--------------------------------------------------------------
  //  Protected
  //--------------------------------------------------------------

  /**
   * Override to update root nodes
   */
  protected Set updateRootNodes(XmlModelEvent changeEvent, Set oldRootNodes)
  {
    // Find the roots again if there is no event or no old roots, the
    // document changed, the change root is unknown, or the change affected
    // the roots.
    boolean findRoots = (changeEvent == null) ||
                        (oldRootNodes == null) ||
                        (changeEvent.getDomDocumentPropertyChange() != null) ||
                        (changeEvent.getChangeRoot() == null) ||
                        !__isDecendentOfRootNode(oldRootNodes,changeEvent.getChangeRoot());

    if (findRoots)
    {
      // A full lookup replaces the whole root set instead of patching the old one.
      return _getRoots(getBaseModel(), _rootKey, _childKey);
    }

    // Changes inside the current roots leave them in place, which avoids a lookup on every edit.
    return oldRootNodes;
  }


  //--------------------------------------------------------------
  //  Private
  //--------------------------------------------------------------
  private final XmlKey      _childKey;
  private final XmlKey      _rootKey;

  /**
   * Find roots based on keys.
   */
  private static Set _getRoots(AbstractModel model, XmlKey rootKey, XmlKey childKey)
  {
    TreeTraversal traversal = model.getTreeTraversal();
    Node tree = XmlModelUtils.findFirstNodeByKey(model,rootKey);

    // Stays null when no child matches, so callers get null rather than an empty set.
    Set rootNodes = null;
    // Only direct children of the first root-key node are examined; deeper matches are not roots.
    Node child = (tree == null) ? null : traversal.getFirstChild(tree);
    while (child != null)
    {
      XmlKey nodeKey = model.getNodeXmlKey(child);
      // The child key is the receiver of equals, so a child without a key is simply not a match.
      if (childKey.equals(nodeKey))
      {
        if (rootNodes == null)
          rootNodes = new HashSet();
        rootNodes.add(child);
      }
      child = traversal.getNextSibling(child);
    }

    return rootNodes;
  }

}
