package oracle.bali.xml.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Node;

/**
 * The items of the metadata namespace http://xmlns.oracle.com/bali/xml/metadata, each asked of
 * an evaluator and converted to its type. The item of a method is named after it: isHidden asks
 * for "hidden", getShortDisplayName for "shortDisplayName". A value of the wrong type, or text
 * that does not convert, gives null. Text converts to a Boolean ("true" or "false"), a Number, a
 * List (of the words separated by white space or commas), a Class or a ResourceBundle (by name),
 * or an object (a class name: an instance made once per class).
 */
public final class XmlMetadataMethods
{
  /**
   * Returns whether the attributes of the element are edited independently of each other, or null.
   */
  public static Boolean isAttributePropertiesIndependent(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("attributePropertiesIndependent"), node));
  }

  /**
   * Returns whether the node is for expert users only, or null.
   */
  public static Boolean isExpert(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("expert"), node));
  }

  /**
   * Returns whether the node is hidden from the user, or null.
   */
  public static Boolean isHidden(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("hidden"), node));
  }

  /**
   * Returns whether namespace declarations are preferred on this element, or null.
   */
  public static Boolean isPreferNamespaceDeclarations(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("preferNamespaceDeclarations"), node));
  }

  /**
   * Returns whether the node is preferred, offered first, or null.
   */
  public static Boolean isPreferred(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("preferred"), node));
  }

  /**
   * Returns whether the node supports databinding, or null.
   */
  public static Boolean isSupportsDatabinding(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("supportsDatabinding"), node));
  }

  /**
   * Returns whether the text of the element is shown as an attribute of its parent, or null.
   */
  public static Boolean isTextDisplayedAsAttribute(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("textDisplayedAsAttribute"), node));
  }

  /**
   * Returns whether the text of the element is treated as a virtual attribute of its parent, or null.
   */
  public static Boolean isTextTreatedAsVirtualAttribute(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("textTreatedAsVirtualAttribute"), node));
  }

  /**
   * Returns whether the value of the node is translatable, or null.
   */
  public static Boolean isTranslatable(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("translatable"), node));
  }

  /**
   * Returns whether a missing node is warned about, or null.
   */
  public static Boolean isWarnIfNotSpecified(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("warnIfNotSpecified"), node));
  }

  /**
   * Returns whether the node may be changed, or null.
   */
  public static Boolean isWritable(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toBoolean(eval.getMetadataItem(key, _qName("writable"), node));
  }

  /**
   * Returns the default value, or null.
   */
  public static String getDefaultValue(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("defaultValue"), node));
  }

  /**
   * Returns the deprecation message, if the node is deprecated, or null.
   */
  public static String getDeprecated(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("deprecated"), node));
  }

  /**
   * Returns the name of the favorite attribute of the element, or null.
   */
  public static String getFavoriteProperty(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("favoriteProperty"), node));
  }

  /**
   * Returns the group the node is shown in, or null.
   */
  public static String getGroup(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("group"), node));
  }

  /**
   * Returns the help topic, or null.
   */
  public static String getHelpTopic(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("helpTopic"), node));
  }

  /**
   * Returns the value given to a new node, or null.
   */
  public static String getInitialValue(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("initialValue"), node));
  }

  /**
   * Returns the long display name, or null.
   */
  public static String getLongDisplayName(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("longDisplayName"), node));
  }

  /**
   * Returns the medium display name, or null.
   */
  public static String getMediumDisplayName(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("mediumDisplayName"), node));
  }

  /**
   * Returns the short display name, or null.
   */
  public static String getShortDisplayName(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("shortDisplayName"), node));
  }

  /**
   * Returns the preferred prefix of the namespace, or null.
   */
  public static String getPreferredPrefix(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("preferredPrefix"), node));
  }

  /**
   * Returns the class name of the property editor, or null.
   */
  public static String getPropertyEditor(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("propertyEditor"), node));
  }

  /**
   * Returns the short description, or null.
   */
  public static String getShortDescription(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("shortDescription"), node));
  }

  /**
   * Returns the location of the small icon, a URL or a class path resource, or null.
   */
  public static String getSmallIcon(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("smallIcon"), node));
  }

  /**
   * Returns the data source of the element as a virtual attribute, or null.
   */
  public static String getVirtualAttributeDataSource(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toString(eval.getMetadataItem(key, _qName("virtualAttributeDataSource"), node));
  }

  /**
   * Returns the order of the node among its siblings in displays, or null.
   */
  public static Number getDisplayOrder(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toNumber(eval.getMetadataItem(key, _qName("displayOrder"), node));
  }

  /**
   * Returns the names ("prefix:local") of the preferred children, or null.
   */
  public static List getPreferredChildren(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toList(eval.getMetadataItem(key, _qName("preferredChildren"), node));
  }

  /**
   * Returns the technology keys, or null.
   */
  public static List getTechnologyKeys(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toList(eval.getMetadataItem(key, _qName("technologyKeys"), node));
  }

  /**
   * Returns the Java type of the value, or null.
   */
  public static Class getJavaType(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toClass(eval.getMetadataItem(key, _qName("javaType"), node));
  }

  /**
   * Returns the AttributeSetter, or null.
   */
  public static Object getAttributeSetter(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("attributeSetter"), node));
  }

  /**
   * Returns the AttributeValueItemProvider, or null.
   */
  public static Object getAttributeValueProvider(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("attributeValueProvider"), node));
  }

  /**
   * Returns the ContextualActionProvider, or null.
   */
  public static Object getContextualActionProvider(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("contextualActionProvider"), node));
  }

  /**
   * Returns the NodeCreator that creates the node, or null.
   */
  public static Object getCreationWizard(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("creationWizard"), node));
  }

  /**
   * Returns the NodeCustomizer, or null.
   */
  public static Object getCustomizer(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("customizer"), node));
  }

  /**
   * Returns the DatabindingHandler, or null.
   */
  public static Object getDatabindingHandler(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("databindingHandler"), node));
  }

  /**
   * Returns the PropertyModel of the other properties to edit, or null.
   */
  public static Object getExtraPropertyModel(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("extraPropertyModel"), node));
  }

  /**
   * Returns the Comparator that orders inserted nodes, or null.
   */
  public static Object getInsertionComparator(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("insertionComparator"), node));
  }

  /**
   * Returns the TranslationsProvider, or null.
   */
  public static Object getTranslationsProvider(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("translationsProvider"), node));
  }

  /**
   * Returns the VetoableChangeListener that vetoes changes, or null.
   */
  public static Object getValidator(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("validator"), node));
  }

  /**
   * Returns the ValidatorCallback, or null.
   */
  public static Object getValidatorCallback(MetadataEvaluator eval, XmlKey key, Node node)
  {
    return _toObject(eval.getMetadataItem(key, _qName("validatorCallback"), node));
  }

  /**
   * Returns the default bundle named by the item "defaultBundle" of the key, else by that of
   * the key's namespace; null if there is none.
   */
  public static ResourceBundle getDefaultBundle(MetadataEvaluator eval, XmlKey key, Node node)
  {
    // The item is read before any fallback, so the key's own bundle wins over its namespace's.
    Object value = eval.getMetadataItem(key, _qName("defaultBundle"), node);
    // The fallback happens only once, since the namespace key has node type 0. A value of another
    // type gets no fallback and gives null.
    if (value == null && key.getNodeType() != 0)
      return getDefaultBundle(eval, ImmutableXmlKey.createNamespaceKey(key.getTargetNamespace()),
                              node);
    if (value instanceof String)
    {
      // Only a LayeredMetadataEvaluator has implicit objects; a "locale" entry that is not a
      // Locale is ignored for the default locale.
      Object locale = (eval instanceof LayeredMetadataEvaluator) ?
        ((LayeredMetadataEvaluator)eval).getImplicitObjects().get("locale") : null;
      try
      {
        return ResourceBundle.getBundle(((String)value).trim(),
                                        (locale instanceof Locale) ? (Locale)locale :
                                                                     Locale.getDefault(),
                                        getClassLoader());
      }
      catch (MissingResourceException e)
      {
        // A missing bundle gives null rather than failing the caller.
        _sLogger.log(Level.WARNING, "No bundle " + value, e);
        return null;
      }
    }
    return (value instanceof ResourceBundle) ? (ResourceBundle)value : null;
  }

  /**
   * Returns the class loader of the classes that metadata names.
   */
  static ClassLoader getClassLoader()
  {
    // The thread's context loader is preferred so that classes of the application are found; the
    // loader of this class serves when the thread has none.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return (loader != null) ? loader : XmlMetadataMethods.class.getClassLoader();
  }

  private static QualifiedName _qName(String localName)
  {
    return QualifiedName.getQualifiedName(LayeredMetadataEvaluator.METADATA_NAMESPACE,
                                          localName);
  }

  private static Boolean _toBoolean(Object value)
  {
    if (value instanceof String)
    {
      String s = ((String)value).trim();
      // Only exact lowercase text converts after trimming: "TRUE" or "yes" gives null, not false.
      if ("true".equals(s) || "false".equals(s))
        return Boolean.valueOf(s);
    }
    return (value instanceof Boolean) ? (Boolean)value : null;
  }

  private static String _toString(Object value)
  {
    // Any value converts by toString, e.g. a Boolean gives "true".
    return (value == null) ? null : value.toString();
  }

  private static Number _toNumber(Object value)
  {
    if (value instanceof String)
    {
      try
      {
        // Only int text converts: "1.5" or a number beyond int range gives null.
        return Integer.valueOf(((String)value).trim());
      }
      catch (NumberFormatException e)
      {
        return null;
      }
    }
    return (value instanceof Number) ? (Number)value : null;
  }

  private static List _toList(Object value)
  {
    if (value instanceof String)
    {
      // "a, b  c" gives [a, b, c]; a leading separator yields an empty first word, skipped below,
      // and blank text gives an empty list.
      String[] words = ((String)value).split("[\\s,]+");
      List list = new ArrayList(words.length);
      for (int i = 0; i < words.length; i++)
      {
        if (words[i].length() > 0)
          list.add(words[i]);
      }
      return list;
    }
    return (value instanceof List) ? (List)value : null;
  }

  private static Class _toClass(Object value)
  {
    if (value instanceof String)
    {
      try
      {
        // Initializes the class; an unknown name is logged and gives null.
        return Class.forName(((String)value).trim(), true, getClassLoader());
      }
      catch (ClassNotFoundException e)
      {
        _sLogger.log(Level.WARNING, "No class " + value, e);
        return null;
      }
    }
    return (value instanceof Class) ? (Class)value : null;
  }

  private static Object _toObject(Object value)
  {
    // Values already made, and null, pass through unchanged.
    if (!(value instanceof String))
      return value;

    // The cache is keyed by the trimmed name, so " x.Y" and "x.Y" share one instance.
    String className = ((String)value).trim();
    Object instance = _sInstances.get(className);
    if (instance == null)
    {
      Class c = _toClass(className);
      try
      {
        // Needs a no-argument constructor; any failure is logged and gives null.
        instance = (c == null) ? null : c.getDeclaredConstructor().newInstance();
      }
      catch (Exception e)
      {
        _sLogger.log(Level.WARNING, "Cannot make an instance of " + className, e);
      }
      // Failures are not cached, so a later call tries again.
      if (instance != null)
        _sInstances.putIfAbsent(className, instance);
    }
    return instance;
  }

  /**
   * Only static methods: no instances.
   */
  private XmlMetadataMethods()
  {
  }

  private static final Logger _sLogger = Logger.getLogger("oracle.bali.xml.metadata");

  // The instances of the classes that object items name, by class name
  private static final ConcurrentHashMap _sInstances = new ConcurrentHashMap();
}
