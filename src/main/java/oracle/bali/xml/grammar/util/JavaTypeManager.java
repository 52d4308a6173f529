package oracle.bali.xml.grammar.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.Type;

/**
 * Maps simple types to the Java classes of their values.
 */
public class JavaTypeManager
{
  public static JavaTypeManager getInstance()
  {
    return _sInstance;
  }

  /**
   * Returns the Java class of the values of a type, by the built-in type it derives from;
   * String for the types without a closer class, lists and unions included. Null for null.
   */
  public Class getJavaClass(SimpleType type) throws GrammarException
  {
    if (type == null)
      return null;
    if (type.getVariety() != Type.VARIETY_ATOMIC)
      return String.class;
    // A built-in name not in the table, such as string or date, maps to String.
    Class javaClass = (Class)_classes.get(type.getBuiltInName());
    return (javaClass == null) ? String.class : javaClass;
  }

  private JavaTypeManager()
  {
    // The two arrays pair by index, so they must keep the same length and order. Each unsigned
    // type takes the next wider class so its whole range fits: unsignedByte (up to 255) in Short,
    // unsignedShort (up to 65535) in Integer, unsignedInt in Long, unsignedLong in BigInteger.
    String[] names =
    {
      "boolean", "byte", "short", "unsignedByte", "int", "unsignedShort", "long", "unsignedInt",
      "integer", "nonPositiveInteger", "negativeInteger", "nonNegativeInteger",
      "positiveInteger", "unsignedLong", "decimal", "float", "double"
    };
    Class[] classes =
    {
      Boolean.class, Byte.class, Short.class, Short.class, Integer.class, Integer.class,
      Long.class, Long.class, BigInteger.class, BigInteger.class, BigInteger.class,
      BigInteger.class, BigInteger.class, BigInteger.class, BigDecimal.class, Float.class,
      Double.class
    };
    for (int i = 0; i < names.length; i++)
      _classes.put(names[i], classes[i]);
  }

  private final Map _classes = new HashMap();

  /**
   * Made while the class initializes, so getInstance needs no lock.
   */
  private static final JavaTypeManager _sInstance = new JavaTypeManager();
}
