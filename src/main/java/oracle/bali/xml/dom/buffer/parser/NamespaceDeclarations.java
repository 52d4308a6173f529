package oracle.bali.xml.dom.buffer.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * <p>Class representing any number of namespace
 *    declarations.</p>
 * <p>Whenever an element is declared, all of its defined
 *    namespace prefixes must be added to this class.
 *    Once the end of this element is encountered, all
 *    prefixes must be removed.</p>
 * <p>The effective default namespace and prefix map will
 *    be recorded as part of the add/remove process, to
 *    provide faster access.</p>
 * <p><i><b>*** PLEASE NOTE ***</b></i></p>
 * <p>This object will always be re-used.  Do not store it!</p>
 *
 * @see  NamespaceDeclaration
 */
public class NamespaceDeclarations
{
  /**
   * <p>Create a NamespaceDeclarations object.</p>
   *
   */
  public NamespaceDeclarations()
  {
    super();

    initFields();

    _declarations = new ArrayList<Object>(16);
    _prefixMap = new HashMap<Object, Object>();
  }


  /**
   * <p>Declare a new namespace.  The current encountered
   *    namespace scope must be equal to or greater than the
   *    highest declaration scope.</p>
   *
   * @param namespaceDeclaration   the namespace declaration
   * @see NamespaceDeclaration
   */
  public void addNamespaceDeclaration(
                         NamespaceDeclaration namespaceDeclaration)
  {
    int scope = namespaceDeclaration.getScope();
    // Scopes must never decrease as declarations are added, which keeps every declaration of one
    // scope together at the end of the list so that removeNamespaceDeclarations can strip them as
    // a block.
    if (_currentScope > scope)
    {
      throw new IllegalArgumentException(
                         "Cannot add a new NamespaceDeclaration " +
                         "with a scope less than the current scope");
    }

    // The declaration is kept in the list even when it only unbinds a prefix, because
    // _resetDefaultAndMap later replays the whole list in order.
    _declarations.add(namespaceDeclaration);

    _currentScope = scope;

    //if this is a default namespace declaration,
    //  update the effective default namespace
    if (namespaceDeclaration.isDefault())
      _defaultNamespace = namespaceDeclaration.getNamespace();

    //if this is not a default namespace declaration,
    //  update the prefix map
    else
    {
      //if the namespace is not null,
      //  update/add it to the prefix map
      if (namespaceDeclaration.getNamespace() != null)
      {
        // A later declaration of the same prefix replaces the earlier entry, so the map always
        // holds the innermost binding.
        _prefixMap.put(namespaceDeclaration.getPrefix(),
                       namespaceDeclaration);
      }

      //if the namespace is null,
      //  remove it from the prefix map
      else
      {
        Object prefix = namespaceDeclaration.getPrefix();
        _prefixMap.remove(prefix);
      }
    }

    return;
  }


  /**
   * <p>Remove all trailing namespace declarations with the
   *    specified scope.  The specified scope must be
   *    equal to or greater than the current encountered
   *    namespace scope.</p>
   *
   * @param scope  the scope of the namespace declaration
   */
  public void removeNamespaceDeclarations(int scope)
  {
    // Only scopes at or above the current scope can be removed; a lower scope is rejected here
    // before any declaration is taken off.
    if (scope < _currentScope)
    {
      throw new IllegalArgumentException(
                           "Cannot remove NamespaceDeclarations " +
                           "with a scope less than the current" +
                           "scope");
    }

    //walk from the end to the beginning:
    //  remove all declarations with the scope
    NamespaceDeclaration currentDecl = null;
    // The walk stops at the first declaration with a different scope. Equal scopes deeper in the
    // list are left alone, and scopes above the one given also halt the walk without being
    // removed.
    for (int i = _declarations.size() - 1; i >= 0; i--)
    {
      currentDecl  = (NamespaceDeclaration)_declarations.get(i);
      if (currentDecl.getScope() == scope)
        _declarations.remove(i);
      else
        break;
    }

    //set the current scope
    if (_declarations.size() > 0)
    {
      // currentDecl is the declaration that broke the loop, and it is still in the list, so its
      // scope is the new top scope.
      _currentScope = currentDecl.getScope();
    }
    else
    {
      _currentScope = -1;
    }

    //re-value the default namespace and prefix map
    _resetDefaultAndMap();

    return;
  }


  /**
   * <p>Obtain the namespace for the specified prefix.</p>
   *
   * @param prefix   the prefix
   *
   * @return  the namespace associated with the prefix, or
   *            null
   */
  public String getNamespaceForPrefix(String prefix)
  {
    String namespace = null;

    NamespaceDeclaration decl =
      (NamespaceDeclaration)_prefixMap.get(prefix);

    if (decl != null)
      namespace = decl.getNamespace();

    return namespace;
  }


  /**
   * <p>Obtain the default namespace.</p>
   *
   * @return  the default namespace.
   */
  public String getDefaultNamespace()
  {
    return _defaultNamespace;
  }


  /**
   * <p>Get the current namespace scope.  This will be
   *    -1 if there are no current declarations.</p>
   *
   * @return  the current namespace scope
   */
  public int getCurrentScope()
  {
    return _currentScope;
  }


  /**
   * <p>Get all of the effective prefixes, so that they
   *    may be iterated over.</p>
   *
   * @return   the prefixes (as an unmodifiable Collection)
   */
  public Collection getPrefixDeclarations()
  {
    Collection prefixDecls = _prefixMap.values();

    // The collection is a read-only view over the live map values, so it changes as declarations
    // are added or removed.
    return Collections.unmodifiableCollection(prefixDecls);
  }


  /**
   * The replay goes in list order so that later, inner declarations override earlier ones, the
   * same way incremental adds do.
   */
  private void _resetDefaultAndMap()
  {
    //re-value the default namespace and prefix map
    _defaultNamespace = null;
    _prefixMap.clear();

    NamespaceDeclaration currentDecl = null;
    int numDecls = _declarations.size();
    for (int i = 0; i < numDecls; i++)
    {
      currentDecl  = (NamespaceDeclaration)_declarations.get(i);

      //apply default namespace declaration
      if (currentDecl.isDefault())
        _defaultNamespace = currentDecl.getNamespace();

      else
      {
        //add normal namespace declaration
        if (currentDecl.getNamespace() != null)
        {
          _prefixMap.put(currentDecl.getPrefix(), currentDecl);
        }

        //null namespace equates to xmlns:foo=""
        //  remove this from the map if necessary
        else
        {
          Object prefix = currentDecl.getPrefix();
          _prefixMap.remove(prefix);
        }
      }
    }

    return;
  }


  private void initFields()
  {
    _currentScope = -1;
    _defaultNamespace = null;
    _prefixMap = null;
    _declarations = null;
  }


  /**
   * The built-in xml namespace.
   */
  public static final String XML_NAMESPACE =
    "http://www.w3.org/XML/1998/namespace";

  /**
   * Scope -1 is the lowest scope, so these built-ins go in before any element's declarations;
   * because the check is strict, adding them when the current scope is -1 is allowed.
   */
  public static final NamespaceDeclaration
                                   XML_NAMESPACE_DECL =
    new NamespaceDeclaration(XML_NAMESPACE, "xml",
                             -1);

  /**
   * The built-in xmlns namespace.
   */
  public static final String XMLNS_NAMESPACE =
    "http://www.w3.org/2000/xmlns/";

  public static final NamespaceDeclaration
                                  XMLNS_NAMESPACE_DECL =
    new NamespaceDeclaration(XMLNS_NAMESPACE, "xmlns",
                             -1);

  private int _currentScope;
  private String _defaultNamespace;
  private HashMap _prefixMap;
  private ArrayList _declarations;
}
