// Part of the stand-in for the host IDE's Java source model (outside code that can't be had):
// a live list of wrappers over the nodes of one kind in a JavaParser NodeList.
package oracle.javatools.parser.java.v2.model;

import java.util.AbstractList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;

/**
 * A live list over the nodes of one class in a NodeList; additions write through.
 */
final class NodeListView
  extends AbstractList
{
  NodeListView(NodeList nodes, Class kind, Function wrap)
  {
    _nodes = nodes;
    _kind = kind;
    _wrap = wrap;
  }

  @Override
  public Object get(int index)
  {
    return _wrap.apply(_matching().get(index));
  }

  @Override
  public int size()
  {
    return _matching().size();
  }

  /**
   * Inserts the element's node before the index-th matching node, or at the end.
   */
  @Override
  public void add(int index, Object element)
  {
    Node node = ((SourceElement)element).getNode();
    List matching = _matching();
    if (index == matching.size())
    {
      _nodes.add(node);
    }
    else
    {
      _nodes.addBefore(node, (Node)matching.get(index));
    }
    modCount++;
  }

  private List _matching()
  {
    return (List)_nodes.stream().filter(_kind::isInstance).collect(Collectors.toList());
  }

  private final NodeList _nodes;
  private final Class _kind;
  private final Function _wrap;
}
