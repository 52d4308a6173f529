package oracle.bali.xml.dom.whitespace;

import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Useful utility methods for applying whitespace rules.
 */
public class WhitespaceUtils
{
  /**
   * Applies whitespace rules recursively to the given subtree.
   * @param handler the rules to apply
   * @param traversal the TreeTraversal implementation to use to walk the tree
   * @param node the root of the subtree to traverse
   */
  public static void applyWhitespaceRulesToSubtree(
    WhitespaceHandler handler,
    TreeTraversal     traversal,
    Node              node
    )
  {
    if (node == null)
      return;

    // A null traversal falls back to the shared document traversal, so callers may pass null.
    traversal = _trav(traversal);

    // first let all our children take care of themselves
    Node child = traversal.getFirstChild(node);
    while (child != null)
    {
      // get this now because child might get removed from its parent
      Node nextChild = traversal.getNextSibling(child);

      // Children are processed before the node itself, so a text child removed here is never
      // revisited, and the element's attributes are handled after its whole subtree.
      applyWhitespaceRulesToSubtree(handler, traversal, child);

      child = nextChild;
    }

    
    int nodeType = node.getNodeType();
    switch (nodeType)
    {
      case Node.ELEMENT_NODE:
        applyWhitespaceRulesToAttributes(
          handler, traversal, (Element) node);
        break;

      case Node.TEXT_NODE:
        // see if the parent has any kind of special rules
        Node parent = traversal.getParentNode(node);
        // A text node with no parent would throw here; only text directly under an element gets
        // rules.
        if (parent.getNodeType() == Node.ELEMENT_NODE)
        {
          applyWhitespaceRulesToTextNode(
            handler, traversal,
            (Element) parent, (Text) node);
        }
        break;

      default:
        // nothing else to do here
        break;
    }
  }


  /**
   * Applies whitespace rules to a text node, potentially removing the node
   * from its parent.
   * @param handler the rules to apply
   * @param traversal the TreeTraversal implementation to use to walk the tree
   * @param owningElement the element that contains the text node
   * @param node the Text node to apply the rules to
   */
  public static void applyWhitespaceRulesToTextNode(
    WhitespaceHandler  handler,
    TreeTraversal      traversal,
    Element            owningElement,
    Text               node
    )
  {
    WhitespaceMode mode =
      handler.getElementContentWhitespaceMode(traversal, owningElement);

    String origValue    = node.getNodeValue();
    WhitespaceResult result = mode.apply(origValue);

    // A null result means the mode leaves the value unchanged.
    if (result != null)
    {
      // An empty result removes the node rather than leaving an empty text node behind.
      if (result.isEmpty())
      {
        // remove this node
        Node realParent = node.getParentNode();
        // The node's own DOM parent is used for removal, not the traversal's parent, since that is
        // where it must be detached from.
        if (realParent != null)
          realParent.removeChild(node);
      }
      else
      {
        // set the new, massaged value
        node.setNodeValue(result.getValue());
      }
    }

  }


  /**
   * Applies whitespace rules to all the attributes of an element,
   * modifying their values directly.
   * @param handler the rules to apply
   * @param traversal the TreeTraversal implementation to use to walk the tree
   * @param owningElement the element that owns the attributes
   */
  public static void applyWhitespaceRulesToAttributes(
    WhitespaceHandler handler,
    TreeTraversal     traversal,
    Element           owningElement
    )
  {
    NamedNodeMap attrs = owningElement.getAttributes();
    if (attrs == null)
      return;

    // Removing text nodes never touches attributes, so the map length stays fixed during this
    // loop.
    for (int i = 0; i < attrs.getLength(); i++)
    {
      applyWhitespaceRulesToAttribute(
        handler, traversal, owningElement, (Attr) attrs.item(i));
    }

  }


  /**
   * Applies whitespace rules to a single attribute, modifying its value
   * directly.
   */
  public static void applyWhitespaceRulesToAttribute(
    WhitespaceHandler handler,
    TreeTraversal     traversal,
    Element           owningElement,
    Attr              attr
    )
  {
    WhitespaceMode mode =
      handler.getAttributeContentWhitespaceMode(
        traversal, owningElement, attr);

    String origValue    = attr.getValue();
    WhitespaceResult result = mode.apply(origValue);

    // Unlike text nodes, an empty attribute result is still written back, since an attribute is
    // never removed.
    if (result != null)
    {
      // set the new, massaged value
      attr.setValue(result.getValue());
    }
  }


  /**
   * Returns true if a character is considered whitespace by XML, which is a
   * tab, carriage return, newline or space.
   */
  public static boolean isXmlWhitespaceChar(char c)
  {
    switch (c)
    {
      case ' ':
      case '\t':
      case '\r':
      case '\n':
        return true;

      default:
        return false;
    }
  }


  /**
   * Returns true iff there is nothing to collapse.
   */
  public static boolean nothingToCollapse(String input)
  {
    // Starts as 0, which is not a space, so a leading single space is allowed.
    char lastChar = 0;
    for (int i = 0; i < input.length(); i++)
    {
      char c = input.charAt(i);
      if (c == ' ')
      {
        // Two spaces in a row, for example "a  b", must collapse to one.
        if (lastChar == c) // lastChar was ' ' too
          return false;
      }
      else if (isXmlWhitespaceChar(c))
      {
        // any whitespace other than a single space must be collapsed
        return false;
      }

      lastChar = c;
    }

    return true;
  }


  /**
   * Tells whether a String contains any whitespace besides space.
   */
  public static boolean hasAnyNonSpaceWhitespace(String characters)
  {
    for (int i=0; i < characters.length(); i++)
    {
      switch (characters.charAt(i))
      {
        case '\t':
        case '\r':
        case '\n':
          return true;
      }
    }
    return false;
  }


  /**
   * Returns the position of the first non-whitespace character in a string,
   * according to the XML 1.0 definition of whitespace (tab, carriage return,
   * newline and space). Returns characters.length() if the string contains
   * only XML whitespace.
   */
  public static int getTrimmedStart(
    String characters
    )
  {
    int start = 0;
    int end = characters.length();

    // For "  ab", the result is 2; an empty string gives 0.
    while (start < end && isXmlWhitespaceChar(characters.charAt(start)))
      start += 1;

    return start;
  }


  /**
   * Returns the position, one past the last non-whitespace character in a
   * string, according to the XML 1.0 definition of whitespace (tab,
   * carriage return, newline and space).
   *
   * This method should be passed the <code>start</code> position returned
   * from {@link #getTrimmedStart(String)}. Returns start if the string
   * contains only XML whitespace.
   */
  public static int getTrimmedEnd(String characters, int start)
  {
    int end = characters.length();
    // Stopping at start keeps end from passing it; for "  ab  ", start 2 gives end 4.
    while (start < end && isXmlWhitespaceChar(characters.charAt(end - 1)))
      end -= 1;

    return end;
  }

  // in is nullable
  private static TreeTraversal _trav(TreeTraversal in)
  {
    if (in == null)
      return DocumentTreeTraversal.INSTANCE;
    return in;
  }


  /**
   * Static utility class; never instantiated.
   */
  private WhitespaceUtils()
  { }
}
