package oracle.bali.xml.dom.whitespace;

import oracle.bali.xml.dom.traversal.TreeTraversal;

import org.w3c.dom.Element;

/**
 * A WhitespaceHandler that always specifies "collapse".
 */
public class SimpleCollapseWhitespaceHandler extends WhitespaceHandler
{
  /**
   * Shared singleton; the constructor is private.
   */
  public static WhitespaceHandler getSimpleCollapseWhitespaceHandler()
  {
    return _sINSTANCE;
  }

  /**
   * An explicit xml:space value wins; otherwise this returns collapse instead of the base class
   * default of preserve.
   */
  protected WhitespaceMode getElementContentWhitespaceModeImpl(
    TreeTraversal traversal,
    Element       element,
    WhitespaceMode mode)
  {
    // The simple version of this handler always returns 'collapse' unless
    // overridden by an xml:space attribute.
    if (mode != null)
      return mode;
    return WhitespaceMode.MODE_COLLAPSE;
  }

  private SimpleCollapseWhitespaceHandler()
  {
  }

  private static WhitespaceHandler   _sINSTANCE =
    new SimpleCollapseWhitespaceHandler();
}
