package oracle.bali.xml.dom.whitespace;

import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * XML specifies xml:space treatment of elements, and this class implements
 * processing for that.
 * <p>
 * xml:space processing is supported generically for all TreeTraversals.
 */
public class WhitespaceHandler
{
  /**
   * Returns the shared default handler.
   */
  public static WhitespaceHandler getDefaultWhitespaceHandler()
  {
    return _sDEFAULT_HANDLER;
  }

  /**
   * Callback to indicate the start of document scanning or manipulation which
   * allows whitespace modes returned from this class to be safely cached
   * for the entire operation.
   * Must always have an 'end' call eventually made in a try ... finally block.
   * Typically, you'd have code looking like:<p>
   *   .....
   *   WhitespaceHandler current = someWhitespaceHandler;
   *   try
   *   {
   *     current.beginCacheablePeriod();
   *     .....
   *   }
   *   finally
   *   {
   *     current.endCacheablePeriod();
   *   }
   * .... The default implementation does nothing; it's provided
   * for implementations that use caching.
   */
  public void beginCacheablePeriod()
  {
  }

  /**
   * Ends a period started with beginCacheablePeriod.
   */
  public void endCacheablePeriod()
  {
  }

  /**
   * Each element may have a special attribute, xml:space to indicate that
   * in content for this element (and it's children) whether whitespace
   * should be interpreted differently than usual.  This method indicates
   * the whitespace interpretation to use.
   * @return one of the WhitespaceMode constants.
   */
  public WhitespaceMode getElementContentWhitespaceMode(
    TreeTraversal traversal,
    Element       element)
  {
    // Null falls back to the document traversal, so subclasses always receive a non-null
    // traversal.
    if (traversal == null)
      traversal = DocumentTreeTraversal.INSTANCE;
    WhitespaceMode specifiedMode = null;
    Attr     xmlSpaceAttr = element.getAttributeNodeNS(_sXML_NAMESPACE,
                                                       _sSPACE);
    if (xmlSpaceAttr != null)
    {
      String xmlSpaceValue = xmlSpaceAttr.getValue();
      if (xmlSpaceValue != null)
      {
        // Surrounding whitespace in the value is ignored; matching is then case-sensitive.
        xmlSpaceValue = xmlSpaceValue.trim();
        if ("preserve".equals(xmlSpaceValue))
          specifiedMode = WhitespaceMode.MODE_PRESERVE;
        else if ("default".equals(xmlSpaceValue))
          specifiedMode = null;
      }
    }
    return getElementContentWhitespaceModeImpl(traversal, element,
                                               specifiedMode);
  }

  /**
   * Returns the whitespace mode for the content of the given attribute.
   * Subclasses may vary this per attribute.
   */
  public WhitespaceMode getAttributeContentWhitespaceMode(
    TreeTraversal traversal,
    Element       owningElement,
    String        namespace,
    String        localName)
  {
    // by default, each whitespace character is replaced with a single 0x20.
    return WhitespaceMode.MODE_REPLACE;
  }
  
  /**
   * A convenience method which forward to the previous implementation.
   */
  public final WhitespaceMode getAttributeContentWhitespaceMode(
    TreeTraversal traversal,
    Element       owningElement,
    Attr          attr)
  {
    return getAttributeContentWhitespaceMode(traversal, owningElement,
      attr.getNamespaceURI(), DomUtils.getLocalName(attr));
  }

  /**
   * A convenience method which forward to the previous implementation.
   */
  public final WhitespaceMode getAttributeContentWhitespaceMode(
    TreeTraversal traversal,
    Attr          attr)
  {
    // Uses the attribute's owner element, so a detached attribute passes a null element.
    return getAttributeContentWhitespaceMode(traversal,
      attr.getOwnerElement(), attr);
  }

  /**
   * Subclasses may override this if they want to influence the whitespace
   * handling for an element.
   * The default implementation returns 'specifiedMode' if it is non-null,
   * and 'preserve' otherwise.
   * This method must not return null.
   */
  protected WhitespaceMode getElementContentWhitespaceModeImpl(
    TreeTraversal traversal,
    Element       element,
    WhitespaceMode specifiedMode)
  {
    if (specifiedMode != null)
      return specifiedMode;

    if (traversal == null)
      traversal = DocumentTreeTraversal.INSTANCE;

    // The traversal is not used by this default implementation.
    return WhitespaceMode.MODE_PRESERVE;
  }

  protected WhitespaceHandler()
  {
  }

  private static final WhitespaceHandler  _sDEFAULT_HANDLER =
    new WhitespaceHandler();

  private static final String _sSPACE = "space";
  private static final String _sXML_NAMESPACE =
    "http://www.w3.org/XML/1998/namespace";
}
