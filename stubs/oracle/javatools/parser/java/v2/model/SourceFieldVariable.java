// Stand-in for the host IDE's Java field model (outside code that can't be had): a wrapper over
// a JavaParser VariableDeclarator of a field.
package oracle.javatools.parser.java.v2.model;

import com.github.javaparser.ast.body.VariableDeclarator;

import oracle.javatools.parser.java.v2.model.expression.SourceExpression;

/**
 * One variable of a field declaration.
 */
public class SourceFieldVariable
  extends SourceElement
{
  /**
   * Wraps a variable.
   */
  public SourceFieldVariable(VariableDeclarator variable)
  {
    super(variable);
    _variable = variable;
  }

  /**
   * Returns the variable's initializer, or null when it has none.
   */
  public SourceExpression getInitializer()
  {
    return _variable.getInitializer().map(SourceExpression::forNode).orElse(null);
  }

  private final VariableDeclarator _variable;
}
