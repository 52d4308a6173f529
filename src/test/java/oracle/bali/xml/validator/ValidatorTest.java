/*
 * Tests Validator.validateSubtree against ui.xsd and more.xsd loaded from the class path. Each
 * case parses a namespace-aware DOM and validates it through a DefaultValidationContext with a
 * handler and an optional callback. The reported ValidationExceptions are reduced to "type
 * nodeName" strings, so one assertion checks both which nodes were flagged and in what order.
 */
package oracle.bali.xml.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class ValidatorTest
{
  @Test
  public void reportsOneProblemPerOffendingNode() throws Exception
  {
    ValidationErrorLog log = new ValidationErrorLog();
    // Expects each offending node to be reported once, with an element's attribute reported before
    // the element itself, e.g. mode before ui:pageLayout.
    assertFalse(_validate("<ui:pageLayout xmlns:ui='" + _UI + "' mode='edit2'><ui:contents rows='0'>" +
                          "<ui:button/><ui:title/></ui:contents></ui:pageLayout>", log, null));
    assertEquals("[7 mode, 6 ui:pageLayout, 7 rows, 6 ui:button, 1 ui:title]", _describe(log.getErrors()));
  }

  @Test
  public void namespaceWithoutGrammarIsOnlyAWarning() throws Exception
  {
    final List warnings = new ArrayList();
    // Overrides only warning, so warnings are collected in the list instead of the log's own
    // handling.
    ErrorHandler handler = new ValidationErrorLog()
    {
      @Override
      public void warning(SAXParseException e)
      {
        warnings.add(e);
      }
    };
    // Validation still succeeds: the namespace with no grammar yields one warning on the root x:a
    // and none on its child x:b.
    assertTrue(_validate("<x:a xmlns:x='urn:none'><x:b/></x:a>", handler, null));
    assertEquals("[11 x:a]", _describe(warnings));
  }

  @Test
  public void allGroupsSubstitutionGroupsAndBounds() throws Exception
  {
    // Puts each test element in the default namespace urn:more.
    String m = " xmlns='urn:more'";
    // The box cases show that children in either order are accepted, that a repeated a is flagged
    // on that a, and that a missing a is flagged on box.
    assertEquals("[]", _errors("<box" + m + "><b/><a/></box>"));
    assertEquals("[1 a]", _errors("<box" + m + "><a/><a/></box>"));
    assertEquals("[2 box]", _errors("<box" + m + "><b/></box>"));
    assertEquals("[]", _errors("<drawing" + m + "><circle/><square/></drawing>"));
    // Both the shape child and one circle are reported, once each.
    assertEquals("[1 shape, 1 circle]",
                 _errors("<drawing" + m + "><shape/><circle/><circle/><circle/><circle/></drawing>"));
    assertEquals("[2 drawing]", _errors("<drawing" + m + "/>"));
    assertEquals("[10 shape]", _errors("<shape" + m + "/>"));
    // Both the currency attribute and the price element's text content are flagged.
    assertEquals("[8 currency, 4 price]", _errors("<price" + m + " currency='USD'>abc</price>"));
  }

  @Test
  public void callbackErrorsMakeTheSubtreeInvalid() throws Exception
  {
    // The callback reports an error on every attribute and does nothing for documents or elements.
    // handler.error can throw a checked exception, which is rewrapped because validateAttribute
    // cannot throw it.
    ValidatorCallback callback = new CachingValidatorCallback()
    {
      public void validateDocument(Document document, ErrorHandler handler)
      {
      }

      public void validateElement(Element element, ErrorHandler handler)
      {
      }

      public void validateAttribute(Attr attribute, ErrorHandler handler)
      {
        try
        {
          handler.error(new ValidationException(99, "bad", attribute));
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
    };
    ValidationErrorLog log = new ValidationErrorLog();
    // A callback error alone makes validateSubtree return false.
    assertFalse(_validate("<ui:button xmlns:ui='" + _UI + "' text='t'/>", log, callback));
    assertEquals("[99 text]", _describe(log.getErrors()));
  }

  private static String _errors(String xml) throws Exception
  {
    ValidationErrorLog log = new ValidationErrorLog();
    _validate(xml, log, null);
    return _describe(log.getErrors());
  }

  private static boolean _validate(String xml, ErrorHandler handler, ValidatorCallback callback)
    throws Exception
  {
    SchemaGrammarProvider provider = new SchemaGrammarProvider();
    // Each call loads both schemas into a new provider, so no grammar state is shared between
    // cases.
    provider.addSchema(ValidatorTest.class.getResource("/oracle/bali/xml/grammar/ui.xsd"));
    provider.addSchema(ValidatorTest.class.getResource("/oracle/bali/xml/grammar/more.xsd"));
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Namespace awareness gives elements the namespace URIs that the grammar resolver matches
    // against.
    Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    return Validator.validateSubtree(
      new DefaultValidationContext(new GrammarResolver(provider), handler, callback), document);
  }

  /**
   * Each problem is cast to ValidationException, so the lists passed in must hold only that type.
   */
  private static String _describe(List problems)
  {
    List described = new ArrayList();
    for (Object problem : problems)
    {
      ValidationException e = (ValidationException)problem;
      described.add(e.getType() + " " + e.getInvalidNode().getNodeName());
    }
    return described.toString();
  }

  private static final String _UI = "http://xmlns.oracle.com/uix/ui";
}
