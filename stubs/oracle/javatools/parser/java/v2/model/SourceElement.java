// Stand-in for the host IDE's Java source model (outside code that can't be had): the common
// base of the stand-in's wrappers, each over one JavaParser node.
package oracle.javatools.parser.java.v2.model;

import java.util.Arrays;
import java.util.Locale;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;

/**
 * An element of Java source: a wrapper over one JavaParser node. Edits made through the
 * wrappers go straight into the node.
 */
public class SourceElement
{
  /**
   * Wraps a node.
   */
  public SourceElement(Node node)
  {
    _node = node;
  }

  /**
   * Returns the wrapped JavaParser node, for the stand-in's own classes.
   */
  public Node getNode()
  {
    return _node;
  }

  /**
   * Returns the JavaParser modifier keywords for java.lang.reflect.Modifier bits, in the usual
   * order.
   */
  public static Modifier.Keyword[] toKeywords(int reflectModifiers)
  {
    String text = java.lang.reflect.Modifier.toString(reflectModifiers);
    if (text.isEmpty())
    {
      return new Modifier.Keyword[0];
    }

    return Arrays.stream(text.split(" "))
                 .map(word -> Modifier.Keyword.valueOf(word.toUpperCase(Locale.ROOT)))
                 .toArray(Modifier.Keyword[]::new);
  }

  private final Node _node;
}
