package oracle.bali.xml.editor.parser;

/**
 * An AttributeNode encapsulates information about a potential attribute in 
 * the document.
 */

public class AttributeNode {
  /**
   * Constructor specifying the attribute name, and location.
   * 
   * @param name the name of the attribute
   * @param startOffset the starting offset of the name text in the document
   * @param endOffset the ending offset of the name text in the document
   */
  public AttributeNode(String name,int startOffset,int endOffset) {

    // Runs before the field assignments, so it only supplies defaults for fields the constructor
    // leaves untouched, chiefly the value offsets of -1.
    initDefaults();

    _namespacePrefix = null;
    _attributeName = name;
    _startOffset = startOffset;
    _endOffset = endOffset;
    // A node starts incomplete and only becomes complete once setValue is called; nothing here
    // sets it back to true.
    _isIncomplete = true;
  }
  
  /**
   * Constructor specifying the attribute name, namespace and location.
   * 
   * @param namespacePrefix the namespace prefix of the attribute
   * @param name the name of the attribute
   * @param startOffset the starting offset of the name text in the document
   * @param endOffset the ending offset of the name text in the document
   */
  public AttributeNode(String namespacePrefix, String name,int startOffset,int endOffset) {

    initDefaults();

    // The prefix is kept exactly as passed, so null here means the same as using the constructor
    // without a prefix.
    _namespacePrefix = namespacePrefix;
    _attributeName = name;
    _startOffset = startOffset;
    _endOffset = endOffset;
    _isIncomplete = true;
  }
    
  /**
   * Get the name of the attribute.
   * 
   * @return the attribute name
   */
  public String getName() {
    return _attributeName;
  }

  /**
   * Get the namespace prefix for this attribute (if any)
   * 
   * @return namespace prefix of this attribute or null if none.
   */
  public String getNamespacePrefix() {
      return _namespacePrefix;
  }

  /**
   * Get the location in the document where the attribute name starts
   * 
   * @return start offset of the name text
   */
  public int getStartOffset() {
    return _startOffset;
  }

  /**
   * Get the location in the document where the attribute name ends
   * 
   * @return end offset of the name text
   */
  public int getEndOffset() {
    return _endOffset;
  }

  /**
   * Set the location in the document where the attribute name starts
   * 
   * @param offset start offset of the name text
   */
  public void setStartOffset(int offset) {
      _startOffset = offset;
  }

  /**
   * Set the location in the document where the attribute name ends
   * 
   * @param offset end offset of the name text
   */
  public void setEndOffset(int offset) {
      _endOffset = offset;
  }


  /**
   * Set the value associated with this attribute.
   * 
   * @param value the value of the attribute
   * @param startOffset start location of the value text
   * @param endOffset end location of the value text 
   */
  public void setValue(String value,int startOffset,int endOffset) {
    _attributeValue = value;
    _valueStartOffset = startOffset;
    _valueEndOffset = endOffset;

    // Supplying a value, even a null one, is what marks the attribute complete.
    _isIncomplete = false;
  }

  /**
   * Indicate whether this attribute is incomplete
   * 
   * @return true if this is incomplete, false otherwise
   */
  public boolean isIncomplete() {
    return _isIncomplete;
  }

  // Value related access methods

  /**
   * Get the value of the attribute, null if none has been set
   * 
   * @return the value of this attribute
   */
  public String getValue() {
    return _attributeValue;
  }
  
  /**
   * Get the starting offset of the value
   * 
   * @return starting offset of the attribute value
   */
  public int getValueStartOffset() {
    // Stays -1 until setValue is called, which tells an attribute with no value apart from one
    // whose value starts at offset 0.
    return _valueStartOffset;
  }

  /**
   * Get the ending offset of the value
   * 
   * @return the ending offset of the value
   */
  public int getValueEndOffset() {
    return _valueEndOffset;
  }

    /**
     * Returns true if the attribute is required.
     * @return true if the attribute is required, false otherwise
     */
    public boolean isRequired() {
        return _required;
    }

    /**
     * Set whether the attribute is required.
     * @param required true if the attribute is required
     */
    public void setRequired(boolean required) {
        this._required = required;
    }

    /**
   * Override Object.toString to print information about this node for 
   * debugging
   * 
   * @return string representing this node
   */
  public String toString() {
      // Debug output only; an attribute with no value shows null and -1 for its value fields.
      return "AttributeNode:  namespace prefix "+_namespacePrefix+" name "+_attributeName+" "+_startOffset+" "+_endOffset+" value "+_attributeValue+" "+_valueStartOffset+" "+_valueEndOffset;
  }

  // Private methods

  private void initDefaults() {
    _namespacePrefix = null;
    _attributeName = null;
    _startOffset = 0;
    _endOffset = 0;

    _attributeValue = null;
    // -1 means no value has been seen; the name offsets default to 0 instead, because both
    // constructors always overwrite them.
    _valueStartOffset = -1;
    _valueEndOffset = -1;
  }

  private String _namespacePrefix;
  
  private String _attributeName;
  private int _startOffset;
  private int _endOffset;

  private String _attributeValue;
  
  private int _valueStartOffset;
  private int _valueEndOffset;

  private boolean _isIncomplete;

    /**
     * Not touched by initDefaults or the constructors, so it stays false until setRequired is
     * called.
     */
    private boolean _required;
}
