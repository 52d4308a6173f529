package oracle.bali.xml.model.view;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * A FilteredView which uses a <code>NodeFilter</code> and a whatToShow mask
 * to determine which nodes on the model to show on the view.
 */
public class NodeFilteredView
  extends FilteredView
{
  //--------------------------------------------------------------
  //  Public
  //--------------------------------------------------------------

  /**
   * Constructs a default instance of NodeFilteredView.
   */
  public NodeFilteredView()
  {
    super();
    initialize();
  }

  /**
   * Sets the <code>NodeFilter</code> for this <code>NodeFilteredView</code>
   * @param  filter  <code>NodeFilter</code> to notify
   * @see org.w3c.dom.traversal.NodeFilter
   */
  public void setNodeFilter(NodeFilter filter)
  {
    _filter = filter;
  }

  /**
   * Returns the NodeFilter currently associated with this NodeFilteredView
   * @return currently associated NodeFilter
   * @see org.w3c.dom.traversal.NodeFilter
   */
  public NodeFilter getNodeFilter()
  {
    return _filter;
  }

  /**
   * Sets what types of nodes should be shown. Default is all nodes are shown.
   * Nodes of other types are skipped.
   * @param  whatToShow  an or-bitmask of the NodeFilter.SHOW_* values
   * @see org.w3c.dom.traversal.NodeFilter
   */
  public void setWhatToShow(int whatToShow)
  {
    _whatToShow = whatToShow;
  }

  /**
   * Returns the whatToShow for this instance.
   * @return whatToShow, see setWhatToShow method
   * @see #setWhatToShow
   */
  public int getWhatToShow()
  {
    return _whatToShow;
  }

  //--------------------------------------------------------------
  //  Protected
  //--------------------------------------------------------------

  /**
   * Skips nodes whose type is not in whatToShow, then defers to the
   * NodeFilter if one is set. Subclasses may override for more complicated
   * filtering.
   */
  protected short acceptNode(Node modelNode)
  {
    int accept = getWhatToShow();

    // Skip if node is not one of accepted types
    if (accept != NodeFilter.SHOW_ALL)
    {
      int nodeType = modelNode.getNodeType();
      // DOM node types start at 1 and each SHOW_ flag is bit (type - 1); for example an element,
      // type 1, gives mask 1 and a text node, type 3, gives mask 4.
      int mask = 1 << (nodeType - 1);
      if ((accept & mask) == 0)
      {
        // Skipping drops only this node, so its children can still be shown.
        return NodeFilter.FILTER_SKIP;
      }
    }

    NodeFilter filter = getNodeFilter();
    if (filter != null)
    {
      return filter.acceptNode(modelNode);
    }

    // Without a filter, every node whose type passes the mask is shown.
    return NodeFilter.FILTER_ACCEPT;
  }

  // -----------------------------------------------------------------
  // Private
  // -----------------------------------------------------------------

  private void initialize()
  {
    // Every node type is shown until setWhatToShow narrows it.
    _whatToShow     = NodeFilter.SHOW_ALL;
  }

  private NodeFilter _filter;
  private int _whatToShow;
}
