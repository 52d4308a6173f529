/*
 * Collects the parse state at one caret position. InsightParser creates an instance per scan and
 * the scanner callbacks fill it: a list of element declarations still open around the caret, the
 * namespace declarations and locators the scanner builds, the first doctype seen, and the text run
 * holding the caret. Readers such as ValueTypeTooltipInsightData take the last list entry as the
 * element to inspect.
 */
package oracle.bali.xml.editor.insight.parser;

import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.dom.buffer.locator.LocatorManager;
import oracle.bali.xml.dom.buffer.parser.ElementDeclaration;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclarations;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.javatools.buffer.TextBuffer;

public class InsightLocation
{
  public InsightLocation(TextBuffer buffer, int caretPosition)
  {
    initFields();
    _buffer = buffer;
    _caretPosition = caretPosition;
    // The locator manager is built over this buffer's line map; the parser hands it to the scanner
    // and also uses it to create extra locators.
    _manager = new LocatorManager(buffer.getLineMap());
    _elementDecls = new ArrayList();
    _namespaceDecls = new NamespaceDeclarations();
  }

  public List getElementDeclarations()
  {
    return _elementDecls;
  }

  public void append(ElementDeclaration elementDecl)
  {
    _elementDecls.add(elementDecl);
  }

  public void remove(ResolvedName name)
  {
    // Walking from the end removes only the most recently appended match, so a closing tag drops
    // the nearest open element of that name: [a, b, a] with remove(a) leaves [a, b]. Entries with
    // no resolved name are skipped, and if nothing matches the list is unchanged.
    for (int i = _elementDecls.size() - 1; i >= 0; i--)
    {
      ElementDeclaration elementDecl = (ElementDeclaration)_elementDecls.get(i);
      ResolvedName test = elementDecl.getResolvedName();
      if (test != null)
      {
        if (test.matches(name))
        {
          _elementDecls.remove(i);
          break;
        }
      }
    }
  }

  public NamespaceDeclarations getNamespaceDeclarations()
  {
    return _namespaceDecls;
  }

  public TextBuffer getTextBuffer()
  {
    return _buffer;
  }

  public int getCaretPosition()
  {
    return _caretPosition;
  }

  public LocatorManager getLocatorManager()
  {
    return _manager;
  }

  public void setDocumentType(DocumentTypeInfo doctype)
  {
    _doctype = doctype;
  }

  public DocumentTypeInfo getDocumentType()
  {
    return _doctype;
  }

  public void setCurrentTextInfo(TextInfo textInfo)
  {
    _textInfo = textInfo;
  }

  public TextInfo getCurrentTextInfo()
  {
    return _textInfo;
  }

  private void initFields()
  {
    _elementDecls = null;
    _namespaceDecls = null;
    _buffer = null;
    _manager = null;
    // -1 means no caret until the constructor assigns the real position.
    _caretPosition = -1;
    _doctype = null;
    _textInfo = null;
  }

  private List _elementDecls;
  private NamespaceDeclarations _namespaceDecls;
  private TextBuffer _buffer;
  private LocatorManager _manager;
  private int _caretPosition;
  private DocumentTypeInfo _doctype;
  private TextInfo _textInfo;
}
