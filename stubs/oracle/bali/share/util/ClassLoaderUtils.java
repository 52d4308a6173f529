// Stand-in for oracle.bali.share.util.ClassLoaderUtils (outside code that can't be had):
// loads classes through the thread's context class loader, then Class.forName.
package oracle.bali.share.util;

/**
 * Class loading helpers.
 */
public final class ClassLoaderUtils
{
  /**
   * Loads a class by name: a primitive type name or "void" gives its class, a trailing "[]"
   * gives the array class; other names are tried with the thread's context class loader, then
   * with Class.forName.
   */
  public static Class loadClass(String name) throws ClassNotFoundException
  {
    if (name.endsWith("[]"))
    {
      Class component = loadClass(name.substring(0, name.length() - 2));
      return java.lang.reflect.Array.newInstance(component, 0).getClass();
    }

    for (int i = 0; i < _PRIMITIVES.length; i++)
    {
      if (_PRIMITIVES[i].getName().equals(name))
        return _PRIMITIVES[i];
    }

    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader != null)
    {
      try
      {
        return Class.forName(name, false, loader);
      }
      catch (ClassNotFoundException e)
      {
        // fall through to Class.forName
      }
    }

    return Class.forName(name);
  }

  private ClassLoaderUtils()
  {
  }

  private static final Class[] _PRIMITIVES =
  {
    Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE,
    Long.TYPE, Float.TYPE, Double.TYPE, Void.TYPE
  };
}
