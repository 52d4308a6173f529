// Stand-in for the host IDE's Java expression model (outside code that can't be had): a wrapper
// over a JavaParser ArrayInitializerExpr.
package oracle.javatools.parser.java.v2.model.expression;

import java.util.AbstractList;
import java.util.List;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.expr.ArrayInitializerExpr;
import com.github.javaparser.ast.expr.Expression;

/**
 * A list of expressions in braces: an array initializer.
 */
public class SourceListExpression
  extends SourceExpression
{
  /**
   * Wraps an array initializer.
   */
  public SourceListExpression(ArrayInitializerExpr expr)
  {
    super(expr);
    _values = expr.getValues();
  }

  /**
   * Returns the number of expressions in the list.
   */
  public int getOperandCount()
  {
    return _values.size();
  }

  /**
   * Returns the expression at an index.
   */
  public SourceExpression getOperandAt(int index)
  {
    return forNode(_values.get(index));
  }

  /**
   * Returns the live list of the expressions, with the indexes of getOperandAt; adding and
   * setting write through. A replaced expression's comment stays with its replacement.
   */
  public List getChildren()
  {
    return new AbstractList()
    {
      @Override
      public Object get(int index)
      {
        return getOperandAt(index);
      }

      @Override
      public int size()
      {
        return getOperandCount();
      }

      @Override
      public void add(int index, Object element)
      {
        _values.add(index, (Expression)((SourceExpression)element).getNode());
        modCount++;
      }

      @Override
      public Object set(int index, Object element)
      {
        Object old = get(index);
        Expression expr = (Expression)((SourceExpression)element).getNode();
        Expression replaced = _values.set(index, expr);
        replaced.getComment().ifPresent(expr::setComment);
        return old;
      }
    };
  }

  private final NodeList<Expression> _values;
}
