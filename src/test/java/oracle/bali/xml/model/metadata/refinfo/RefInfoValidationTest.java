/*
 * Checks that reference metadata in a schema's appinfo validates attribute values. The metadata is
 * written as ${prefix:call()} expressions whose prefixes map to Java classes. It covers class
 * names against required types, methods and properties on classes, files under the document root,
 * and external URLs. _open writes a schema, a real file and the instance document into a temporary
 * folder whose name contains a space, then opens the model from the document's file URL. _problems
 * validates and lists each message's cause as type code and text, sorted. The static factories
 * here are reached from the schema through the t prefix.
 */
package oracle.bali.xml.model.metadata.refinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlInvalidOnCommitException;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.message.XmlModelMessage;
import oracle.bali.xml.model.metadata.refinfo.java.JavaInfo;
import oracle.bali.xml.model.metadata.refinfo.java.MethodJavaInfo;
import oracle.bali.xml.model.metadata.refinfo.java.MultipleBaseTypeJavaInfo;
import oracle.bali.xml.model.metadata.refinfo.java.PropertyJavaInfo;
import oracle.bali.xml.model.metadata.refinfo.uri.ExternalURLInfo;
import oracle.bali.xml.tools.StandaloneXmlContext;
import oracle.bali.xml.validator.ValidationException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RefInfoValidationTest
{
  /**
   * The bean's method returning int, without parameters, on the class named by "class".
   */
  public static RefInfo intMethod()
  {
    // The class name comes from the class attribute of the same bean, and the method name from the
    // validated attribute's own value. The return type is fixed to int, and the setters do
    // nothing.
    return new MethodJavaInfo()
    {
      public int getErrorLevel() { return ERROR_LEVEL_ERROR; }
      public String getFullyQualifiedClassName(Node n) { return ((Attr)n).getOwnerElement().getAttribute("class"); }
      public void setFullyQualifiedClassName(Node n, String o, String c) { }
      public String getMethodName(Node n) { return n.getNodeValue(); }
      public void setMethodName(Node n, String o, String m) { }
      public String getMethodReturnType(XmlContext c, Node n) { return "int"; }
      public String[] getMethodParameters(XmlContext c, Node n) { return null; }
    };
  }

  /**
   * A String property of JButton, checked as a warning.
   */
  public static RefInfo buttonProperty()
  {
    // The class is fixed to JButton and the property type to String whatever the node; only the
    // property name comes from the attribute value.
    return new PropertyJavaInfo()
    {
      public int getErrorLevel() { return ERROR_LEVEL_WARNING; }
      public String getFullyQualifiedClassName(Node n) { return "javax.swing.JButton"; }
      public void setFullyQualifiedClassName(Node n, String o, String c) { }
      public String getPropertyName(Node n) { return n.getNodeValue(); }
      public String getPropertyType(XmlContext c, Node n) { return "java.lang.String"; }
    };
  }

  /**
   * Checks a class against both base types at error level; the tests expect HashMap to pass and
   * Thread to be reported.
   */
  public static RefInfo mapOrSerializable()
  {
    return new MultipleBaseTypeJavaInfo(new String[] { "java.util.Map", "java.io.Serializable" },
                                        RefInfo.ERROR_LEVEL_ERROR);
  }

  /**
   * Checks at error level that the attribute value refers to an external URL that opens.
   */
  public static RefInfo url()
  {
    return new ExternalURLInfo(RefInfo.ERROR_LEVEL_ERROR);
  }

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static String _attribute(String name, String refInfo)
  {
    // Each attribute declared this way carries its reference rule as a ${...} expression inside
    // mdm:refInfo in its appinfo.
    return "<xs:attribute name='" + name + "'><xs:annotation><xs:appinfo><mdm:refInfo>${" +
           refInfo + "}</mdm:refInfo></xs:appinfo></xs:annotation></xs:attribute>";
  }

  private XmlModel _open(String items) throws Exception
  {
    // The ri prefix maps to RefInfoMetadataMethods and t to this test class, so expressions such
    // as t:intMethod() call the static factories above.
    _write("r.xsd",
           "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:ref'" +
           " elementFormDefault='qualified'" +
           " xmlns:mdm='http://xmlns.oracle.com/bali/xml/metadata/model'" +
           " xmlns:ri='java:" + RefInfoMetadataMethods.class.getName() + "'" +
           " xmlns:t='java:" + getClass().getName() + "'><xs:element name='beans'><xs:complexType>" +
           "<xs:sequence><xs:element name='bean' maxOccurs='unbounded'><xs:complexType>" +
           _attribute("class", "ri:simpleJavaInfoError('java.util.List')") +
           _attribute("size", "t:intMethod()") + _attribute("prop", "t:buttonProperty()") +
           _attribute("type", "t:mapOrSerializable()") +
           _attribute("href", "ri:documentRootURIInfoError()") + _attribute("url", "t:url()") +
           "</xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>");
    // real.txt is the file that the href and url checks are expected to find.
    _write("real.txt", "x");
    File doc = _write("d.xml", "<beans xmlns='urn:ref' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'" +
                               " xsi:schemaLocation='urn:ref r.xsd'>" + items + "</beans>");
    // Opening from a file URL lets r.xsd and real.txt resolve relative to d.xml.
    return new StandaloneXmlContext(doc.toURI().toURL()).getModel();
  }

  // the files are in a folder whose path has a space
  private File _write(String name, String text) throws Exception
  {
    // _folder adds a "with space" directory, so every path and URI here contains a space; mkdirs
    // creates the directory on the first write.
    File file = new File(_folder(), name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  private File _folder()
  {
    return new File(folder.getRoot(), "with space");
  }

  /**
   * The problems found by validating the document, each as "code message", sorted.
   */
  private static List _problems(XmlModel model)
  {
    List problems = new ArrayList();
    model.acquireReadLock();
    try
    {
      // The boolean result is ignored; the problems are then read from the current message log.
      model.isDocumentValid();
      for (Iterator i = model.getCurrentMessageLog().iterator(); i.hasNext(); )
      {
        // Each logged message's cause is cast to ValidationException, so the test fails if any
        // other kind of message is logged.
        ValidationException e = (ValidationException)((XmlModelMessage)i.next()).getCause();
        problems.add(e.getType() + " " + e.getMessage());
      }
    }
    finally
    {
      model.releaseReadLock();
    }
    // Sorting the "code message" strings gives a fixed order whatever order validation reports
    // them in.
    Collections.sort(problems);
    return problems;
  }

  @Test
  public void missingReferencesAreReportedAndRealOnesAccepted() throws Exception
  {
    XmlModel good = _open("<bean class='java.util.ArrayList' size='size' prop='text' href='real.txt'/>");
    assertEquals(Arrays.asList(), _problems(good));
    // Committing with true succeeds here because the edited class is still a List, unlike the
    // invalid commit below.
    good.startTransaction("edit");
    ((Element)good.getDocument().getDocumentElement().getFirstChild())
      .setAttribute("class", "java.util.LinkedList");
    good.commitTransaction(true);

    XmlModel bad = _open("<bean class='java.util.Nope'/>" +
                         "<bean class='java.util.ArrayList' size='length' prop='texty' href='no.txt'/>");
    // The first bean sets only class, so it yields only the class error. The second has a valid
    // class but a missing method, property and file. The file message names the root as the path
    // of the folder's URI.
    assertEquals(Arrays.asList("132 Class java.util.Nope not found",
                               "138 Method length not found on class java.util.ArrayList",
                               "143 Property texty not found on class javax.swing.JButton",
                               "200 no.txt not found under root " +
                               _folder().toURI().getPath()),
                 _problems(bad));
    bad.startTransaction("edit");
    bad.getDocument().getDocumentElement().appendChild(bad.getDocument().createComment("c"));
    try
    {
      // Even an edit unrelated to the errors, adding a comment, cannot commit while invalid
      // references remain; the rollback undoes the transaction after the expected exception.
      bad.commitTransaction(true);
      fail("committed a document with missing references");
    }
    catch (XmlInvalidOnCommitException e)
    {
      bad.rollbackTransaction();
    }
  }

  @Test
  public void aClassMustMatchItsBaseTypes() throws Exception
  {
    // HashSet fails the List check on class, Thread fails the two base types, and HashMap passes,
    // so only two problems appear.
    assertEquals(Arrays.asList("134 Class java.lang.Thread does not match required types " +
                               "java.util.Map, java.io.Serializable",
                               "134 Class java.util.HashSet does not match type java.util.List"),
                 _problems(_open("<bean class='java.util.HashSet'/><bean type='java.lang.Thread'/>" +
                                 "<bean type='java.util.HashMap'/>")));
  }

  @Test
  public void anExternalURLMustOpen() throws Exception
  {
    String real = new File(_folder(), "real.txt").toURI().toString();
    // The empty url gives "No URI specified" and the URL with .missing appended gives "not found",
    // while the real file's URL passes.
    assertEquals(Arrays.asList("200 No URI specified", "200 " + real + ".missing not found"),
                 _problems(_open("<bean url='" + real + "'/><bean url='" + real + ".missing'/>" +
                                 "<bean url=''/>")));
  }

  @Test
  public void anEditIsCheckedOnlyAtTheErrorLevel() throws Exception
  {
    XmlModel model = _open("<bean class='java.util.ArrayList' prop='text'/>");
    XmlMetadataResolver resolver = model.getXmlMetadataResolver();
    model.acquireReadLock();
    try
    {
      Element bean = (Element)model.getDocument().getDocumentElement().getFirstChild();
      // The warning-level property check does not throw for "texty", while the error-level class
      // check throws for a missing class, with the class-not-found type.
      resolver.validateValue(bean.getAttributeNode("class"), "java.util.LinkedList");
      resolver.validateValue(bean.getAttributeNode("prop"), "texty");
      try
      {
        resolver.validateValue(bean.getAttributeNode("class"), "java.util.Nope");
        fail("accepted a missing class");
      }
      catch (ValidationException e)
      {
        assertEquals(JavaInfo.VALIDATION_ERROR_CLASS_NOT_FOUND, e.getType());
      }
    }
    finally
    {
      model.releaseReadLock();
    }
  }
}
