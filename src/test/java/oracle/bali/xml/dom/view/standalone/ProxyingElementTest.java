/*
 * Tests standalone elements and proxies of parsed elements. Before each test, "<p><s k='1'
 * m='2'><c/></s></p>" is parsed and s is kept as the slot. One test puts a proxy of s and a
 * standalone element under a standalone folder, then checks their sibling and parent links and
 * that the proxy reads name, children and attributes through to s. The others check that attribute
 * edits on a proxy stay on the proxy and keep its attribute map's count right.
 */
package oracle.bali.xml.dom.view.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ProxyingElementTest
{
  @Before
  public void parse() throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    _document = factory.newDocumentBuilder().parse(
      new InputSource(new StringReader("<p><s k='1' m='2'><c/></s></p>")));
    // Parsed afresh before each test, because the last test adds an attribute to the slot itself.
    _slot = (Element)_document.getDocumentElement().getFirstChild();
  }

  @Test
  public void folderLinksProxyAndFake()
  {
    // A distinct String instance, so the assertSame below shows the folder keeps this exact object
    // as its namespace.
    String namespace = new String("urn:folder");
    StandaloneElement folder = new StandaloneElement(_document, namespace, null, "slots");
    // Sets the folder's parent link to p without appending the folder to p's parsed children.
    folder.setParentNode(_document.getDocumentElement());
    ProxyingElement proxy = new ProxyingElement(_slot, false);
    folder.appendChild(proxy);
    Element fake = new StandaloneElement(_document, "urn:s", null, "t");
    fake.setAttributeNS(null, "n", "v");
    folder.appendChild(fake);

    assertSame(namespace, folder.getNamespaceURI());
    assertSame(proxy, folder.getFirstChild());
    assertSame(fake, folder.getLastChild());
    assertNull(proxy.getPreviousSibling());
    assertSame(fake, proxy.getNextSibling());
    assertSame(proxy, fake.getPreviousSibling());
    assertNull(fake.getNextSibling());
    assertSame(folder, fake.getParentNode());
    assertEquals("v", fake.getAttribute("n"));

    assertEquals("s", proxy.getNodeName());
    // The proxy's children are the slot's own child nodes, the same instances.
    assertSame(_slot.getFirstChild(), proxy.getFirstChild());
    assertEquals("1", proxy.getAttribute("k"));
    assertEquals(2, proxy.getAttributes().getLength());
    // The proxy's map keeps the parsed order k, m, so m is at index 1.
    Node m = proxy.getAttributes().item(1);
    assertEquals("m", m.getNodeName());
    assertEquals("2", m.getNodeValue());
    // Attributes read from the proxy's map report the proxy as their owner, not the slot.
    assertSame(proxy, ((ProxyingAttr)m).getOwnerElement());
  }

  @Test
  public void localChangesLeaveTheProxiedElement()
  {
    ProxyingElement proxy = new ProxyingElement(_slot, false);
    // After these three edits the proxy has k=9 and q=3, which is the count of 2 below; the slot
    // still holds k=1 and m=2 and has no q.
    proxy.setAttribute("k", "9");
    proxy.setAttribute("q", "3");
    proxy.removeAttribute("m");

    assertEquals("9", proxy.getAttribute("k"));
    assertFalse(proxy.hasAttribute("m"));
    assertEquals(2, proxy.getAttributes().getLength());
    assertEquals("1", _slot.getAttribute("k"));
    assertEquals("2", _slot.getAttribute("m"));
    assertFalse(_slot.hasAttribute("q"));
  }

  @Test
  public void attributesLookedUpOrSetAgainKeepTheCount()
  {
    // Added to the slot before it is proxied, so the proxy starts with three attributes: k, m and
    // n:j.
    _slot.setAttributeNS("urn:n", "n:j", "3");
    ProxyingElement proxy = new ProxyingElement(_slot, false);
    NamedNodeMap attributes = proxy.getAttributes();
    assertEquals("3", attributes.getNamedItem("n:j").getNodeValue());
    // A second lookup of the same name must not add an entry to the map.
    attributes.getNamedItem("n:j");
    // Removing m and setting it again leaves k, n:j and m, so the count stays at 3.
    proxy.removeAttribute("m");
    proxy.setAttribute("m", "4");

    assertEquals(3, attributes.getLength());
    assertEquals("4", proxy.getAttribute("m"));
  }

  private Document _document;
  private Element _slot;
}
