package oracle.bali.xml.metadata;

import java.util.Collections;

import org.w3c.dom.Node;

/**
 * The keys of the kinds of node that have no name, such as text and comments: one key for each
 * node type.
 */
public final class GlobalNodeTypeKey extends XmlKey
{
  // Initialized first: the constants below are made with it
  private static final String[] _NAMES =
  {
    null, null, null, "#text", "#cdata-section", "#entity-reference", "#entity",
    "#processing-instruction", "#comment", "#document", "#document-type",
    "#document-fragment", "#notation"
  };

  /** The key of text nodes. */
  public static final XmlKey TEXT_KEY = getKey(Node.TEXT_NODE);

  /** The key of CDATA sections. */
  public static final XmlKey CDATA_SECTION_KEY = getKey(Node.CDATA_SECTION_NODE);

  /** The key of processing instructions. */
  public static final XmlKey PROCESSING_INSTRUCTION_KEY =
    getKey(Node.PROCESSING_INSTRUCTION_NODE);

  /** The key of comments. */
  public static final XmlKey COMMENT_KEY = getKey(Node.COMMENT_NODE);

  /**
   * Returns the key of a node type other than element and attribute.
   */
  static XmlKey getKey(short nodeType)
  {
    // Each call makes a new key, so keys must be compared with equals, not ==.
    return new GlobalNodeTypeKey(nodeType);
  }

  private GlobalNodeTypeKey(short nodeType)
  {
    // The node type indexes _NAMES. DOM node types run from 1 to 12, and elements and attributes
    // have no name here. Example: Node.COMMENT_NODE (8) gives "#comment". A type outside 0 to 12
    // throws ArrayIndexOutOfBoundsException.
    super(nodeType, Collections.EMPTY_LIST, null, _NAMES[nodeType]);
  }
}
