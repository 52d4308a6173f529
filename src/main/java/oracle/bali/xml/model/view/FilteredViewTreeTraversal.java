package oracle.bali.xml.model.view;

import oracle.bali.xml.dom.traversal.FilteredTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;

import org.w3c.dom.Node;

/**
 * The traversal of a FilteredView: the tree of its base model with the nodes the view does not
 * accept left out.
 */
public class FilteredViewTreeTraversal extends FilteredTreeTraversal
{
  /**
   * Creates the traversal of the view.
   */
  public FilteredViewTreeTraversal(FilteredView view)
  {
    _view = view;
  }

  protected short acceptNode(Node n)
  {
    // The view alone decides which nodes are left out.
    return _view.acceptNode(n);
  }

  protected TreeTraversal getBeforeTraversal()
  {
    // The nodes being filtered come from the base model's traversal, not straight from the DOM.
    return _view.getBaseModel().getTreeTraversal();
  }

  private final FilteredView _view;
}
