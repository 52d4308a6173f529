package oracle.bali.xml.editor.parser;

import java.util.ArrayList;
import java.util.Collection;

import oracle.bali.xml.dom.buffer.parser.NamespaceDeclaration;

/**
 * DocumentNode encapsulates information about a potential tag in the XML 
 * document.
 */

public class DocumentNode {

  /**
   * Constructor specifying a namespace prefix, element name, and location of the
   * tag in the document.
   * 
   * @param name the name of the tag
   * @param namespacePrefix the namespace prefix for this tag
   * @param startOffset the starting offset of the tag in the document
   * @param endOffset the ending offset of the tag in the document
   */
  public DocumentNode(String namespacePrefix, String name, int startOffset, int endOffset) {
    // Must come first: it sets _namespaceDecls to null, and the list is created only after this
    // call.
    initDefaults();

    _elementName = name;
    _elementNamespacePrefix = namespacePrefix;

    // The list is created fresh for each node, so addNamespaceDecl never shares a list with
    // another node.
    _namespaceDecls = new ArrayList();

    _startOffset = startOffset;
    _endOffset = endOffset;
  }
  
  /**
   * Same as the four-argument constructor with a null prefix; the shared UNKNOWN constant is built
   * through this one.
   */
  public DocumentNode(String name, int startOffset, int endOffset) {
    initDefaults();

    _elementName = name;
    _elementNamespacePrefix = null;
    
    _namespaceDecls = new ArrayList();

    _startOffset = startOffset;
    _endOffset = endOffset;
  }
  
  // Basic tag property access methods

  /**
   * Get the namespace prefix for the node.
   * @return the namespace for this node
   */   
  public String getNamespacePrefix() {
      return _elementNamespacePrefix;
  }
  
  /**
   * Get the tag name of the node
   * @return the name of this node
   */
  public String getElementName() {
    return _elementName;
  }

  /**
   * Get the starting offset of the tag within the document
   * @return the starting offset of the node
   */
  public int getStartOffset() {
    return _startOffset;
  }

  /**
   * Get the ending offset of the tag within the document
   * @return ending offset of the tag
   */
  public int getEndOffset() {
    return _endOffset;
  }

  /**
   * Modify the starting offset of the tag within the document due to
   * changes to the document made within the editor
   * @param offset the new starting offset
   */
  public void setStartOffset(int offset) {
      _startOffset = offset;
  }

  /**
   * Modify the ending offset of the tag within the document due to
   * changes to the document made within the editor
   * @param offset the new ending offset
   */
  public void setEndOffset(int offset) {
      _endOffset = offset;
  }

  /**
   * Set the type of the document node being created
   * 
   * @param type the type of the document node
   */
  public void setTagType(int type) {
    // The shown code uses NODE_TYPE_UNKNOWN and the NODE_TYPE_ELEMENT_* constants; the value is
    // not checked.
    _tagType = type;
  }

  /**
   * Get the type of the document node created
   * @return DocumentNode node type
   */
  public int getTagType() {
    return _tagType;
  }


  // boolean type management access methods

  /**
   * Return an indication of whether this node is complete or not.
   * 
   * @return true if this node is not complete, false otherwise
   */
  public boolean isIncomplete() {
    return _isIncomplete;
  }

  /**
   * Set an indication of whether this node is complete or not.
   * 
   * @param isIncomplete state of the complete/incomplete for this node
   */
  public void setIncomplete(boolean isIncomplete) {
    _isIncomplete = isIncomplete;
  }

  /**
   * Return whether or not this node is closed in the document or not
   * 
   * @return true if this node is closed, false otherwise
   */
  public boolean isEmpty() {
    return _isEmpty;
  }

  /**
   * Set whether or not this node is empty
   *
   * @param state   sets whether this element is closed in the document or not
   */
  public void setEmpty(boolean state) {
    _isEmpty = state;
  }

  /**
   * Retrieves the list of namespaces declared in this node
   * Namespace declarations are entries in the tag which start with a 
   * 'xmlns:' and are followed by a prefix.  Namespace declarations are
   * only valid in the scope of the node in which they are declared and
   * all child elements.
   * 
   * @return list of NamespaceDeclaration objects
   */
  public ArrayList getLocalNamespaceDecls() {
      // Returns the live list, not a copy, so changes made by the caller also change this node.
      return _namespaceDecls;
  }
  
  /**
   * Adds a namespace declaration to the list of namespace declarations 
   * associated with this node.
   * 
   * @param aDecl the namespace declaration to add
   */
  public void addNamespaceDecl(NamespaceDeclaration aDecl) {
      _namespaceDecls.add(aDecl);
  }

  /**
   * Adds a collection of NamespaceDeclaration objects.
   * @param declarations the namespace declarations to add
   */
  public void addNamespaceDecls(Collection declarations) {
      // A null collection throws from addAll; duplicates are kept, not merged.
      _namespaceDecls.addAll(declarations);
  }
  
  /**
   * Set the list of all attributes for a given node.
   * 
   * @param attributes list of attributes for this node
   */
  public void setAttributes(AttributeNode[] attributes) {
     // The array is stored without copying; null and an empty array both mean no attributes.
     _attributes = attributes;
  }
  
  /**
   * Get all the attributes associated with this node, null if none.
   * 
   * @return list of all attributes, or null if none
   */
  public AttributeNode[] getAttributes() {
    return _attributes;
  }

  /**
   * Return whether or not this node has any attributes.
   * 
   * @return true if this node has attributes, false otherwise
   */
  public boolean hasAttributes() {
    // Counts both null and a zero-length array as having no attributes.
    return (_attributes != null) && (_attributes.length != 0);
  }
  
  /**
   * 
   * @see Object#toString()
   */
  public String toString() {
      // Attributes, offsets and flags are left out; only the name, the prefix and each
      // namespace/prefix pair are printed, one per line.
      String theString = "DocumentNode:  "+_elementName+"\n";
      theString += "Prefix:  "+_elementNamespacePrefix+"\n";
      for(int i=0;i<_namespaceDecls.size();i++) {
          NamespaceDeclaration aDecl = (NamespaceDeclaration)_namespaceDecls.get(i);
          theString += aDecl.getNamespace()+ " " + aDecl.getPrefix()+"\n";
      }
      return theString;
  }
  
  // Private methods
  private void initDefaults() {
    _elementName = null;
    _elementNamespacePrefix = null;
    _namespaceDecls = null;
    _startOffset = 0;
    _endOffset = 0;
    // -1 marks a node whose type has not been set through setTagType.
    _tagType = NODE_TYPE_UNKNOWN;
    _isIncomplete = false; 
    _isEmpty = false;
  }

  public static final int NODE_TYPE_UNKNOWN = -1;
  public static final int NODE_TYPE_ELEMENT_START = 11;
  public static final int NODE_TYPE_ELEMENT_END = 12;
  public static final int NODE_TYPE_ELEMENT_EMPTY = 13;

  private String _elementNamespacePrefix;
  private String _elementName;
  private ArrayList _namespaceDecls;
  private int    _startOffset;
  private int    _endOffset;
  private int    _tagType;

  private boolean _isIncomplete;
  private boolean _isEmpty;

  private AttributeNode[] _attributes;

  /**
   * Shared, mutable instance: its offsets, flags and namespace list can be changed by any holder,
   * which changes it for everyone.
   */
  public static final DocumentNode UNKNOWN = new DocumentNode("DOCUMENT_NODE_UNKNOWN",0,0);
}
