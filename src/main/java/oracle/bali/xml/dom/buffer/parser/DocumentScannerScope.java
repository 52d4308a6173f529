package oracle.bali.xml.dom.buffer.parser;

/**
 * <p>Object storing information about an element being processed,
 *    including the element name and the namespace scope.<p>
 * <p>This is intended to aid handling of:  xmlns="somenamespace"<p>
 *
 *
 */
public class DocumentScannerScope
{
  /**
   * <p>Create a DocumentScannerScope.  The name will be null.</p>
   *
   * @param namespaceScope   the current namespace scope
   */
  public DocumentScannerScope(int namespaceScope)
  {
    super();

    initFields();

    // The scope starts at -1 from initFields and is then overwritten here, so the only field left
    // unset is the element name.
    _namespaceScope = namespaceScope;
  }


  /**
   * <p>Get the namespace scope.</p>
   *
   * @return  the namespace scope
   */
  public int getNamespaceScope()
  {
    return _namespaceScope;
  }


  /**
   * <p>Get the ResolvedName for this element.</p>
   *
   * @return  the ResolvedName, or null
   * @see ResolvedName
   */
  public ResolvedName getElementName()
  {
    return _elementName;
  }


  /**
   * <p>Set the ResolvedName for this element.</p>
   *
   * @param elementName   the new ResolvedName
   * @see ResolvedName
   */
  public void setElementName(ResolvedName elementName)
  {
    _elementName = elementName;
  }


  private void initFields()
  {
    _elementName = null;

    // -1 matches the value NamespaceDeclarations reports when it holds no declarations.
    _namespaceScope = -1;
  }


  private ResolvedName _elementName;
  private int _namespaceScope;
}
