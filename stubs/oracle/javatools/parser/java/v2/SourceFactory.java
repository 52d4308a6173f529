// Stand-in for the host IDE's Java source factory (outside code that can't be had): parses
// source fragments with JavaParser and builds new declarations.
package oracle.javatools.parser.java.v2;

import java.util.List;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.Type;

import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceType;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;

/**
 * Creates the elements of one source file. They stay detached until added to one of the
 * file's live lists. A text that does not parse throws com.github.javaparser.ParseProblemException.
 */
public class SourceFactory
{
  /**
   * Creates the factory of a file.
   */
  public SourceFactory(SourceFile file)
  {
    _file = file;
  }

  /**
   * Creates a single-type import.
   */
  public SourceImport createImportDeclaration(String name)
  {
    return new SourceImport(new ImportDeclaration(name, false, false));
  }

  /**
   * Creates an empty class.
   */
  public SourceClass createClass(String simpleName)
  {
    return new SourceClass(_file, new ClassOrInterfaceDeclaration(new NodeList<>(), false,
                                                                  simpleName));
  }

  /**
   * Creates a type from its name.
   */
  public SourceType createType(String name)
  {
    return createTypeFromText(name);
  }

  /**
   * Creates a type from its source text.
   */
  public SourceType createTypeFromText(String text)
  {
    return new SourceType(StaticJavaParser.parseType(text));
  }

  /**
   * Creates a block from the text of its statements.
   */
  public SourceBlock createBlockFromText(String statements)
  {
    return new SourceBlock(StaticJavaParser.parseBlock("{" + statements + "}"));
  }

  /**
   * Creates an expression from its text; a text in braces gives an array initializer.
   */
  public SourceExpression createExpressionFromText(String text)
  {
    Expression expr = StaticJavaParser.parseVariableDeclarationExpr("Object x = " + text)
                                      .getVariable(0).getInitializer().get();
    return SourceExpression.forNode(expr);
  }

  /**
   * Creates a method. The stand-in has no parameter or exception types: both lists must be
   * null or empty.
   */
  public SourceMethod createMethod(SourceType returnType, String name, List parameters,
                                   List exceptions, SourceBlock body)
  {
    if ((parameters != null && !parameters.isEmpty()) ||
        (exceptions != null && !exceptions.isEmpty()))
    {
      throw new UnsupportedOperationException("parameters and exceptions");
    }

    MethodDeclaration method =
      new MethodDeclaration(new NodeList<>(), (Type)returnType.getNode(), name);
    method.setBody((BlockStmt)body.getNode());
    return new SourceMethod(method);
  }

  /**
   * Creates a field declaration of one variable, with java.lang.reflect.Modifier bits and an
   * optional initializer.
   */
  public SourceFieldDeclaration createFieldDeclaration(int modifiers, SourceType type,
                                                       String name,
                                                       SourceExpression initializer)
  {
    VariableDeclarator variable =
      new VariableDeclarator((Type)type.getNode(), name,
                             initializer == null ? null : (Expression)initializer.getNode());
    return new SourceFieldDeclaration(
      new FieldDeclaration(Modifier.createModifierList(SourceElement.toKeywords(modifiers)),
                           variable));
  }

  private final SourceFile _file;
}
