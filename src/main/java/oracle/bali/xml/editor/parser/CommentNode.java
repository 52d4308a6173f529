package oracle.bali.xml.editor.parser;

/**
 * A simple class standing for a comment in the XML document.
 */
public class CommentNode {

  /**
   * Constructor specifying the textual value and start/end offsets
   * 
   * @param value text of the comment
   * @param start start offset of the comment
   * @param end end offset of the comment 
   */
  public CommentNode(String value,int start,int end) {
    // The constructor overwrites all three fields right after this, so the defaults never show
    // through.
    initDefaults();
    
    _value = value;
    _startOffset = start;
    _endOffset = end;
  }
      
  /**
   * Get the value of the comment
   * 
   * @return the value associated with this node 
   */
  public String getValue() {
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
    // Debug output only; the value is printed raw, with no escaping or shortening.
    return "CommentNode:  value "+_value+" "+_startOffset+" "+_endOffset;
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
