/*
 * Holds the doctype declaration found during an insight scan: the root name, the public and system
 * identifiers and the locator of the declaration.
 */
package oracle.bali.xml.editor.insight.parser;

import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;

public class DocumentTypeInfo
{
  public DocumentTypeInfo(ResolvedName root, String publicID,
                          String systemID, SimpleLocator locator)
  {
    // Every field is nulled first and then overwritten from the arguments, so a null argument
    // simply leaves that field null.
    initFields();
    _root = root;
    _publicID = publicID;
    _systemID = systemID;
    _locator = locator;
  }

  public ResolvedName getRoot()
  {
    return _root;
  }

  public String getPublicID()
  {
    return _publicID;
  }

  public String getSystemID()
  {
    return _systemID;
  }

  public SimpleLocator getLocator()
  {
    return _locator;
  }

  private void initFields()
  {
    _root = null;
    _publicID = null;
    _systemID = null;
    _locator = null;
  }

  private ResolvedName _root;
  private String _publicID;
  private String _systemID;
  private SimpleLocator _locator;
}
