package oracle.bali.xml.model.view;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.util.XmlModelUtils;

import org.w3c.dom.Node;

/**
 * A <code>XmlView</code> that returns a <code>Document</code> which has as its
 * root a subtree which has a specified key. The root is looked up again when
 * the model changes in a way that may affect it.
 */
public class KeyRootedSubtreeFilteredView
  extends AbstractSubtreeFilteredView
{
  //--------------------------------------------------------------
  //  Public
  //--------------------------------------------------------------

  /**
   * Construct a KeyRootedSubtreeFilteredView over a model using the specified
   * <code>key</code>
   * @param  key the key for the subtree for the <code>Document</code> on this view.
   */
  public KeyRootedSubtreeFilteredView( XmlKey key )
  {
    super();

    if (key == null)
      throw new IllegalArgumentException("null key");

    _rootKey = key;
  }

  /**
   * Construct a KeyRootedSubtreeFilteredView over a model using the element
   * key for the specified name
   * @param  namespaceURI  the namespace of the element to root this subtree filter view at
   * @param  localName     the local name of the element to root this subtree filter view at
   */
  public KeyRootedSubtreeFilteredView( String namespaceURI, String localName )
  {
    this(ImmutableXmlKey.createElementKey(namespaceURI, localName));
  }


  /**
   * Override to update root nodes
   */
  protected Node updateRootNode( XmlModelEvent changeEvent, Node oldRootNode )
  {
    // Find the root again if there is no event or no old root, the
    // document changed, the change root is unknown, or the change affected
    // the root.
    boolean findRoot = (changeEvent == null) ||
                       (oldRootNode == null) ||
                       (changeEvent.getDomDocumentPropertyChange() != null) ||
                       (changeEvent.getChangeRoot() == null) ||
                       !DomUtils.isDescendant(changeEvent.getChangeRoot(), oldRootNode);

    if(findRoot)
    {
      // May return null when no node has the key; the next event will then search again because
      // the old root is null.
      return XmlModelUtils.findFirstNodeByKey(getBaseModel(), _rootKey);
    }

    // Edits inside the old root cannot move or remove it, so the cached node is kept.
    return oldRootNode;
  }


  //--------------------------------------------------------------
  //  Private
  //--------------------------------------------------------------
  private final XmlKey _rootKey;
}
