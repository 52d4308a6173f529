// Stand-in for the host IDE's Java type model (outside code that can't be had): a wrapper over a
// JavaParser Type.
package oracle.javatools.parser.java.v2.model;

import com.github.javaparser.ast.type.Type;

/**
 * A type named in source.
 */
public class SourceType
  extends SourceElement
{
  /**
   * Wraps a type.
   */
  public SourceType(Type type)
  {
    super(type);
  }
}
