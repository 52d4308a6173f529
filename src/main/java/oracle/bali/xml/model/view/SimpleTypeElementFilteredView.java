package oracle.bali.xml.model.view;

import java.util.Collection;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlMetadataResolver;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A view that hides child elements whose keys are virtual attribute keys of
 * their parent element, and does not allow inserting such elements.
 */
public class SimpleTypeElementFilteredView
  extends FilteredView
{
  /**
   * Rejects elements whose key is a virtual attribute key of the parent
   * element.
   */
  protected short acceptNode(Node node)
  {
    if (!DomUtils.isElement(node))
      return NodeFilter.FILTER_ACCEPT;

    // An element directly under the document has no element parent, so it is always accepted.
    Node parent = node.getParentNode();
    if (!DomUtils.isElement(parent))
      return NodeFilter.FILTER_ACCEPT;

    XmlKey parentKey = getNodeXmlKey(parent);
    XmlKey childKey  = getNodeXmlKey(node);

    XmlMetadataResolver _resolver = getXmlMetadataResolver();
    Collection childKeys = _resolver.getVirtualAttributeKeys(parentKey);
    // Rejecting also hides the element's whole subtree, unlike skipping.
    if (childKeys.contains(childKey))
      return NodeFilter.FILTER_REJECT;

    return NodeFilter.FILTER_ACCEPT;
  }

  /**
   * Created a XmlMetadataResolver which uses the specified MetadataEvaluator
   * and has specialized behavior.
   * @param evaluator metadata evaluator to use in returned resolver
   * @return an XmlMetadataResolver
   */
  protected XmlMetadataResolver createXmlMetadataResolver( MetadataEvaluator evaluator )
  {
    // The resolver is given this view as its model, so insertion checks run against the view.
    return new Resolver(evaluator,this);
  }

  /**
   * Returns the metadata evaluator of the base model's resolver
   * @return a metadata evaluator to associate with this view
   */
  protected MetadataEvaluator createMetadataEvaluator()
  {
    // The view reuses the base model's evaluator, so both read the same metadata.
    return getBaseModel().getXmlMetadataResolver().getMetadataEvaluator();
  }

  /**
   * Resolver that disallows inserting virtual attribute elements.
   */
  private static class Resolver
    extends XmlMetadataResolver
  {

    /**
     * Creates a default instance.
     * @param evaluator metadata evaluator this uses
     * @param model     model this is associated with
     */
    public Resolver(MetadataEvaluator evaluator, AbstractModel model)
    {
      super(evaluator, model);
    }

    /**
     * Overrides to check if child is non-node.
     */
    protected boolean isValidInsertionImpl( Node containerNode, XmlKey parentKey, Node child, XmlKey childKey, int relativePosition )
    {
      // Child keys listed as virtual attributes of the parent may not be inserted, whatever the
      // grammar allows.
      Collection childKeys = getVirtualAttributeKeys(parentKey);
      if (childKeys.contains(childKey))
        return false;

      return super.isValidInsertionImpl(containerNode, parentKey,
                                                       child, childKey,
                                                       relativePosition);
    }
  }
}
