/*
 * Wraps a parser configuration for a reformat, so that the reformatted text keeps traits the
 * source already had. The constructor walks the whole subtree under the reformat root. It records
 * attributes whose locator reports quote style 0 and elements whose locator has an end-tag
 * locator. Only getTextSyncOptions is replaced, and it returns an options object that checks those
 * two sets before falling back to the base configuration's options. The "rule5" option uses a
 * stricter variant that forces several layout choices.
 */
package oracle.bali.xml.dom.buffer;

import java.util.HashSet;
import java.util.Set;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.textsync.TextSyncOptions;
import oracle.bali.xml.dom.buffer.textsync.TextSyncOptionsDecorator;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * ParserConfiguration wrapper/decorator class for text formatting
 * during a reformat.
 */
class ReformatPCWrapper extends ParserConfigurationDecorator
{
  
  
  
  public ReformatPCWrapper(ParserConfiguration base, BufferDomModel model,
                           Node reformatRoot, Object options)
  {
    super(base);
    initFields();
    // Any options value other than the string "rule5", including null, selects the plain reformat
    // options.
    if ("rule5".equals(options))
      _tso = new Rule5TSO();
    else
      _tso = new ReformatTSO();
    // Gathering runs after initFields, because it fills the sets that the options object reads
    // later.
    _gatherInformation(model, reformatRoot);
  }
  
  public TextSyncOptions getTextSyncOptions()
  {
    return _tso;
  }
  
  
  
  /**
   * Depth-first recursion over the node and all its descendants, checking attributes and the end
   * tag of each node.
   */
  private void _gatherInformation(BufferDomModel model, Node node)
  {
    _findSingleQuoteAttrs(model, node);
    _checkForNonMinimizedElement(model, node);
    for (Node child = node.getFirstChild();
         child != null;
         child = child.getNextSibling())
        {
          _gatherInformation(model, child);
        }
      
  }
  
  private void _checkForNonMinimizedElement(BufferDomModel model, Node node)
  {
    if (DomUtils.isElement(node))
      {
        // Every element under the reformat root must have an ElementLocator mapped, or this cast
        // or the call below fails.
        ElementLocator loc = (ElementLocator) model.getLocator(node);
        if (loc.getEndTagLocator() != null)
          {
            _elementsWithEndTags.add(node);
          }
      }
  }
  
  private void _findSingleQuoteAttrs(BufferDomModel model, Node node)
  {
    NamedNodeMap attrs = node.getAttributes();
    // Nodes other than elements return null here and are skipped.
    if (attrs == null)
      return;
    int l = attrs.getLength();
    for (int i=0; i<l; i++)
      {
        final Node attr = attrs.item(i);
        Locator loc = model.getLocator(attr);
        // The instanceof test skips attributes with no locator or with another kind of locator.
        if (loc instanceof AttributeLocator)
          {
            AttributeLocator attrLoc = (AttributeLocator) loc;
            if (attrLoc.getQuoteStyle() == 0)
              {
                _singleQuoteAttributes.add(attr);
              }
          }
      }
  }
  
  
  
  private void initFields()
  {
    // Both are identity-based lookups by DOM node, filled only during construction.
    _singleQuoteAttributes = new HashSet(27);
    _elementsWithEndTags = new HashSet(27);
  }
  
  
  
  private Set _singleQuoteAttributes;
  
  private Set _elementsWithEndTags;
  
  
  private final TextSyncOptions _tso;
  
  private class ReformatTSO extends TextSyncOptionsDecorator
  {

    protected final TextSyncOptions getBaseTextSyncOptions()
    {
      // This goes through the decorator's own getTextSyncOptions to the base configuration.
      // Calling the wrapper's override would return this same object and recurse forever.
      return ReformatPCWrapper.super.getTextSyncOptions();
    }
    
    /**
     * Recorded attributes answer false, so they are not switched to the default quote style. All
     * others defer to the base options.
     */
    public boolean isDefaultQuoteStyleDouble(Attr attr)
    {
      if (_singleQuoteAttributes.contains(attr))
        return false;
      return super.isDefaultQuoteStyleDouble(attr);
    }
    
    /**
     * Elements that had a separate end tag keep it instead of being collapsed.
     */
    public boolean useMinimizedForm(Element element)
    {
      if (_elementsWithEndTags.contains(element))
        return false;
      return super.useMinimizedForm(element);
    }
    
    public boolean prefersWhitespaceInside(Element element)
    {
      Node firstChild = element.getFirstChild();
      // An element whose only child is one text node gets no added inner whitespace. For example,
      // a single text child is both first and last child, so the result is false.
      if (DomUtils.isText(firstChild) && firstChild == element.getLastChild())
        return false;
      return super.prefersWhitespaceInside(element);
    }
  }
  
  /**
   * Inherits the quote-style rule, but fixes the layout answers below regardless of the base
   * options or the gathered sets.
   */
  private class Rule5TSO extends ReformatTSO
  {
    private Rule5TSO()
    {
      super();
    }
    
    public TextSyncOptions.AttributeWrapMode getAttributeWrapMode(Element ownerElement)
    {
      return TextSyncOptions.ATTR_WRAP_ALWAYS_JUST_INDENTED;
    }
    public boolean prefersWhitespaceInside(Element parent)
    {
      return true;
    }
    /**
     * Always false, so every element gets an explicit end tag, not only the recorded ones.
     */
    public boolean useMinimizedForm(Element element)
    {
      return false;
    }
    public boolean wrapBeforeEndOfStartTag(Element element)
    {
      return true;
    }
    
    public boolean prefersWhitespaceInsideWhenEmpty(Element parent)
    {
      return true;
    }
  }
}
