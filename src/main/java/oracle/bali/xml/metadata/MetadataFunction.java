package oracle.bali.xml.metadata;

import java.util.Map;

/**
 * A function that metadata expressions call, as prefix:name(arguments).
 */
public interface MetadataFunction
{
  /**
   * Returns the value of the function.
   * @param implicitObjects the implicit objects of the evaluation, among them "key" and "node"
   * @param args the arguments, converted to the argument types
   */
  public Object evaluate(Map implicitObjects, Object[] args) throws MetadataException;

  /**
   * Returns the types of the arguments.
   */
  public Class[] getArgumentTypes();

  /**
   * Returns the type of the value.
   */
  public Class getReturnType();

  /**
   * Returns true if a String value is itself metadata text, to be evaluated in turn.
   */
  public boolean isMacro();
}
