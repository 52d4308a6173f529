package oracle.bali.xml.editor.parser;

/**
 * A simple class standing for a DTD declaration in the XML document.
 */
public class DeclarationNode {

  /**
   * Constructor specifying the textual value and start/end offsets
   * 
   * @param value text of the declaration
   * @param start start offset of the declaration
   * @param end end offset of the declaration 
   */
  public DeclarationNode(String value,int start,int end) {
    // The constructor overwrites all three fields right after this, so these defaults never show
    // through.
    initDefaults();
    
    _value = value;
    _startOffset = start;
    _endOffset = end;
  }
      
  /**
   * Get the value of the declaration such as a internal or external entity 
   * declaration.
   * 
   * @return the value associated with this node 
   */
  public String getValue() {
    // Whatever text was passed to the constructor; it is not parsed into the kind of declaration
    // here.
    return _value;
  }

  /**
   * Get the location in the document where this node begins
   * 
   * @return start offset of the node
   */
  public int getStartOffset() {
    return _startOffset;
  }

  /**
   * Get the location in the document where this node ends
   * 
   * @return end offset of the node
   */
  public int getEndOffset() {
    return _endOffset;
  }


  /**
   * Override Object.toString to print information about this node for 
   * debugging
   * 
   * @return string representing this node
   */
  public String toString() {
    // Debug output only; the declaration text is printed raw.
    return "DeclarationNode:  value "+_value+" "+_startOffset+" "+_endOffset;
  }

  // Private methods

  private void initDefaults() {
    _value = null;
    _startOffset = 0;
    _endOffset = 0;
  }

  private String _value;
  private int _startOffset;
  private int _endOffset;
}
