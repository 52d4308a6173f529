// Stand-in for the host IDE's Java field model (outside code that can't be had): a wrapper over
// a JavaParser FieldDeclaration.
package oracle.javatools.parser.java.v2.model;

import com.github.javaparser.ast.body.FieldDeclaration;

/**
 * A field declaration, which declares one or more variables.
 */
public class SourceFieldDeclaration
  extends SourceElement
{
  /**
   * Wraps a field declaration.
   */
  public SourceFieldDeclaration(FieldDeclaration decl)
  {
    super(decl);
  }
}
