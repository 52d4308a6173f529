// Stand-in for the host IDE's Java block model (outside code that can't be had): a wrapper over
// a JavaParser BlockStmt.
package oracle.javatools.parser.java.v2.model;

import com.github.javaparser.ast.stmt.BlockStmt;

/**
 * A block of statements.
 */
public class SourceBlock
  extends SourceElement
{
  /**
   * Wraps a block.
   */
  public SourceBlock(BlockStmt block)
  {
    super(block);
  }
}
