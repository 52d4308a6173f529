// Stand-in for the host IDE's Java source file (outside code that can't be had): one
// JavaParser CompilationUnit, printed with the LexicalPreservingPrinter so that edits keep
// the user's formatting.
package oracle.javatools.parser.java.v2.model;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.printer.lexicalpreservation.LexicalPreservingPrinter;

import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.write.SourceTransaction;

/**
 * A Java source file. A file that is not on disk yet starts empty.
 */
public class SourceFile
{
  /**
   * Reads the file at a path, or starts an empty one when there is none.
   * @throws ParseProblemException if the file is not valid Java
   */
  public SourceFile(Path path)
  {
    _path = path;
    _factory = new SourceFactory(this);
    try
    {
      if (Files.exists(path))
      {
        setText(Files.readString(path, StandardCharsets.UTF_8));
      }
      else
      {
        _unit = new CompilationUnit();
      }
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Begins a transaction over the edits made from now on.
   */
  public SourceTransaction beginTransaction()
  {
    return new SourceTransaction(this);
  }

  /**
   * Returns the factory for new elements of this file.
   */
  public SourceFactory getFactory()
  {
    return _factory;
  }

  /**
   * Returns the top-level class with a fully qualified name, or null.
   */
  public SourceClass getSourceClass(String qualifiedName)
  {
    return _unit.findFirst(ClassOrInterfaceDeclaration.class,
                           c -> c.isTopLevelType() &&
                                qualifiedName.equals(c.getFullyQualifiedName().orElse(null)))
                .map(c -> new SourceClass(this, c))
                .orElse(null);
  }

  /**
   * Returns the live list of the file's imports.
   */
  public List getSourceImports()
  {
    return new NodeListView(_unit.getImports(), ImportDeclaration.class,
                            node -> new SourceImport((ImportDeclaration)node));
  }

  /**
   * Returns the live list of the file's top-level classes.
   */
  public List getSourceClasses()
  {
    return new NodeListView(_unit.getTypes(), ClassOrInterfaceDeclaration.class,
                            node -> new SourceClass(this, (ClassOrInterfaceDeclaration)node));
  }

  /**
   * Sets the file's package.
   */
  public void setPackageName(String packageName)
  {
    _unit.setPackageDeclaration(packageName);
  }

  /**
   * Returns the file's path.
   */
  public Path getPath()
  {
    return _path;
  }

  /**
   * Returns the file's current text.
   */
  public String getText()
  {
    return _preserving ? LexicalPreservingPrinter.print(_unit) : _unit.toString();
  }

  /**
   * Replaces the file's contents with a parse of the text. Wrappers of the old contents go
   * stale.
   * @throws ParseProblemException if the text is not valid Java
   */
  public void setText(String text)
  {
    ParseResult<CompilationUnit> result = _sPARSER.parse(text);
    if (!result.isSuccessful())
    {
      throw new ParseProblemException(result.getProblems());
    }

    _unit = LexicalPreservingPrinter.setup(result.getResult().get());
    _preserving = true;
  }

  private final Path _path;
  private final SourceFactory _factory;
  private CompilationUnit _unit;
  private boolean _preserving;

  private static final JavaParser _sPARSER =
    new JavaParser(new ParserConfiguration()
                     .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17));
}
