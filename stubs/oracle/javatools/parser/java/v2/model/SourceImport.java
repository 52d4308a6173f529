// Stand-in for the host IDE's Java import model (outside code that can't be had): a wrapper over
// a JavaParser ImportDeclaration.
package oracle.javatools.parser.java.v2.model;

import com.github.javaparser.ast.ImportDeclaration;

/**
 * An import of a source file.
 */
public class SourceImport
  extends SourceElement
{
  /**
   * Wraps an import.
   */
  public SourceImport(ImportDeclaration decl)
  {
    super(decl);
  }
}
