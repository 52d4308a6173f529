package oracle.bali.xml.translation;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.github.javaparser.utils.StringEscapeUtils;

import oracle.bali.xml.share.FastMessageFormat;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.write.SourceTransaction;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.TransactionDescriptor;
import oracle.jdeveloper.model.PathsConfiguration;

/**
 * Represents and encapsulates the contents of
 * an underlying resource bundle source file
 * and provides save/load support.
 * The resource must be a class extending
 * ListResourceBundle. If the underlying
 * resource being represented by this object
 * does not exist, it creates one for the user.
 */
public class ListResourceBundleSource
  implements TranslationSource
{
  /**
   * Represents an existing class that extends ListResourceBundle.
   * <p>
   * If the class does not exist it will be created using the 
   * class and package information provided in the qualifiedClassName
   * parameter.
   * @param qualifiedClassName The true Java name of the class that the
   * ListResourceBundle should become (e.g. com.foo.bar.BundleName)
   */
  public ListResourceBundleSource(
    String    qualifiedClassName,
    Project   project
    )
  {
    super();
    
    // Starts read-only and uninitialized, so getString and setString do nothing until reinitialize
    // finds a list initializer for the "contents" field.
    _initFields();

    _project             = project;
    _javaManager         = JavaManager.getJavaManager(project);
    _qualifiedClassName  = qualifiedClassName;

    // A new bundle file is generated only when no node is registered for the derived path, so an
    // existing file is never regenerated.
    if ( !_nodeExists() )
    {
      _generateNewSource();
    }

    /*
     * reinitialize on startup so that we ensure the 
     * container for the translations is present and
     * all the nodes used to represent them in the
     * UI are allocated.
     */
    reinitialize();
  }

  /**
   * Retrieves the String associated with the specified
   * bundle key. Returns an empty string if the key
   * could not be found.
   */
  public String getString(
    String    key
    )
  {
    // Until reinitialize has bound the contents array, reads return "" rather than null.
    if ( _notInitialized )
    {
      return "";
    }

    if ( _resources == null )
    {
      // The key cache is built lazily; resetCache and reinitialize clear it so the next access
      // re-reads the array.
      _catalogResources();
    }

    String ret = "";

    TranslatableHolder holder = (TranslatableHolder)_resources.get(key);

    if ( holder != null )
    {
      ret = holder.getValue();

      if ( ret == null )
      {
        ret = "";
      }
    }

    return ret;
  }

  /**
   * Sets the specified key to the specified value.
   * If a key already exists with the specified name, it updates
   * the value associated to that key to the specified value.
   * Otherwise, creates a new key/value pair and adds it to
   * the existing array. Generates an inline expression like:
   * <br>
   * '{' "key", "value" '}'
   * <br>
   * and inserts/appends it to existing source.
   */
  public void setString(
    String    key,
    String    value
    )
  {
    if ( _notInitialized )
    {
      return;
    }
    
    if ( _resources == null )
    {
      _catalogResources();
    }

    // The transaction is begun before the array is edited so that the inserted expression is
    // committed by _commitDocument, described by the new expression text.
    SourceTransaction trans =
      _sourceNode.getOwningSourceFile().beginTransaction();

    String exprString = _createExpressionString(key, value);

    TranslatableHolder holder = (TranslatableHolder)_resources.get(key);

    if ( holder != null )
    {
      // An existing key whose value is unchanged leaves the array untouched, though the
      // transaction is still committed and the source reinitialized.
      if ( !holder.getValue().equals(value) )
      {
        // The new expression replaces the entry at the array position recorded for the existing
        // key when the cache was built.
        _contentsArray.getChildren().set(holder.getIndex(), _factory.createExpressionFromText(exprString));
        holder.setValue(value);
      }
    }
    else
    {
      // Keys not yet in the cache are appended at the end of the array.
      _contentsArray.getChildren().add(_factory.createExpressionFromText(exprString));
    }

    _commitDocument(trans, exprString);

    // Rebinds _contentsArray and the factory from the committed source and clears the cache, so
    // held indexes never outlive an edit.
    reinitialize();
  }

  /**
   * Instructs the source to reset its internal cache of resources
   * for the next accesss.
   */
  public void resetCache()
  {
    _resources = null;
  }

  /**
   * Indicates whether this TranslationSource can be written
   * to or not.
   * @return true if this store is read-only, false otherwise.
   */
  public boolean isReadOnly()
  {
    return _isReadOnly;
  }

  /**
   * Sets up all the references for _contentsArray and _sourceNode
   * to be used in later set based operations. If this method fails
   * to allocate these fields during its reset, it will leave them
   * as is (possibly null) and any later access and update operations
   * will fail.
   */
  protected void reinitialize()
  {
    // Fields are assigned only after every check passes; an absent class, field or initializer, or
    // any exception, leaves the previous state as it was.
    try
    {
      String absFilePath = _generateFilePath();
      URL fileURL = URLFactory.newURL(absFilePath);

      SourceFile sourceFile = _javaManager.getSourceFile(fileURL);
      SourceClass sourceNode = sourceFile.getSourceClass(_qualifiedClassName);
      if ( sourceNode != null )
      {
        SourceFieldVariable fields = 
          (SourceFieldVariable) sourceNode.getDeclaredField(_DEFAULT_FIELD_NAME);
        if ( fields != null )
        {
          SourceExpression initializer = fields.getInitializer();
          if ( initializer == null )
          {
            // no values for the translation store present yet.
            return;
          }
          // Only an initializer of the form { ... } is handled; anything else keeps the source
          // read-only.
          if ( !(initializer instanceof SourceListExpression) )
          {
            // Not sure why one would use something
            // other than a list expression for a ListResourceBundle,
            // but we don't handle it.
            return;
          }
          _sourceNode = sourceNode;
          _contentsArray = (SourceListExpression)initializer;
          _factory = sourceFile.getFactory();

          // reset the cache just in case the user
          // has started their session early and we don't see their
          // contents array activity as it happens. 
          resetCache();
          
          // we're good
          _isReadOnly = false;
          _notInitialized = false;
        }
      }
    }
    catch (ThreadDeath th)
    {
      // ThreadDeath is rethrown so the Throwable catch below does not swallow a thread stop.
      throw th;
    }
    catch (Throwable t)
    {
      _LOG.log(Level.SEVERE, t.getMessage(), t);
    }
  }

  /**
   * Sets up the new ListResourceBundle java
   * file. In the new file the following will be defined:
   * 
   * package <parsed package>;
   * import java.util.ListResourceBundle;
   * 
   * public class <parsed class> extends ListResourceBundle
   * {
   *   public Object[][] getContents()
   *   {
   *     return contents;
   *   }
   *   static final Object[][] contents = {};
   * }
   *
   * The qualifiedClassName passed into the constructor is processed
   * to parse out the package and class name as well as construct
   * a file path to save the newly generated source as.
   */
  private void _generateNewSource()
  {
    String filePath = _generateFilePath();
    URL newFile = URLFactory.newURL(filePath);

    // Example: "com.foo.Bundle" gives class "Bundle" and package "com.foo"; with no dot the class
    // goes in the default package and setPackageName is skipped.
    int lastDot = _qualifiedClassName.lastIndexOf(".");
    String className = null;
    String packageName = null;
    if (lastDot != -1)
    {
      className = _qualifiedClassName.substring(lastDot+1);
      packageName = _qualifiedClassName.substring(0, lastDot);
    }
    else
    {
      className = _qualifiedClassName;
    }

    try
    {
      // findOrCreate registers the node up front so it can be added to the project after the
      // commit.
      Node newNode = NodeFactory.findOrCreate(newFile);
      
      // create className.java with a contents field
      // and a getContents() method
      
      SourceFile file =_javaManager.getSourceFile(newFile);
      _factory = file.getFactory();

      SourceTransaction trans = file.beginTransaction();

      if ( packageName != null )
      {
        file.setPackageName(packageName);
      }

      List imports = file.getSourceImports();
      SourceImport importStatement = 
        _factory.createImportDeclaration(_BASE_IMPORT);
      // we're assuming here for imports and classes and we're setting modifiers.
      imports.add(importStatement);
      SourceClass retClass = _factory.createClass(className);
      retClass.setSourceSuperclass(_factory.createType(_BASE_CLASS));
      retClass.setModifiers(Modifier.PUBLIC);
      file.getSourceClasses().add(retClass);
      
      SourceMethod contentsMethod = 
        _factory.createMethod(_factory.createType(_CONTENTS_RETURN_TYPE), 
                              _CONTENTS_METHOD, null, null, 
                              _factory.createBlockFromText(_CONTENTS_METHOD_TEXT)); 
      contentsMethod.setModifiers(Modifier.PUBLIC);
      retClass.getMethods().add(contentsMethod);
      
      // The field name must match both the method body "return contents;" and the name
      // reinitialize looks up; changing one requires changing all three.
      SourceFieldDeclaration contentsField =
        _factory.createFieldDeclaration(Modifier.STATIC |
                                        Modifier.FINAL, 
                                        _factory.createTypeFromText(_CONTENTS_RETURN_TYPE), 
                                        _DEFAULT_FIELD_NAME, 
                                        _factory.createExpressionFromText(_CONTENTS_ARRAY_DECL));
      retClass.getFields().add(contentsField);
      
      TransactionDescriptor desc = new TransactionDescriptor("creation");
      _javaManager.commitTransaction(trans, desc);
      
      _project.add(newNode, true);
    }
    catch (Exception e)
    {
      _logException(e);
    }
  }

  /**
   * Commits the Document contents to the Document via a transaction.
   */
  private void _commitDocument(SourceTransaction trans, String commitDescription)
  {
    try
    {
      // Update the document
      _javaManager.commitTransaction(trans, new TransactionDescriptor(commitDescription));
    }
    catch (ThreadDeath td)
    {
      throw td;
    }
    catch (Throwable t)
    {
      t.printStackTrace();
      // A failed commit is aborted so no partial edit stays pending.
      trans.abort();
    }
  }

  /**
   * Performs the following, nested checks:
   * a. creates a new URL (with the location constructed from the
   *    qualifiedClassName passed in through the constructor) points
   *    to the filepath for where this resource normally should live.
   * b. looks up that file within the IDE db.
   */
  private boolean _nodeExists()
  {
    boolean nodeExists = false;
    
    String filePath = _generateFilePath();
    URL newFile = URLFactory.newURL(filePath);
    // find rather than findOrCreate, so this check never registers a node.
    Node newNode = NodeFactory.find(newFile);

    if ( newNode != null )
    {
      nodeExists = true;
    }

    return nodeExists;
  }

  /**
   * Translates the qualifiedClassName passed in through the constructor
   * into a {dir}{package}{class}.java file path and returns it as a String.
   */
  private String _generateFilePath()
  {
    // pattern is just {dir}{package}{class}.java
    String filePath = _qualifiedClassName.replace('.','/');

    // Uses only the first source path entry. Example: source path "/work/src" and "com.foo.Bundle"
    // give "/work/src/com/foo/Bundle.java".
    String sourceFilePath = FastMessageFormat.formatMessage((
        _NEWFILE_TEMPLATE),
        new String [] {PathsConfiguration.getInstance(_project).
                       getSourcePath().toStrings()[0], filePath});
    return sourceFilePath;
  }

  /**
   * Creates a simple inline declaration of a key and value like so:
   * <br>
   * '{' "key", "value" '}'
   */
  private String _createExpressionString(
    String    key,
    String    value
    )
  {
    // The quoted braces are literal in the template. Example: key "title", value "Hello" give a
    // brace, a newline, then "title", "Hello" and a closing brace. Both are escaped as Java
    // string literals.
    return FastMessageFormat.formatMessage(_EXPRESSION_TEMPLATE,
                                           new String[]{StringEscapeUtils.escapeJava(key),
                                                        StringEscapeUtils.escapeJava(value)});
  }

  /**
   * Processes all the <i>{*, *}</i> declarations being currently 
   * used in the underlying resource and
   * creates a new key->string map in _resources.
   */
  private void _catalogResources()
  {
    _resources = new HashMap();
    // Ends at the last operand index, or 0 for an empty array.
    _currentExpressionIndex = 0;

    int rcount = _contentsArray.getOperandCount();
    for (int i = 0; i < rcount; i++)
    {
      SourceExpression expr = _contentsArray.getOperandAt(i);
      if ( expr != null )
      {
        // The operand position is stored with each value so setString can replace the entry there;
        // null operands are skipped but still counted.
        _addExpressionToMap(expr, _resources, i);
      }

      _currentExpressionIndex = i;
    }
  }

  /**
   * Takes an expression of the form:
   * <br>
   * '{' "key", "value" '}'
   * <br>
   * parses out the key and the value associated with
   * that key and puts it into the passed in map.
   */
  private void _addExpressionToMap(
    SourceExpression    expression,
    Map                 map,
    int                 index
    )
  {
    // make sure the expression is valid, what we expect: a list in braces.
    if ( expression instanceof SourceListExpression )
    {
      SourceListExpression parts = (SourceListExpression)expression;

      // if we didn't get what we expected then we're stuck
      // on this one.
      if ( parts.getOperandCount() != 2 )
      {
        return;
      }

      String key = _extractQuotes(parts.getOperandAt(0).getText());
      String value = _extractQuotes(parts.getOperandAt(1).getText());

      // add it into our collection
      map.put(key, new TranslatableHolder(value, index));
    }
  }

  /**
   * Returns the String inside of the quotes for a particular
   * key or value from a source expression, unescaped.
   */
  private String _extractQuotes(
    String    text
    )
  {
    String ret = text;
    // Text shorter than two characters is returned as is. Example: the literal "Hello" yields
    // Hello, taking everything between the first and last quote.
    if ( ret != null && ret.length() >= 2 )
    {
      int firstQuote = ret.indexOf('"');
      int secondQuote = ret.lastIndexOf('"');

      if ( secondQuote > firstQuote )
      {
        ret = StringEscapeUtils.unescapeJava(ret.substring((firstQuote+1), secondQuote));
      }
    }

    return ret;
  }

  private void _logException(
    Throwable     t
    )
  {
    _LOG.log(Level.WARNING, t.getLocalizedMessage(), t);
  }

  /**
   * Wrapper the currently accessible translation
   * for a particular key.
   */
  private static final class TranslatableHolder
  {
    public TranslatableHolder(
      String    value,
      int       index
      )
    {
      super();

      _value = value;
      _index = index;
    }

    public String getValue()
    {
      return _value;
    }

    public void setValue(
      String    value
      )
    {
      _value = value;
    }

    public int getIndex()
    {
      return _index;
    }

    private String    _value;
    private final int _index;
  }

  /**
   * Setup the intial state for everything.
   */
  private void _initFields()
  {
    // Read-only until reinitialize succeeds.
    _isReadOnly = true;
    _currentExpressionIndex = 0;
    _notInitialized = true;
  }

  private final String                _qualifiedClassName;
  private Map                         _resources;
  private SourceClass                 _sourceNode;
  private final JavaManager           _javaManager;
  private boolean                     _isReadOnly;
  private SourceFactory               _factory;
  private int                         _currentExpressionIndex;
  private Project                     _project;
  private SourceListExpression        _contentsArray;
  private boolean                     _notInitialized;

  // statics used to do new file generation.
  private static String _BASE_IMPORT =
    "java.util.ListResourceBundle";
  private static String _BASE_CLASS =
    "ListResourceBundle";
  private static String _CONTENTS_METHOD =
    "getContents";
  private static String _CONTENTS_RETURN_TYPE =
    "Object[][]";
  private static String _CONTENTS_FIELD =
    "static final Object[][]";
  private static String _CONTENTS_METHOD_TEXT =
    "return contents;";
  private static String _CONTENTS_ARRAY_DECL =
    "{}";
  
  private static final Logger _LOG =
    Logger.getLogger("oracle.bali.xml.translation.ListResourceBundleSource");

  private static final String _NEWFILE_TEMPLATE =
    "{0}/{1}.java";
  private static final String _EXPRESSION_TEMPLATE =
    "'{'\n\"{0}\", \"{1}\"'}'";
  private static final String _DEFAULT_FIELD_NAME =
    "contents";
}
