package oracle.bali.xml.model.view;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.traversal.TreeTraversal;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Transformer on Xml document tree.  Given a node of a model, it conditionally
 * determines whether or not it should be in the view.
 */
public abstract class FilteredView extends TransformedView {

  /**
   * Return the given position unchanged.
   * {@inheritDoc}
   */
  public DomPosition viewToModel(DomPosition viewPosition) {
    return viewPosition;
  }

  /**
   * Return same node we receive.
   * {@inheritDoc}
   */
  public Node viewToModel(Node viewNode) {
    return viewNode;
  }

  /**
   * {@inheritDoc}
   */
  public DomPosition modelToView(DomPosition modelPosition) {
    if (modelPosition == null) {
      return null;
    }
    Node foreign = modelPosition.getTargetNode();
    Node nearGhost = modelToView(foreign);
    if (nearGhost != null) {
      // The position is retargeted to the same node; positions whose node is not in the view map
      // to null.
      return modelPosition.getRetargetedPosition(nearGhost, false);
    }
    return null;
  }

  /**
   * Return the model node if the specified node is in the view.
   * Otherwise, return <code>null</code>.
   * {@inheritDoc}
   */
  public Node modelToView(Node n) {
    if (n != null && isNodeInView(n) ) {
      return n;
    }
    return null;
  }

  /**
   * Return the tree traversal, creating it on first use.
   */
  protected TreeTraversal getTreeTraversalImpl() {
    // The traversal is created lazily so subclasses can finish constructing before
    // createTreeTraversal runs.
    if (_walkingStrategy == null) {
      _walkingStrategy = createTreeTraversal();
    }
    return _walkingStrategy;
  }

  /**
   * Return <code>true</code> if the specified model node is accepted and
   * none of its ancestors is rejected.
   */
  protected boolean isNodeInView(Node m) {
    // A node is in view only when it is accepted itself and the walk up reaches the top with no
    // rejected ancestor; skipped ancestors do not hide it.
    short accepted = acceptNode(m);

    if (accepted == NodeFilter.FILTER_ACCEPT) {
      {
        Node up = m;

        do {
          up = up.getParentNode();
          if (up == null) {
            break;
          }
          if (acceptNode(up) == NodeFilter.FILTER_REJECT) {
            break;
          }
        } while (true);
        if (up == null) {
          return true;
        }
        return false;
      }
    }
    return false;
  }

  /**
   * Create a tree traversal for this view.
   * @return a tree traversal.
   */
  protected TreeTraversal createTreeTraversal() {
    return new FilteredViewTreeTraversal(this);
  }

  /**
   * Return the highest accepted node at or above the change root, or
   * <code>null</code> if any node on the way up is rejected.
   */
  protected Node transformChangeRoot(Node m) {
    Node ret_value = null;
    
    {
      Node n = m;

      // Walking upward, the first accepted node is kept, but any rejected ancestor makes the whole
      // change invisible and returns null.
      do {
        if (n == null) {
          break;
        }

        short accepted = acceptNode(n);

        if (accepted == NodeFilter.FILTER_REJECT) {
          ret_value = null;
          break;
        }
        if (accepted == NodeFilter.FILTER_ACCEPT && ret_value == null) {
          ret_value = n;
        }
        n = n.getParentNode();
      } while (true);
    }
    return ret_value;
  }

  /**
   * For each model node, accept it,
   * or reject it for this view.
   */
  protected abstract short acceptNode(Node n);

  private TreeTraversal _walkingStrategy;
}
