// Stand-in for the host IDE's Java class model (outside code that can't be had): a wrapper
// over a JavaParser ClassOrInterfaceDeclaration.
package oracle.javatools.parser.java.v2.model;

import java.util.List;

import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;

/**
 * A class in a source file.
 */
public class SourceClass
  extends SourceElement
{
  /**
   * Wraps a class declaration of a file.
   */
  public SourceClass(SourceFile file, ClassOrInterfaceDeclaration decl)
  {
    super(decl);
    _file = file;
    _decl = decl;
  }

  /**
   * Returns the variable of this class's own fields with a name, or null.
   */
  public SourceFieldVariable getDeclaredField(String name)
  {
    return _decl.getFieldByName(name)
                .flatMap(field -> field.getVariables().stream()
                                       .filter(v -> v.getNameAsString().equals(name))
                                       .findFirst())
                .map(SourceFieldVariable::new)
                .orElse(null);
  }

  /**
   * Returns the live list of this class's field declarations.
   */
  public List getFields()
  {
    return new NodeListView(_decl.getMembers(), FieldDeclaration.class,
                            node -> new SourceFieldDeclaration((FieldDeclaration)node));
  }

  /**
   * Returns the live list of this class's methods.
   */
  public List getMethods()
  {
    return new NodeListView(_decl.getMembers(), MethodDeclaration.class,
                            node -> new SourceMethod((MethodDeclaration)node));
  }

  /**
   * Returns the file this class belongs to.
   */
  public SourceFile getOwningSourceFile()
  {
    return _file;
  }

  /**
   * Replaces the modifiers with java.lang.reflect.Modifier bits.
   */
  public void setModifiers(int reflectModifiers)
  {
    _decl.setModifiers(toKeywords(reflectModifiers));
  }

  /**
   * Sets the class's superclass.
   */
  public void setSourceSuperclass(SourceType type)
  {
    _decl.setExtendedTypes(new NodeList<>((ClassOrInterfaceType)type.getNode()));
  }

  private final SourceFile _file;
  private final ClassOrInterfaceDeclaration _decl;
}
