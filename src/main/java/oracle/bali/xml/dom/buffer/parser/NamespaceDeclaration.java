package oracle.bali.xml.dom.buffer.parser;

/**
 * <p>Class representing a namespace declaration.</p>
 * <p>A namespace declaration may either be a default
 *    namespace declaration, or a 'normal' declaration with
 *    a prefix.</p>
 * <p>Whenever an element is declared, all of its defined
 *    namespace prefixes must be added to the
 *    NamespaceDeclarations class.  Once the end of this
 *    element is encountered, all prefixes must be
 *    removed.</p>
 *
 * @see NamespaceDeclarations
 */
public class NamespaceDeclaration
{
  /**
   * <p>Create a NamespaceDeclaration.  This creates a
   *    default namespace declaration.</p>
   *
   * @param defaultNamespace      the default namespace,
   *                                or null
   * @param scope                 the scope to use
   */
  public NamespaceDeclaration(String defaultNamespace,
                              int scope)
  {
    super();

    initFields();

    _namespace = defaultNamespace;
    _scope = scope;
    // Because this is a default declaration, the prefix stays null from initFields.
    _default = true;
  }


  /**
   * <p>Create a NamespaceDeclaration.</p>
   *
   * @param namespace                the namespace, or null
   * @param prefix                   the prefix
   * @param scope                    the scope to use
   */
  public NamespaceDeclaration(String namespace,
                              String prefix,
                              int scope)
  {
    super();

    initFields();

    _namespace = namespace;
    _prefix = prefix;

    _scope = scope;
    // A null namespace on a prefixed declaration removes the prefix's binding rather than adding
    // one; this is the xmlns:foo="" case.
    _default = false;
  }


  /**
   * <p>Obtain the namespace for this declaration.</p>
   *
   * @return  the namespace
   */
  public String getNamespace()
  {
    return _namespace;
  }


  /**
   * <p>Obtain the prefix for this declaration.</p>
   *
   * @return  the prefix
   */
  public String getPrefix()
  {
    return _prefix;
  }


  /**
   * <p>Determine if this is a default namespace
   *    declaration.</p>
   *
   * @return  true if it is a default namespace declaration
   */
  public boolean isDefault()
  {
    return _default;
  }


  /**
   * <p>Obtain the scope of the namespace declaration.</p>
   *
   * @return   the scope
   */
  public int getScope()
  {
    return _scope;
  }


  private void initFields()
  {
    _namespace = null;
    _prefix = null;

    _default = false;

    _scope = 0;
  }

  private String _namespace;
  private String _prefix;
  private boolean _default;

  private int _scope;
}
