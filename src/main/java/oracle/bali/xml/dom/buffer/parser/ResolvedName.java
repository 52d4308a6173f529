package oracle.bali.xml.dom.buffer.parser;

import oracle.bali.xml.dom.buffer.util.XmlNameUtils;

/**
 * <p>Class storing information regarding a resolved (just
 *    localname to possible namespace, etc.) name.
 *    This accounts for invalid namespaces (when the prefix
 *    is defined on an element that the resolved name is
 *    not a child of).</p>
 *
 */
public class ResolvedName
{
  /**
   * <p>Create a ResolvedName.  If there is an illegal
   *    name parsed, the raw name will be null
   *    and no prefix or local name exist.</p>
   *
   * @param rawName      the qualified name
   * @param declarations the current namespaces
   */
  public ResolvedName(String rawName,
                      NamespaceDeclarations declarations)
  {
    this(rawName, declarations, false);
  }


  /**
   * <p>Create a ResolvedName.  If there is an illegal
   *    name parsed, the raw name will be null
   *    and no prefix or local name exist.</p>
   *
   * @param rawName         the qualified name
   * @param declarations    the current namespaces
   * @param isAttributeName true if the name represents
   *                        an attribute
   */
  public ResolvedName(String rawName,
                      NamespaceDeclarations declarations,
                      boolean isAttributeName)
  {
    super();

    initFields();

    String prefix;
    String localName;

    int separatorIndex = -1;
    // With a null rawName the separator stays at -1, so the else branch runs and both the prefix
    // and the local name end up null.
    if (rawName != null)
      separatorIndex = rawName.indexOf(':');

    //a separator exists
    if (separatorIndex != -1)
    {
      //grab the prefix and local name
      if (separatorIndex != 0)
        prefix = rawName.substring(0, separatorIndex);
      else
        prefix = null;

      // Both halves can come out null: for ":a" the prefix is null, and for "a:" the local name is
      // null.
      if (separatorIndex == (rawName.length() - 1))
        localName = null;
      else
        localName = rawName.substring(separatorIndex + 1);
    }

    //no separator exists
    else
    {
      prefix = null;
      localName = rawName;
    }

    //clean the prefix and local name
    prefix = _removeIllegalCharacters(prefix);
    // The cleaner may return null, for example when no character is a legal name start, and
    // _resolveName then treats that part as absent.
    localName = _removeIllegalCharacters(localName);

    _resolveName(prefix, localName,
                 declarations, isAttributeName);

    return;
  }


  /**
   * <p>Obtain the original (raw) name.</p>
   *
   * @return  the name, or null (if the original name was
   *            invalid)
   */
  public String getRawName()
  {
    return _rawName;
  }


  /**
   * <p>Obtain the local name.</p>
   *
   * @return  the local name, or null
   */
  public String getLocalName()
  {
    return _localName;
  }


  /**
   * <p>Obtain the prefix name.</p>
   *
   * @return  the prefix name, or null
   */
  public String getPrefix()
  {
    return _prefix;
  }


  /**
   * <p>Obtain the namespace.</p>
   *
   * @return  the namespace, or null
   */
  public String getNamespace()
  {
    return _namespace;
  }


  /**
   * <p>Test if the ResolvedName matches another
   *    ResolvedName.</p>
   *
   * @param test   the ResolvedName
   *
   * @return   true if equal
   */
  public final boolean matches(ResolvedName test)
  {
    //if the 2 names are the exact same object,
    //  then they are equal names
    if (this == test)
      return true;

    //compare localnames and namespaces
    else
    {
      //test namespaces
      boolean namespacesMatch = false;

      String thisNamespace = getNamespace();
      String testNamespace = test.getNamespace();

      if (thisNamespace != null)
      {
        // Two names with null namespaces match each other, and the same rule applies to the local
        // names below.
        if (thisNamespace.equals(testNamespace))
          namespacesMatch = true;
      }

      else if (testNamespace == null)
        namespacesMatch = true;

      //test localnames
      if (namespacesMatch)
      {
        String thisLocalName = getLocalName();
        String testLocalName = test.getLocalName();

        if (thisLocalName != null)
        {
          if (thisLocalName.equals(testLocalName))
            return true;
        }

        else if (testLocalName == null)
          return true;
      }
    }

    //if we get this far then they didn't match
    return false;
  }


  /**
   * <p>Obtain the error prefix this ResolvedName
   *    had when it was first resolved.</p>
   * <p>This will be null if the prefix resolved.</p>
   * <p>This is necessary when handling events
   *    depending on namespace ordering.</p>
   *
   * @return  the error prefix, or null
   */
  protected String getErrorPrefix()
  {
    return _errorPrefix;
  }


  /**
   * <p>Update an attribute's resolved name.</p>
   *
   * @param declarations   the current namespaces
   */
  protected void updateAttributeResolvedName(
                   NamespaceDeclarations declarations)
  {
    String originalLocalName = _localName;

    //check for an original prefix, or use an error prefix
    String originalPrefix = _prefix;
    // If the prefix failed to resolve earlier, the error prefix is used so that it can be retried
    // against declarations added later.
    if (originalPrefix == null)
      originalPrefix = _errorPrefix;

    //only update the name if the attribute has an
    //  original or error prefix
    if (originalPrefix != null)
    {
      _rawName = null;
      _localName = null;
      _prefix = null;
      _namespace = null;
      _errorPrefix = null;

      // The original raw name is not kept, so it is rebuilt from the prefix and local name.
      _resolveName(originalPrefix, originalLocalName,
                   declarations, true);
    }

    return;
  }


  private void _resolveName(String prefix, String localName,
                         NamespaceDeclarations declarations,
                         boolean isAttributeName)
  {
    _prefix = prefix;
    _localName = localName;

    //resolve the prefix (if it exists)
    if (_prefix != null)
    {
      _namespace = declarations.getNamespaceForPrefix(_prefix);

      //we have to treat an undeclared prefix the same
      //  as if no prefix was declared
      if (_namespace == null)
      {
        // An undeclared prefix is moved to _errorPrefix and the name is resolved as if it had no
        // prefix. For example "x:a" with x undeclared gets the raw name "a".
        _errorPrefix = _prefix;
        _prefix = null;
      }
    }

    //no prefix, so use the default namespace
    if (_prefix == null)
    {
      _rawName = _localName;

      // An unprefixed attribute takes no default namespace. The only exception is the bare "xmlns"
      // attribute, which belongs to the xmlns namespace.
      if (isAttributeName)
      {
        //xmlns attribute name means xmlns namespace
        if ("xmlns".equals(_localName))
          _namespace = NamespaceDeclarations.XMLNS_NAMESPACE;

        else
          _namespace = null;
      }

      else
      {
        _namespace = declarations.getDefaultNamespace();
      }
    }

    //have a prefix, so create the raw name
    else
    {
      if (_localName != null)
        _rawName = _prefix + ':' + _localName;
      else
        _rawName = _prefix;
    }

    return;
  }


  private String _removeIllegalCharacters(String name)
  {
    if (name != null)
    {
      int length = name.length();
      int start = 0;

      StringBuffer buffer = new StringBuffer(length);
      buffer.append(name);

      for (; start < length; start++)
      {
        // Leading characters are dropped up to the first legal name start. For example "9ab"
        // becomes "ab".
        if (XmlNameUtils.isNameStartChar(buffer.charAt(start)))
          break;
      }

      //delete illegal name start characters
      buffer.delete(0, start);

      length = length - start;

      //delete illegal name characters
      for (int i = length - 1; i > 0; i--)
      {
        if (!XmlNameUtils.isNameChar(buffer.charAt(i)))
          buffer.deleteCharAt(i);
      }

      if (buffer.length() > 0)
        name = buffer.toString();
      else
        name = null;
    }

    return name;
  }


  private void initFields()
  {
    _rawName = null;

    _localName = null;
    _prefix = null;

    _namespace = null;

    _errorPrefix = null;
  }

  private String _rawName;

  private String _localName;
  private String _prefix;
  private String _namespace;

  /**
   * This is the prefix, but did not resolve in the
   *  namespace.
   */
  private String _errorPrefix;
}
