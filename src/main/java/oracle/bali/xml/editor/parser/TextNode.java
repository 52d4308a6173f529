package oracle.bali.xml.editor.parser;

/**
 * A simple class standing for text between tags in the XML document.
 */
public class TextNode {

  /**
   * Constructor specifying the textual value and start/end offsets
   * 
   * @param value the text
   * @param start start offset of the text
   * @param end end offset of the text 
   */
  public TextNode(String value,int start,int end) {
    // The constructor overwrites all three fields right after this, so the defaults never show
    // through.
    initDefaults();
    
    _value = value;
    _startOffset = start;
    _endOffset = end;
  }
      
  /**
   * Get the value of the text
   * 
   * @return the value associated with this node 
   */
  public String getValue() {
    // Returned exactly as passed, so whitespace-only text stays as it was.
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
    // Debug output only; the text is printed raw, including any line breaks.
    return "TextNode:  value "+_value+" "+_startOffset+" "+_endOffset;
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
