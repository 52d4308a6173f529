package oracle.bali.xml.dom.buffer.parser;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;

/**
 * <p>Class representing a collection of element
 *    declarations (these will be either Start or End
 *    Element Tags).</p>
 * <p><i><b>*** PLEASE NOTE ***</b></i></p>
 * <p>This object will always be re-used.  Do not store it!</p>
 *
 */
public class ElementDeclaration
{
  /**
   * <p>Create a ElementDeclaration.</p>
   *
   */
  public ElementDeclaration()
  {
    // Each instance made this way owns a fresh AttributeDeclarations, while the other constructor
    // lets callers share one.
    this(new AttributeDeclarations());
  }


  /**
   * <p>Create a ElementDeclaration.</p>
   *
   * @param attributeDeclarations   the AttributeDeclarations
   *                                  to use
   */
  public ElementDeclaration(
                  AttributeDeclarations attributeDeclarations)
  {
    super();

    initFields();

    _attributeDeclarations = attributeDeclarations;
  }


  /**
   * <p>Obtain the raw element name (including the prefix).</p>
   *
   * @return   the element name
   */
  public String getRawElementName()
  {
    return _rawElementName;
  }


  /**
   * <p>Set the raw element name.</p>
   *
   * @param rawElementName
   */
  public void setRawElementName(String rawElementName)
  {
    _rawElementName = rawElementName;
  }


  /**
   * <p>Obtain the resolved element name (including the namespace).</p>
   *
   * @return  the element name
   * @see ResolvedName
   */
  public ResolvedName getResolvedName()
  {
    return _resolvedName;
  }


  /**
   * <p>Set the resolved element name.</p>
   *
   * @param name   the ResolvedName
   * @see ResolvedName
   */
  public void setResolvedName(ResolvedName name)
  {
    _resolvedName = name;
  }

  /**
   * <p>Obtain the ElementLocator for this element declaration.</p>
   *
   * @return  the ElementLocator
   */
  public ElementLocator getElementLocator()
  {
    return _elementLocator;
  }


  /**
   * <p>Set the ElementLocator.</p>
   *
   * @param elementLocator
   */
  public void setElementLocator(ElementLocator elementLocator)
  {
    _elementLocator = elementLocator;
  }


  /**
   * <p>Obtain the current attribute name.</p>
   *
   * @return   the attribute name
   */
  public String getCurrentAttributeName()
  {
    return _currentAttributeName;
  }


  /**
   * <p>Set the current attribute name.</p>
   *
   * @param currentAttributeName
   */
  public void setCurrentAttributeName(String currentAttributeName)
  {
    _currentAttributeName = currentAttributeName;
  }


  /**
   * <p>Obtain the current attribute value.</p>
   *
   * @return   the attribute value
   */
  public String getCurrentAttributeValue()
  {
    return _currentAttributeValue;
  }


  /**
   * <p>Set the current attribute value.</p>
   *
   * @param currentAttributeValue
   */
  public void setCurrentAttributeValue(
                                    String currentAttributeValue)
  {
    _currentAttributeValue = currentAttributeValue;
  }


  /**
   * <p>Obtain the current attribute locator.</p>
   *
   * @return   the attribute locator
   */
  public AttributeLocator getCurrentAttributeLocator()
  {
    return _currentAttributeLocator;
  }


  /**
   * <p>Set the current attribute locator.</p>
   *
   * @param currentAttributeLocator
   */
  public void setCurrentAttributeLocator(
                 AttributeLocator currentAttributeLocator)
  {
    _currentAttributeLocator = currentAttributeLocator;
  }


  /**
   * <p>Indicate if this element declaration
   *    represents a start tag.</p>
   *
   * @return  true if this is a start tag
   */
  public boolean isStartTag()
  {
    return _isStartTag;
  }


  /**
   * <p>Indicate if this is a start tag or end tag.</p>
   *
   * @param isStartTag
   */
  public void setStartTag(boolean isStartTag)
  {
    _isStartTag = isStartTag;
  }


  /**
   * <p>Indicate if this is an end tag.</p>
   *
   * @return  true if this is an end tag
   */
  public boolean isEndTag()
  {
    return _isEndTag;
  }


  /**
   * <p>Indicate if this is an end tag.</p>
   *
   * @param isEndTag
   */
  public void setEndTag(boolean isEndTag)
  {
    _isEndTag = isEndTag;
  }


  /**
   * <p>Obtain a pointer to the AttributeDeclarations used
   *    by this element declaration.</p>
   *
   * @return   the AttributeDeclarations
   */
  public AttributeDeclarations getAttributeDeclarations()
  {
    return _attributeDeclarations;
  }


  /**
   * <p>Clear the object.  Objects referenced inside must
   *    be re-used or re-created if necessary.</p>
   *
   */
  public void clear()
  {
    clear(true);
  }


  /**
   * <p>Clear the object.  Objects referenced inside must
   *    be re-used or re-created if necessary.</p>
   *
   * @param reuseAttributeDeclarations  true to clear and re-use
   *                                      the existing
   *                                      AttributeDeclarations
   */
  public void clear(boolean reuseAttributeDeclarations)
  {
    // The resolved name is not reset here, so it survives a clear until setResolvedName replaces
    // it.
    _rawElementName = null;
    _elementLocator = null;

    _currentAttributeName = null;
    _currentAttributeValue = null;
    _currentAttributeLocator = null;

    // Clearing puts the flags back to the same start-tag defaults that initFields sets, so a
    // reused instance looks freshly built.
    _isStartTag = true;
    _isEndTag = false;

    // Passing false swaps in a new AttributeDeclarations, so a caller that still holds the old one
    // keeps its contents intact.
    if (reuseAttributeDeclarations)
      _attributeDeclarations.clear();
    else
      _attributeDeclarations = new AttributeDeclarations();
  }


  private void initFields()
  {
    _rawElementName = null;
    _resolvedName = null;
    _elementLocator = null;

    _currentAttributeName = null;
    _currentAttributeValue = null;
    _currentAttributeLocator = null;

    _isStartTag = true;
    _isEndTag = false;

    // The constructor always replaces this null, so _attributeDeclarations is only null if null
    // was passed in.
    _attributeDeclarations = null;
  }

  private String _rawElementName;
  private ResolvedName _resolvedName;
  private ElementLocator _elementLocator;

  private String _currentAttributeName;
  private String _currentAttributeValue;
  private AttributeLocator _currentAttributeLocator;

  private boolean _isStartTag;
  private boolean _isEndTag;

  private AttributeDeclarations _attributeDeclarations;
}
