package oracle.bali.xml.dom.buffer.parser;

import java.util.ArrayList;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;

/**
 * <p>Class representing the attributes of an element.  This
 *    also includes any namespace declarations for the
 *    element.</p>
 * <p>At a minimum, this will hold the ResolvedName,
 *    value String, and AttributeLocator for every
 *    attribute.</p>
 * <p>Everything is stored in a single ArrayList, at
 *    block intervals of 3.  Block 0 will be at position
 *    0, block 1 will be at position 3, etc.
 * <p><i><b>*** PLEASE NOTE ***</b></i></p>
 * <p>The scanner may use this object to manually inspect
 *    the raw contents of the internal array.  In order to
 *    make this support possible, this class MUST NOT do
 *    anything fancy -- in particular, do not synchronize
 *    any accesses/mutations or do anything with prefixes
 *    or namespaces.</p>
 *
 */
public class AttributeDeclarations
{
  /**
   * <p>Create an AttributeDeclarations.</p>
   *
   */
  public AttributeDeclarations()
  {
    super();

    initFields();

    // Sixteen blocks of three slots gives an initial capacity of 48 entries, so up to sixteen
    // attributes fit before the list has to grow.
    _declarations =
      new ArrayList<Object>(16 * _BLOCK_SIZE);
    _numAttributes = 0;
  }


  /**
   * <p>Add an attribute to the AttributeDeclarations
   *    set.  The attrName may be null if it is not
   *    defined.</p>
   *
   * @param attrName       the resolved attribute name
   * @param attrValue      the attribute value
   * @param attributeLoc   the attribute locator
   */
  public void addAttributeDeclaration(ResolvedName attrName,
                                      String attrValue,
                                      AttributeLocator attributeLoc)
  {
    //add all of the attribute info at once
    _declarations.add(attrName);
    // The three adds must stay in this order, because the getters read name, value and locator
    // back from the fixed offsets 0, 1 and 2 of each block.
    _declarations.add(attrValue);
    _declarations.add(attributeLoc);

    // The count is kept separately rather than derived from the list size, so it must move in step
    // with every block added or cleared.
    _numAttributes++;
  }


  /**
   * <p>Obtain the number of attributes defined, in an
   *    attributes list.</p>
   *
   * @return  the number of attributes
   */
  public int getLength()
  {
    return _numAttributes;
  }


  /**
   * <p>Obtain the resolved attribute name
   *    of the specified attribute.</p>
   *
   * @param index    the attribute index
   *
   * @return  the resolved attribute name, or null
   * @see ResolvedName
   */
  public ResolvedName getResolvedName(int index)
  {
    // Attribute 2 has its name at slot 6 (2 * 3 + 0); an index at or beyond getLength() makes the
    // list get throw IndexOutOfBoundsException.
    int nameIndex = index * _BLOCK_SIZE + _BLOCK_NAME_INDEX;

    return (ResolvedName)_declarations.get(nameIndex);
  }


  /**
   * <p>Obtain the String value of the specified
   *    attribute.</p>
   *
   * @param index    the attribute index
   *
   * @return  the String value, or null
   */
  public String getValue(int index)
  {
    int valueIndex = index * _BLOCK_SIZE + _BLOCK_VALUE_INDEX;

    return (String)_declarations.get(valueIndex);
  }


  /**
   * <p>Obtain the AttributeLocator of the specified
   *    attribute.</p>
   *
   * @param index    the attribute index
   *
   * @return  the AttributeLocator, or null
   */
  public AttributeLocator getLocator(int index)
  {
    // Attribute 2 has its locator at slot 8 (2 * 3 + 2).
    int locatorIndex =
      index * _BLOCK_SIZE + _BLOCK_LOCATOR_INDEX;

    return (AttributeLocator)_declarations.get(locatorIndex);
  }


  /**
   * <p>Clear all attribute declarations, so that the
   *    object is ready for re-use.</p>
   *
   */
  public void clear()
  {
    _declarations.clear();
    _numAttributes = 0;
  }


  private void initFields()
  {
    _declarations = null;

    _numAttributes = 0;
  }

  private ArrayList _declarations;

  private int _numAttributes;

  /**
   * These offsets fix the raw list layout that the scanner inspects directly, so changing them
   * changes what the scanner reads.
   */
  private static final int _BLOCK_SIZE = 3;
  private static final int _BLOCK_NAME_INDEX = 0;
  private static final int _BLOCK_VALUE_INDEX = 1;
  private static final int _BLOCK_LOCATOR_INDEX = 2;
}
