package oracle.bali.xml.grammar.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SimpleType;

import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSConstants;

/**
 * An attribute of a schema model: an attribute use of a complex type, or a global attribute
 * declaration (use null).
 */
final class SchemaAttributeDef implements AttributeDef
{
  SchemaAttributeDef(
    SchemaComponents components,
    XSAttributeUse use,
    XSAttributeDeclaration decl)
  {
    _components = components;
    _use = use;
    _decl = decl;
    // The name is built once, so every call returns the same QualifiedName instance.
    _name = QualifiedName.getQualifiedName(decl.getNamespace(), decl.getName());
  }

  public String getName()
  {
    return _decl.getName();
  }

  public String getTargetNamespace()
  {
    return _name.getNamespace();
  }

  public QualifiedName getQualifiedName()
  {
    return _name;
  }

  public SimpleType getType()
  {
    // The type always comes from the declaration; a use cannot change it.
    return (SimpleType)_components.getType(_decl.getTypeDefinition());
  }

  public boolean isRequired()
  {
    // A global declaration has no use and is therefore never required.
    return (_use != null) && _use.getRequired();
  }

  public String getDefaultValue()
  {
    return _getConstraint(XSConstants.VC_DEFAULT);
  }

  public String getFixedValue()
  {
    return _getConstraint(XSConstants.VC_FIXED);
  }

  @Override
  public String toString()
  {
    return "@" + _name;
  }

  /**
   * Returns the annotations of the declaration, then the others of the use.
   */
  List getAnnotations()
  {
    List annotations = new ArrayList(_decl.getAnnotations());
    List useAnnotations = (_use == null) ? Collections.EMPTY_LIST : _use.getAnnotations();
    for (int i = 0; i < useAnnotations.size(); i++)
    {
      // Annotations shared by the use and the declaration are listed once, with the declaration's
      // annotations first.
      if (!annotations.contains(useAnnotations.get(i)))
        annotations.add(useAnnotations.get(i));
    }
    return annotations;
  }

  /**
   * Returns the value constraint of the given kind: the use's if it has one, else the
   * declaration's; or null.
   */
  private String _getConstraint(short kind)
  {
    // Any constraint on the use hides the declaration's constraint completely. For example, a use
    // with a default gives null for fixed, even if the declaration is fixed.
    if ((_use != null) && (_use.getConstraintType() != XSConstants.VC_NONE))
      return (_use.getConstraintType() == kind) ?
             _use.getValueConstraintValue().getNormalizedValue() : null;
    return (_decl.getConstraintType() == kind) ?
           _decl.getValueConstraintValue().getNormalizedValue() : null;
  }

  private final SchemaComponents _components;
  private final XSAttributeUse _use;
  private final XSAttributeDeclaration _decl;
  private final QualifiedName _name;
}
