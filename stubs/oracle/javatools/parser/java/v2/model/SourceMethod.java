// Stand-in for the host IDE's Java method model (outside code that can't be had): a wrapper over
// a JavaParser MethodDeclaration.
package oracle.javatools.parser.java.v2.model;

import com.github.javaparser.ast.body.MethodDeclaration;

/**
 * A method of a class.
 */
public class SourceMethod
  extends SourceElement
{
  /**
   * Wraps a method.
   */
  public SourceMethod(MethodDeclaration decl)
  {
    super(decl);
    _decl = decl;
  }

  /**
   * Replaces the modifiers with java.lang.reflect.Modifier bits.
   */
  public void setModifiers(int reflectModifiers)
  {
    _decl.setModifiers(toKeywords(reflectModifiers));
  }

  private final MethodDeclaration _decl;
}
