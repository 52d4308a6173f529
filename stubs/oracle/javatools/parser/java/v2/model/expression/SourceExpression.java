// Stand-in for the host IDE's Java expression model (outside code that can't be had): a wrapper
// over a JavaParser Expression.
package oracle.javatools.parser.java.v2.model.expression;

import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;

import oracle.javatools.parser.java.v2.model.SourceElement;

/**
 * An expression.
 */
public class SourceExpression
  extends SourceElement
{
  /**
   * Wraps an expression.
   */
  public SourceExpression(Expression expr)
  {
    super(expr);
  }

  /**
   * Returns the wrapper for an expression: a SourceListExpression for an array initializer.
   */
  public static SourceExpression forNode(Expression expr)
  {
    if (expr instanceof ArrayInitializerExpr)
    {
      return new SourceListExpression((ArrayInitializerExpr)expr);
    }

    return new SourceExpression(expr);
  }

  /**
   * Returns the expression's source text, as written, without attached comments.
   */
  public String getText()
  {
    return LexicalPreservingPrinter.print(getNode());
  }
}
