package oracle.bali.xml.model.metadata.functions;

import java.util.Map;

import oracle.bali.xml.metadata.MetadataException;
import oracle.bali.xml.metadata.MetadataFunction;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.util.XmlModelUtils;

/**
 * Metadata function that returns a unique value for the current key,
 * built from a given prefix.
 */
public class GetUniqueValueFunction
  implements MetadataFunction
{
  /**
   * Creates a new instance of GetUniqueValueFunction.
   */
  public GetUniqueValueFunction()
  {
    // nothing to do
  }

  /**
   * Returns a unique value.
   *
   * @param implicitObjects implicit objects, providing the model and key
   * @param args arguments; the first one is the prefix
   * @return the unique value
   * @throws MetadataException if an error occurs
   */
  public Object evaluate(Map implicitObjects, Object[] args)
    throws MetadataException
  {
    // The first argument must be a String prefix; a missing argument or another type fails with an
    // array or cast exception.
    String prefix = (String)args[0];

    // The caller must supply "model" and "key" entries in the implicit objects map; missing
    // entries arrive as null.
    XmlModel model = (XmlModel)implicitObjects.get("model");
    XmlKey key = (XmlKey)implicitObjects.get("key");

    return XmlModelUtils.getUniqueValue(model, key, prefix);
  }

  /**
   * Returns the types of the arguments this function expects.
   *
   * @return the types of the arguments this function expects
   */
  public Class[] getArgumentTypes()
  {
    // The String class is resolved once and cached in a static field; a race only repeats the same
    // lookup, so the result is the same.
    return new Class[] {(stringClass != null) ? stringClass :
                        (stringClass = classForName("java.lang.String")) }; // NOI18N
  }

  /**
   * Returns the type of the return value from this function.
   *
   * @return the type of the return value from this function
   */
  public Class getReturnType()
  {
    return (stringClass != null) ? stringClass :
           (stringClass = classForName("java.lang.String")); // NOI18N
  }

  /**
   * Returns whether or not this metadata item is a macro; this function
   * always returns false.
   *
   * @return whether or not this metadata item is a macro; this function
   *         always returns false
   */
  public boolean isMacro()
  {
    return false;
  }

  // This method is used to implement ".class" syntax.
  static  Class   classForName(String name)
  {
    try
    {
      // Any class this method fails to find is reported as an Error rather than a checked
      // exception.
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Class stringClass;
}
