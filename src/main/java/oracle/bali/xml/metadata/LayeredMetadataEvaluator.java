package oracle.bali.xml.metadata;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;

/**
 * A MetadataEvaluator that evaluates the raw items that a subclass finds.
 * <p>
 * An item that is no String, or a String without "${", is its own value. A String holding
 * expressions "${...}" is evaluated: a value that is exactly one expression gives the
 * expression's object, else the text parts and the expressions' values are concatenated.
 * An expression is
 * <ul>
 * <li>a literal: "text" or 'text' (with backslash escapes), an integer, true, false or null;</li>
 * <li>a property path on an implicit object: <code>model.readOnly</code> reads bean properties,
 *   or the entries of a Map;</li>
 * <li>a function call <code>prefix:name(arguments)</code>: the prefix is resolved in the scope
 *   of the item, the function by {@link #resolveFunction};</li>
 * <li><code>!</code> followed by an expression, or an expression in parentheses.</li>
 * </ul>
 * The implicit objects are those of {@link #getImplicitObjects}, with "key" and "node" of the
 * question asked. An item whose evaluation fails is logged and gives null.
 */
public abstract class LayeredMetadataEvaluator implements MetadataEvaluator
{
  /**
   * One raw metadata item: its value, the namespaces in scope where it was written and the
   * provider that gave it.
   */
  public static class MetadataInfo
  {
    /**
     * @param value the raw value, metadata text or any object
     * @param prefixToNamespace the namespace URIs by prefix in the scope of the item, or null
     * @param source the provider that gives the item, or null
     */
    public MetadataInfo(Object value, Map prefixToNamespace, MetadataProvider source)
    {
      _value = value;
      _namespaces = prefixToNamespace;
      _source = source;
    }

    /**
     * Returns the raw value.
     */
    public Object getValue()
    {
      return _value;
    }

    /**
     * Returns the namespace URI of the prefix in the scope of the item, or null. The prefix
     * "md", unless the scope binds it, is the metadata namespace.
     */
    public String getNamespaceURI(String prefix)
    {
      String namespace = (_namespaces == null) ? null : (String)_namespaces.get(prefix);
      if (namespace == null && "md".equals(prefix))
        namespace = METADATA_NAMESPACE;
      return namespace;
    }

    /**
     * Returns the provider that gives the item, or null.
     */
    public MetadataProvider getSource()
    {
      return _source;
    }

    private final Object _value;
    private final Map _namespaces;
    private final MetadataProvider _source;
  }

  /**
   * Gives the raw item as it stands unless it is a String holding "${"; only such text is parsed.
   */
  public Object getMetadataItem(Object key, Object itemKey, Node node)
  {
    MetadataInfo info = getLayerMetadataInfo(key, itemKey, node);
    if (info == null)
      return null;

    Object value = info.getValue();
    // Items that are not text, and text without an expression, skip the parse and the map copy.
    if (!(value instanceof String) || ((String)value).indexOf("${") < 0)
      return value;

    // The copy keeps "key" and "node" of this question out of the shared live map, and they win
    // over same-named entries there.
    Map implicitObjects = new HashMap(_implicitObjects);
    implicitObjects.put("key", key);
    implicitObjects.put("node", node);
    try
    {
      // Any exception, including a NumberFormatException from a number literal or a conversion,
      // ends here: it is logged and the item gives null.
      return new Evaluation((String)value, info, implicitObjects).evaluateText();
    }
    catch (Exception e)
    {
      _sLogger.log(Level.WARNING, "Metadata item " + itemKey + " of " + key +
                                  " could not be evaluated: " + value, e);
      return null;
    }
  }

  /**
   * Returns the live map of the implicit objects that expressions may name; it takes null values.
   */
  public Map getImplicitObjects()
  {
    return _implicitObjects;
  }

  /**
   * Returns the raw item for the key, or null.
   */
  protected abstract MetadataInfo getLayerMetadataInfo(Object key, Object itemKey, Node node);

  /**
   * Returns the function that an item calls, or null: the one its provider gives, else, for a
   * namespace "java:" followed by a class name, the public static method of that name.
   */
  protected MetadataFunction resolveFunction(
    String       namespaceURI,
    String       localName,
    MetadataInfo info)
  {
    MetadataProvider source = info.getSource();
    MetadataFunction function =
      (source == null) ? null : source.getFunction(namespaceURI, localName);
    // A "java:" namespace is tried only when the provider gives no function of that name.
    if (function == null && namespaceURI != null && namespaceURI.startsWith(_JAVA_PREFIX))
    {
      try
      {
        // The class is initialized and loaded through the metadata class loader, so application
        // classes are found.
        Class c = Class.forName(namespaceURI.substring(_JAVA_PREFIX.length()), true,
                                XmlMetadataMethods.getClassLoader());
        Method[] methods = c.getMethods();
        // The loop stops at the first public static method of that name, inherited ones included;
        // other overloads are not tried.
        for (int i = 0; function == null && i < methods.length; i++)
        {
          if (methods[i].getName().equals(localName) &&
              Modifier.isStatic(methods[i].getModifiers()))
            function = new StaticMethodFunction(methods[i]);
        }
      }
      catch (ClassNotFoundException e)
      {
        // The missing class gives null, which the caller reports as an unknown function.
        _sLogger.log(Level.WARNING, "No function class " + namespaceURI, e);
      }
    }
    return function;
  }

  /**
   * The metadata namespace.
   */
  static final String METADATA_NAMESPACE = "http://xmlns.oracle.com/bali/xml/metadata";

  /**
   * A public static method called as a function.
   */
  private static class StaticMethodFunction implements MetadataFunction
  {
    StaticMethodFunction(Method method)
    {
      _method = method;
    }

    public Object evaluate(Map implicitObjects, Object[] args) throws MetadataException
    {
      try
      {
        // A null target is enough since only static methods get here; the arguments were already
        // converted by the caller.
        return _method.invoke(null, args);
      }
      catch (InvocationTargetException e)
      {
        // Unwraps the method's own exception so it becomes the cause.
        throw new MetadataException(_method.toString(), e.getCause());
      }
      catch (Exception e)
      {
        throw new MetadataException(_method.toString(), e);
      }
    }

    public Class[] getArgumentTypes()
    {
      return _method.getParameterTypes();
    }

    public Class getReturnType()
    {
      return _method.getReturnType();
    }

    public boolean isMacro()
    {
      return false;
    }

    private final Method _method;
  }

  /**
   * The evaluation of one metadata text: a parser that evaluates as it reads.
   */
  private class Evaluation
  {
    Evaluation(String text, MetadataInfo info, Map implicitObjects)
    {
      _text = text;
      _info = info;
      _implicitObjects = implicitObjects;
    }

    /**
     * Splits the text into literal parts and expression values. "${model.readOnly}" is one part
     * and gives the Boolean itself; "Read only: ${model.readOnly}" gives the String "Read only:
     * true". Empty text gives "".
     */
    Object evaluateText() throws MetadataException
    {
      List parts = new ArrayList();
      int start = 0;
      while (start < _text.length())
      {
        int open = _text.indexOf("${", start);
        if (open < 0)
        {
          parts.add(_text.substring(start));
          break;
        }
        if (open > start)
          parts.add(_text.substring(start, open));
        // Parsing resumes just past "${"; each expression must be followed by '}', else
        // MetadataException.
        _pos = open + 2;
        parts.add(_expression());
        _skipSpace();
        _expect('}');
        start = _pos;
      }

      // Only a lone part keeps its type: "${true}" gives Boolean.TRUE but " ${true}" gives "
      // true". A null value among several parts is appended as "null".
      if (parts.size() == 1)
        return parts.get(0);
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < parts.size(); i++)
        s.append(parts.get(i));
      return s.toString();
    }

    private Object _expression() throws MetadataException
    {
      _skipSpace();
      char c = _peek();
      if (c == '!')
      {
        _pos++;
        Object value = _expression();
        // Only Boolean.TRUE or exactly "true" counts as true, so "!null" and "!'TRUE'" both give
        // true.
        return Boolean.valueOf(!(Boolean.TRUE.equals(value) || "true".equals(value)));
      }
      if (c == '(')
      {
        _pos++;
        Object value = _expression();
        _skipSpace();
        _expect(')');
        return value;
      }
      if (c == '"' || c == '\'')
        return _string(c);
      // Integers only. A lone '-' or a value beyond int range throws NumberFormatException.
      if (Character.isDigit(c) || c == '-')
      {
        int start = _pos++;
        while (Character.isDigit(_peek()))
          _pos++;
        return Integer.valueOf(_text.substring(start, _pos));
      }

      String name = _name();
      // These names are literals before any lookup, so implicit objects named true, false or null
      // cannot be reached.
      if ("true".equals(name) || "false".equals(name))
        return Boolean.valueOf(name);
      if ("null".equals(name))
        return null;
      // A ':' right after the name makes it a function prefix; no space is allowed around the
      // colon.
      if (_peek() == ':')
      {
        _pos++;
        return _call(name, _name());
      }

      // containsKey tells an object that is present with a null value, which gives null, from an
      // unknown name, which fails.
      if (!_implicitObjects.containsKey(name))
        throw new MetadataException("Unknown object " + name);
      Object value = _implicitObjects.get(name);
      // Once a step gives null, the rest of the path gives null too.
      while (_peek() == '.')
      {
        _pos++;
        value = _property(value, _name());
      }
      return value;
    }

    private Object _call(String prefix, String localName) throws MetadataException
    {
      String namespace = _info.getNamespaceURI(prefix);
      if (namespace == null)
        throw new MetadataException("Unknown prefix " + prefix);
      // The function is resolved before its arguments are parsed, so an unknown function fails
      // even with bad arguments.
      MetadataFunction function = resolveFunction(namespace, localName, _info);
      if (function == null)
        throw new MetadataException("Unknown function " + prefix + ":" + localName);

      List args = new ArrayList();
      _skipSpace();
      _expect('(');
      _skipSpace();
      // At the end of the text _peek gives 0, so the loop cannot spin: the next expression fails
      // with "Name expected".
      while (_peek() != ')')
      {
        // Arguments after the first need a ','; "f(a,)" fails because nothing follows the comma.
        if (!args.isEmpty())
          _expect(',');
        args.add(_expression());
        _skipSpace();
      }
      _pos++;

      Class[] types = function.getArgumentTypes();
      // Arguments beyond the declared types are passed unconverted.
      for (int i = 0; i < args.size() && i < types.length; i++)
        args.set(i, _convert(args.get(i), types[i]));
      Object value = function.evaluate(_implicitObjects, args.toArray());
      // Text from a macro is evaluated again with the same scope; text without "${" comes back
      // unchanged.
      if (function.isMacro() && value instanceof String)
        value = new Evaluation((String)value, _info, _implicitObjects).evaluateText();
      return value;
    }

    private Object _property(Object bean, String name) throws MetadataException
    {
      if (bean == null)
        return null;
      // A missing Map entry gives null; a missing bean property fails.
      if (bean instanceof Map)
        return ((Map)bean).get(name);
      try
      {
        PropertyDescriptor[] properties =
          Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
        for (int i = 0; i < properties.length; i++)
        {
          if (properties[i].getName().equals(name) && properties[i].getReadMethod() != null)
            return properties[i].getReadMethod().invoke(bean);
        }
      }
      catch (Exception e)
      {
        throw new MetadataException("Property " + name + " of " + bean, e);
      }
      throw new MetadataException("No property " + name + " of " + bean);
    }

    /**
     * Converts by toString to String, Boolean or Integer only; Boolean.valueOf turns any text but
     * "true" into false, and Integer.valueOf throws on non-numbers.
     */
    private Object _convert(Object value, Class type)
    {
      if (value == null || type.isInstance(value))
        return value;
      String s = value.toString();
      if (type == String.class)
        return s;
      if (type == Boolean.class || type == boolean.class)
        return Boolean.valueOf(s);
      if (type == Integer.class || type == int.class)
        return Integer.valueOf(s);
      return value;
    }

    private String _string(char quote) throws MetadataException
    {
      StringBuilder s = new StringBuilder();
      _pos++;
      while (_peek() != quote)
      {
        // Checked before reading, since at the end _peek gives 0 and never matches the quote.
        if (_pos >= _text.length())
          throw new MetadataException("Unterminated string in " + _text);
        // A backslash takes the next character as it is: 'it\'s' gives it's, and "\n" gives the
        // letter n.
        if (_peek() == '\\')
          _pos++;
        s.append(_text.charAt(_pos++));
      }
      _pos++;
      return s.toString();
    }

    private String _name() throws MetadataException
    {
      int start = _pos;
      // The check against 0 is needed because Character.isJavaIdentifierPart is true for the
      // character 0, the end-of-text value of _peek.
      while (Character.isJavaIdentifierPart(_peek()) && _peek() != 0)
        _pos++;
      if (start == _pos)
        throw new MetadataException("Name expected at " + _pos + " in " + _text);
      return _text.substring(start, _pos);
    }

    private void _expect(char c) throws MetadataException
    {
      if (_peek() != c)
        throw new MetadataException("'" + c + "' expected at " + _pos + " in " + _text);
      _pos++;
    }

    private void _skipSpace()
    {
      while (Character.isWhitespace(_peek()))
        _pos++;
    }

    /**
     * Returns 0 past the end of the text; every scanning loop relies on that as its stop.
     */
    private char _peek()
    {
      return (_pos < _text.length()) ? _text.charAt(_pos) : 0;
    }

    private final String _text;
    private final MetadataInfo _info;
    private final Map _implicitObjects;
    private int _pos;
  }

  private static final String _JAVA_PREFIX = "java:";

  private static final Logger _sLogger = Logger.getLogger("oracle.bali.xml.metadata");

  private final Map _implicitObjects = new HashMap();
}
