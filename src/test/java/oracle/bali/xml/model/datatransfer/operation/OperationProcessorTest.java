/*
 * Exercises OperationProcessor against a page/body document validated by page.xsd. For given
 * transferred data, action mask and target position, the processor finds which operations are
 * offered, and the test applies them. _processor sets things up in order: action mask, then
 * transferable, then update with the positions. _offered picks an offered operation by its simple
 * class name, and _apply runs it at the first data-and-positions entry. _body and _tree check the
 * results by saving the document, reparsing it and flattening body into a name[children] string.
 */
package oracle.bali.xml.model.datatransfer.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.dnd.DnDConstants;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.bali.xml.tools.StandaloneXmlContext;
import oracle.javatools.datatransfer.AugmentableTransferable;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.TransferUtils;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

public class OperationProcessorTest
{
  @Before
  public void open() throws Exception
  {
    // The elements have no namespace, so the schema is attached through
    // xsi:noNamespaceSchemaLocation using the classpath URL of page.xsd.
    String schema = getClass().getResource("/oracle/bali/xml/model/page.xsd").toString();
    String text = "<page xsi:noNamespaceSchemaLocation='" + schema + "'" +
      " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" +
      "<body><item>1</item><item>2</item><group/></body></page>";
    _context = new StandaloneXmlContext(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    _model = _context.getModel();
  }

  @Test
  public void eachOperationAppliesAtItsPosition() throws Exception
  {
    // Each step works on the document left by the one before, so _node indexes refer to the
    // current state. After the copy, item 0 is the new "2" placed before item 1.
    _apply("CopyOperation", XmlTransferUtils.createDomNodesTransferable(_model, _node("item", 1)),
           DnDConstants.ACTION_COPY, DomPositionFactory.before(_node("item", 0)));
    assertEquals("body[item[2] item[1] item[2] group[]]", _body());

    _apply("MoveOperation", XmlTransferUtils.createDomNodesTransferable(_model, _node("group", 0)),
           DnDConstants.ACTION_MOVE, DomPositionFactory.before(_node("item", 0)));
    assertEquals("body[group[] item[2] item[1] item[2]]", _body());

    Document scratch = DomUtils.getScratchDocument();
    DocumentFragment fragment = scratch.createDocumentFragment();
    fragment.appendChild(scratch.createElement("item")).appendChild(scratch.createTextNode("f"));
    AugmentableTransferable data = TransferUtils.createTransferable();
    // The fragment is built in the scratch document rather than the model and is wrapped as
    // transferable data of the document-fragment flavor.
    data.augment(TransferUtils.createDataInfo(XmlTransferUtils.FLAVOR_DOCUMENTFRAGMENT, fragment, 0.9f, null));
    _apply("CreateFromFragmentOperation", data, DnDConstants.ACTION_COPY,
           DomPositionFactory.inside(_node("group", 0)));
    assertEquals("body[group[item[f]] item[2] item[1] item[2]]", _body());

    // getElementsByTagName lists the new item f inside group first, so indexes 1 to 3 are the 2,
    // 1, 2 items and index 3 is the last "2".
    _apply("CreateFromXmlKeyOperation", XmlTransferUtils.createXmlKeyTransferable(_model, _key("item")),
           DnDConstants.ACTION_COPY, DomPositionFactory.after(_node("item", 3)));
    assertEquals("body[group[item[f]] item[2] item[1] item[2] item[]]", _body());

    // With SHOW_ALL_OPERATIONS as the mask, SurroundOperation is among those offered; it wraps a
    // new group around item 4, the empty item added in the previous step.
    _apply("SurroundOperation", XmlTransferUtils.createXmlKeyTransferable(_model, _key("group")),
           OperationProcessor.SHOW_ALL_OPERATIONS, DomPositionFactory.before(_node("item", 4)));
    assertEquals("body[group[item[f]] item[2] item[1] item[2] group[item[]]]", _body());
  }

  @Test
  public void aNodeIsNotMovedIntoItselfNorCopiedWhereTheSchemaRefusesIt() throws Exception
  {
    OperationProcessor processor = new OperationProcessor(_model);
    processor.setActionMask(DnDConstants.ACTION_MOVE);
    processor.setTransferable(XmlTransferUtils.createDomNodesTransferable(_model, _node("group", 0)));
    // Moving group inside itself offers no operation, and the processor records this as an
    // explicit rejection.
    processor.update(Collections.singletonList(DomPositionFactory.inside(_node("group", 0))));
    assertFalse(processor.hasSupportedOperation());
    assertTrue(processor.wasExplicitlyRejected());

    processor.setActionMask(DnDConstants.ACTION_COPY);
    processor.setTransferable(XmlTransferUtils.createDomNodesTransferable(_model, _node("item", 0)));
    // Copying an item directly inside page, which the schema does not allow, also leaves no
    // supported operation.
    processor.update(Collections.singletonList(DomPositionFactory.inside(_node("page", 0))));
    assertFalse(processor.hasSupportedOperation());
  }

  @Test
  public void anOperationsActionAppliesItWithoutAToken() throws Exception
  {
    OperationProcessor processor = _processor(XmlTransferUtils.createXmlKeyTransferable(_model, _key("group")),
                                              OperationProcessor.SHOW_ALL_OPERATIONS,
                                              DomPositionFactory.before(_node("item", 0)));
    Operation op = _offered(processor, "SurroundOperation");
    // The action holds the model and the processor's data and positions, so firing it with a null
    // event applies the surround: group now wraps the original item 1.
    op.createAsAction(_model, processor.getListOfDataAndPositions(op)).actionPerformed(null);
    assertEquals("body[group[item[1]] item[2] group[]]", _body());
  }

  private void _apply(String operation, ExtendedTransferable data, int mask, DomPosition position)
    throws Exception
  {
    OperationProcessor processor = _processor(data, mask, position);
    Operation op = _offered(processor, operation);
    // Only the first entry and its first position are used, since every helper call passes a
    // single position.
    DataAndPositions dap = (DataAndPositions)processor.getListOfDataAndPositions(op).get(0);
    // The operation name is the assertion message, so a failing step reports which operation
    // returned false.
    assertTrue(operation, op.apply(_model, (DomPosition)dap.getPositions().get(0), dap.getData(), null));
  }

  private OperationProcessor _processor(ExtendedTransferable data, int mask, DomPosition position)
  {
    OperationProcessor processor = new OperationProcessor(_model);
    processor.setActionMask(mask);
    processor.setTransferable(data);
    processor.update(Collections.singletonList(position));
    return processor;
  }

  private static Operation _offered(OperationProcessor processor, String operation)
  {
    // The first operation whose simple class name matches is returned; if none matches, the test
    // fails with an AssertionError.
    for (Iterator ops = processor.getSupportedOperations(); ops.hasNext(); )
    {
      Operation op = (Operation)ops.next();
      if (op.getClass().getSimpleName().equals(operation))
        return op;
    }
    throw new AssertionError(operation + " is not offered");
  }

  private Node _node(String name, int index)
  {
    _model.acquireReadLock();
    try
    {
      // The lookup runs in document order across the whole document under a read lock, so indexes
      // shift as earlier steps add nodes.
      return _model.getDocument().getElementsByTagName(name).item(index);
    }
    finally
    {
      _model.releaseReadLock();
    }
  }

  private static XmlKey _key(String name)
  {
    // page.xsd elements have no namespace, so the path page/body/name uses null namespaces to
    // match the document.
    return ImmutableXmlKey.createElementKey(Arrays.asList(QualifiedName.getQualifiedName(null, "page"),
                                                          QualifiedName.getQualifiedName(null, "body"),
                                                          QualifiedName.getQualifiedName(null, name)));
  }

  // the body element as name[children] with the text of the items, read back from the saved text
  private String _body() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    _context.save(out);
    // Reparsing the saved text checks what was written out, not only the in-memory DOM. This
    // parser is not namespace aware, which suffices here because the names are unprefixed.
    Document saved = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
      new ByteArrayInputStream(out.toByteArray()));
    return _tree(saved.getElementsByTagName("body").item(0));
  }

  private static String _tree(Node node)
  {
    // An item prints its whole text content right after the bracket, giving item[2], or item[]
    // when it is empty.
    StringBuilder tree = new StringBuilder(node.getNodeName()).append('[');
    if ("item".equals(node.getNodeName()))
      tree.append(node.getTextContent());
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        tree.append(tree.charAt(tree.length() - 1) == '[' ? "" : " ").append(_tree(child));
    }
    return tree.append(']').toString();
  }

  /**
   * Both are replaced by open before each test.
   */
  private StandaloneXmlContext _context;
  private XmlModel _model;
}
