package oracle.bali.xml.dom.traversal;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The DOM tree, except that the children of a fragment have a context element as their
 * parent, as if the fragment were already inserted there.
 */
public class SimulateInsertingFragmentTreeTraversal extends DocumentTreeTraversal
{
  public SimulateInsertingFragmentTreeTraversal(Element context, DocumentFragment fragment)
  {
    _context = context;
    _fragment = fragment;
  }

  public Node getParentNode(Node node)
  {
    Node parent = node.getParentNode();
    // Only the parent link changes. The context's child list and the siblings of the fragment's
    // children still come from the DOM, so the context does not list the fragment's nodes.
    return parent == _fragment ? _context : parent;
  }

  private final Element _context;
  private final DocumentFragment _fragment;
}
