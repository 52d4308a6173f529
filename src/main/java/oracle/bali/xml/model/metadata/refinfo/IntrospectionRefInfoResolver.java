/*
 * Answers the resolver's existence queries by loading classes through ClassLoaderUtils and
 * reflecting on them, and by opening URLs or checking files. Three per-instance maps cache
 * results: class names to Class objects, method signatures to Method objects, and property
 * signatures to Boolean answers. A lookup that throws is stored as the shared _DUMMY marker, so it
 * is not retried until dispose. Property checks build bean accessor names and go through
 * _getMethod, which resolves parameter and return types through _getClass, so one query can fill
 * all three caches.
 */
package oracle.bali.xml.model.metadata.refinfo;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import oracle.bali.share.util.ClassLoaderUtils;
import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * RefInfoResolver implementation that considers a Java class reference
 * and uses introspection to determine if it and other specified
 * properties exist.
 */
public class IntrospectionRefInfoResolver
  extends RefInfoResolver
{
  public void goToDeclaration(XmlContext context, Node node, RefInfo refInfo)
  {
    // not implemented
  }

  /**
   * The context is ignored; all three caches are emptied, so later queries load classes and look
   * methods up afresh.
   */
  public void dispose(XmlContext context)
  {
    _classNameToClass.clear();
    _methods.clear();
    _properties.clear();
  }

  public boolean classExists(XmlContext context, String className)
  {
    return _getClass(className) != null;
  }

  public boolean classMatchesType(XmlContext context, String className, String classType)
  {
    // An unloadable class gives false. A blank or whitespace-only type accepts any loadable class.
    // Otherwise the class must be assignable to the type, e.g. "java.util.ArrayList" against
    // "java.util.List" gives true.
    Class c = _getClass(className);
    if (c == null)
    {
      return false;
    }
    else
    {
      if (_isEmpty(classType))
      {
        return true;
      }
      else
      {
        Class type = _getClass(classType);

        if (type == null)
        {
          return false;
        }
        else
        {
          return type.isAssignableFrom(c);
        }
      }
    }
  }

  public boolean methodExists(XmlContext context, String className, String methodName,
                              String returnType, String[] parameterTypes)
  {
    // The return type must match exactly; see _getMethod for how a null return type is handled.
    Class c = _getClass(className);
    return c == null ? false : _getMethod(c, methodName, returnType, parameterTypes) != null;
  }

  public boolean propertyExists(XmlContext context, String className, String propertyName,
                                String propertyType, int type)
  {
    Class c = _getClass(className);
    return c == null ? false : _propertyExists(c, propertyName, propertyType, type);
  }

  /**
   * A null root means the URI is a whole URL, which exists when it can be opened. A missing root
   * directory or any exception while checking counts as a URI that does not exist.
   */
  public boolean uriExists(XmlContext context, String root, String uri)
  {
    try
    {
      if (root == null)
      {
        // Opening and closing the stream proves the URL can be read; a malformed URL or an I/O
        // failure lands in the catch below.
        new URL(uri).openStream().close();
        return true;
      }
      File dir = new File(root);
      if (dir.exists())
      {
        File file = new File(dir, uri);
        return file.exists();
      }
    }
    catch (Exception e)
    {
      // ignore
    }
    return false;
  }

  /**
   * Whitespace-only counts as empty here, while _getClass rejects only the exact empty string.
   */
  private boolean _isEmpty(String s)
  {
    return s == null || "".equals(s.trim());
  }
  /**
   * A null or empty name returns null without touching the cache. The first lookup of any other
   * name stores either the loaded Class or _DUMMY, and later calls are answered from the map.
   */
  private Class _getClass(String className)
  {
    Class c = null;
    if (className != null && !"".equals(className))
    {
      Object o = _classNameToClass.get(className);
      if (o == null)
      {
        try
        {
          o = ClassLoaderUtils.loadClass(className);
        }
        catch (Exception e)
        {
          o = _DUMMY;
        }
        _classNameToClass.put(className, o);
      }
      if (o != _DUMMY)
        c = (Class)o;
    }
    return c;
  }
  private Method _getMethod(Class c, String name, String returnType,
                            String[] params)
  {
    // The key holds the class name rather than the Class, so entries survive only as long as the
    // names stay meaningful; dispose clears them.
    MethodKey key = new MethodKey(c.getName(), name, returnType, params);
    Object o = _methods.get(key);
    Method m = null;
    if (o == null)
    {
      try
      {
        // a null parameter list stands for a method without parameters
        int paramCount = (params == null) ? 0 : params.length;
        Class[] paramClasses = new Class[paramCount];
        for (int i = 0; i < paramCount; i++)
        {
          Class param = _getClass(params[i]);
          if (param == null)
          {
            // Throwing here sends control to the catch, so a signature with an unloadable
            // parameter type is cached as _DUMMY.
            throw new ClassNotFoundException(params[i]);
          }
          paramClasses[i] = param;
        }
        // For a null returnType this is null, so the identity test fails and only the void clause
        // can match. The test uses identity, so a method declared to return a subclass of the
        // requested type does not count.
        Class returnTypeClass = _getClass(returnType);
        m = c.getMethod(name, paramClasses);
        // a null return type stands for a void method
        if (m.getReturnType() == returnTypeClass ||
            (returnType == null && m.getReturnType() == Void.TYPE))
        {
          o = m;
        }
      }
      catch (Exception e)
      {
        // ignore
        o = _DUMMY;
      }
      _methods.put(key, o);
    }
    if (o == _DUMMY)
      m = null;
    else
      m = (Method)o;
    return m;
  }
  /**
   * Only the bits requested in type are checked; an unrequested accessor counts as present, so a
   * mask of 0 yields true. The cache key omits the mask, so the first answer computed for a class,
   * name and property type is returned for every later mask.
   */
  private boolean _propertyExists(Class c, String propertyName, String propertyType,
                                  int type)
  {
    Boolean b = null;
    PropertyKey key = new PropertyKey(c.getName(), propertyName, propertyType);
    if ((b = (Boolean)_properties.get(key)) == null)
    {
      b = Boolean.FALSE;
      boolean getOK = true;
      boolean setOK = true;
      if ((type & PROPERTY_TYPE_GET) != 0)
      {
        // For example, property "enabled" of type "boolean" is looked up as isEnabled(), while
        // type "int" gives getEnabled().
        String getMethodPrefix = _isBoolean(propertyType) ? "is" : "get";
        String get = _getMethodName(getMethodPrefix, propertyName);
        Method m = _getMethod(c, get, propertyType, null);
        getOK = (m != null);
      }
      if ((type & PROPERTY_TYPE_SET) != 0)
      {
        String set = _getMethodName("set", propertyName);
        // The setter is matched as taking one parameter of propertyType and returning void.
        Method m = _getMethod(c, set, null, new String[] { propertyType });
        setOK = (m != null);
      }
      b = Boolean.valueOf(getOK && setOK);
      _properties.put(key, b);
    }
    return b.booleanValue();
  }
  private static boolean _isBoolean(String propertyType)
  {
    return "boolean".equals(propertyType) ||
           "Boolean".equals(propertyType) ||
           "java.lang.Boolean".equals(propertyType);
  }
  /**
   * Upper-cases the first character: ("set", "name") gives "setName". An empty propertyName makes
   * charAt(0) throw.
   */
  private static String _getMethodName(String type, String propertyName)
  {
    StringBuffer returnValue = new StringBuffer(type.length() + propertyName.length());
    returnValue.append(type);
    returnValue.append(Character.toUpperCase(propertyName.charAt(0)));
    returnValue.append(propertyName.substring(1));
    return returnValue.toString();
  }
  private static boolean _equals(String one, String two)
  {
    // Null-safe: two nulls are equal, one null is not.
    return one == two ? true : one != null ? one.equals(two) : false;
  }
  private static boolean _equals(String[] one, String[] two)
  {
    return Arrays.equals(one, two);
  }
  /**
   * Joins the parts with ':' separators and hashes the text, e.g. ("Foo", "bar", null, null)
   * hashes "Foo:bar::". Parameter names are appended without separators, so ["ab","c"] and
   * ["a","bc"] share a hash and only equals tells them apart.
   */
  private static int _hashCode(String className, String methodName,
                               String returnType, String[] parms)
  {
    // The summed lengths plus the three separators size the buffer so it need not grow.
    int size = _size(className) + _size(methodName) + _size(returnType) + _size(parms);
    StringBuffer b = new StringBuffer(size + 3);
    if (className != null)
    {
 b.append(className);
   }
    b.append(':');
    if (methodName != null)
    {
 b.append(methodName);
   }
    b.append(':');
    if (returnType != null)
    {
 b.append(returnType);
   }
    b.append(':');
    if (parms != null)
    {
      for (int i = 0; i < parms.length; i++)
      {
        b.append(parms[i]);
      }
    }
    return b.hashCode();
  }
  private static int _size(String s)
  {
    return s == null ? 0 : s.length();
  }
  private static int _size(String[] s)
  {
    if (s == null || s.length == 0)
      return 0;
    int size = 0;
    for (int i = 0; i < s.length; i++)
    {
      // A null element in the parameter array counts as size 0.
      size += _size(s[i]);
    }
    return size;
  }

  private void initialize()
  {
    _classNameToClass = new HashMap(10);
    _methods = new HashMap(10);
    _properties = new HashMap(10);
  }

  public IntrospectionRefInfoResolver()
  {
    initialize();
  }

  private static class MethodKey
  {
    /**
     * The parameter array is kept by reference, so it must not be changed while the key sits in
     * the cache.
     */
    public MethodKey(String className, String name, String returnType, String[] parameters)
    {
      _className = className;
      _name = name;
      _returnType = returnType;
      _parameters = parameters;

      // Computed once because the fields never change after construction.
      _hashCode = IntrospectionRefInfoResolver._hashCode(className, name, returnType, parameters);
    }
    public int hashCode()
    {
      return _hashCode;
    }
    public boolean equals(Object o)
    {
      if (o == this)
        return true;
      if (!(o instanceof MethodKey))
        return false;
      MethodKey key = (MethodKey)o;
      return _equals(key._className, _className) &&
             _equals(key._name, _name) &&
             _equals(key._returnType, _returnType) &&
             _equals(key._parameters, _parameters);
    }
    private String _className;
    private String _name;
    private String _returnType;
    private String[] _parameters;
    private int _hashCode;
  }
  private static class PropertyKey
  {
    public PropertyKey(String className, String name, String type)
    {
      _className = className;
      _name = name;
      _type = type;

      // Reuses the method-key hash with no parameter list.
      _hashCode = IntrospectionRefInfoResolver._hashCode(className, name, type, null);
    }
    public int hashCode()
    {
      return _hashCode;
    }
    public boolean equals(Object o)
    {
      if (o == this)
        return true;
      if (!(o instanceof PropertyKey))
        return false;
      PropertyKey key = (PropertyKey)o;
      return _equals(key._className, _className) &&
             _equals(key._name, _name) &&
             _equals(key._type, _type);
    }
    private String _className;
    private String _name;
    private String _type;
    private int _hashCode;
  }

  private HashMap _classNameToClass;
  private HashMap _methods;
  private HashMap _properties;
  /**
   * Marks a lookup that failed, since HashMap.get returning null already means "not looked up
   * yet".
   */
  private static final Object _DUMMY = new Object();
}
