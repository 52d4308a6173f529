/*
 * Builds the message for a commit exception on a model that failed validation: the handler's text,
 * optionally followed by the serialized XML around the nodes its messages point to. The common
 * ancestor is found by folding lowestCommonAncestor over each message's related node and then
 * stepping up one parent. That subtree is walked by a TreeWalker feeding a SAX reader, and a
 * string-capturing filter records the text.
 */
package oracle.bali.xml.model;

import java.io.IOException;
import java.util.Iterator;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.message.ValidationHandler;
import oracle.bali.xml.model.message.XmlModelMessage;
import oracle.bali.xml.sax.StringCaptureXmlFilter;
import oracle.bali.xml.sax.TreeWalkerXmlReader;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.SAXException;

/**
 * Exception thrown when the model reports it is not valid and a commit
 * was attempted anyway.
 */
public class XmlInvalidOnCommitException extends XmlCommitException
{
  /**
   * Constructor ...
   *
   * @param model
   *   Model that's not valid, but for which someone asked to commit.
   * @param handler ValidationHandler
   */
  public XmlInvalidOnCommitException(XmlModel model, ValidationHandler handler)
  {
      // Defaults to the verbose message, which appends the invalid subtree.
      this(model, handler, true);
  }

  public XmlInvalidOnCommitException
    (XmlModel model, ValidationHandler handler, boolean verboseMessage)
  {
    super(model, _createMessage(model, handler, verboseMessage), null);
  }

  private static String _getInvalidSubtree(XmlModel model, Node root)
  {
    if (root == null)
    {
      root = model.getDocument();
    }

    // Walking starts at the document element; a document without one yields a translated reason
    // instead of XML.
    if (root.getNodeType() == Node.DOCUMENT_NODE)
    {
      root = ((Document)root).getDocumentElement();
      if (root == null)
      {
        return model.getTranslatedString("XML_MODEL_INVALID.NO_ROOT_REASON");
      }
    }
    TreeWalker walker = DomUtils.createTreeWalker(root, -1, null,
      model.getTreeTraversal());

    TreeWalkerXmlReader twxr = new TreeWalkerXmlReader(walker);
    StringCaptureXmlFilter s = new StringCaptureXmlFilter(twxr,false);
    // IO and SAX failures are dropped, so the message gets whatever text was captured before the
    // failure.
    try
    {
      // Serialize the subtree; the captured text is read back below
      s.parse("ignored");
    }
    catch (IOException e)
    {
      // Do nothing
    }
    catch (SAXException ex)
    {
      // Do nothing
    }

    return s.getXMLSource();
  }

  private static String _createMessage
    (XmlModel model, ValidationHandler handler, boolean verboseMessage)
  {
    StringBuffer buf = new StringBuffer();
    buf.append(handler.toString());
    if (verboseMessage)
    {
      buf.append("\n\n");
      Node ancestor = _getCommonAncestor(handler);
      // When no message has a related node, only the handler text and the blank lines remain.
      if (ancestor != null)
        buf.append(_getInvalidSubtree(model, ancestor));
    }
    return buf.toString();
  }

  private static Node _getCommonAncestor
      (ValidationHandler handler)
  {
    Node ancestor = null;
    for (Iterator itor = handler.getMessages().iterator(); itor.hasNext(); )
    {
      XmlModelMessage nextMsg = (XmlModelMessage) itor.next();
      Node bad = nextMsg.getRelatedNode();
      if (bad != null)
      {
        // An attribute is not a child of its element in the DOM, so its owner element stands in
        // for it when computing the ancestor.
        if (bad.getNodeType() == Node.ATTRIBUTE_NODE)
          bad = ((Attr) bad).getOwnerElement();
        if (ancestor == null)
          ancestor = bad;
        else
          ancestor = DomUtils.lowestCommonAncestor(ancestor, bad);
      }
    }
    // Stepping up one level shows the bad node inside its parent; for example, a single bad
    // attribute on <b> inside <a> gives <a>, so the whole <a> subtree is printed.
    if (ancestor != null)
    {
      Node parent = ancestor.getParentNode();
      if (parent != null)
        ancestor = parent;
    }
    return ancestor;
  }

}
