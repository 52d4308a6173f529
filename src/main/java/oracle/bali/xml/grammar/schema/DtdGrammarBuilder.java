package oracle.bali.xml.grammar.schema;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarException;

import org.apache.xerces.dom.DOMInputImpl;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;

/**
 * Reads a DTD into a Grammar without namespace. The declarations, read with the SAX parser's
 * DeclHandler, are written as the XML Schema that allows the same documents, which is then
 * loaded like any schema: EMPTY gives an empty type, ANY a mixed type holding any declared
 * element, (#PCDATA) a text-only type, mixed content a mixed choice, and the attribute types
 * the XML Schema types of the same names (CDATA is xs:string, an enumeration a restriction of
 * xs:NMTOKEN). Prefixed names, bound to a namespace only in the documents, are left out.
 */
public final class DtdGrammarBuilder
{
  /**
   * Reads the DTD of the given source, which must have a system id.
   * @throws GrammarException if the DTD cannot be read, or gives no valid schema
   */
  public static Grammar buildGrammar(final InputSource dtd) throws GrammarException
  {
    // The system id is also given to the wrapping document and to the schema input, so relative
    // references resolve against it.
    String systemId = dtd.getSystemId();
    DtdGrammarBuilder builder = new DtdGrammarBuilder();
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      XMLReader reader = factory.newSAXParser().getXMLReader();
      // A parser without DeclHandler support throws here, and that becomes a GrammarException
      // below.
      reader.setProperty("http://xml.org/sax/properties/declaration-handler", builder._handler);
      reader.setEntityResolver(new EntityResolver()
      {
        // The first request gets the caller's source. Later ones get null, which lets the parser
        // open further external entities itself.
        public InputSource resolveEntity(String publicId, String id)
        {
          // The first entity asked for is the DTD itself.
          InputSource source = _pending;
          _pending = null;
          return source;
        }

        private InputSource _pending = dtd;
      });
      // The document exists only to make the parser read the DTD and report its declarations; its
      // content is irrelevant.
      InputSource document =
        new InputSource(new StringReader("<!DOCTYPE _ SYSTEM \"" + systemId + "\"><_/>"));
      document.setSystemId(systemId);
      reader.parse(document);
    }
    catch (Exception e)
    {
      throw new GrammarException("Cannot read DTD " + systemId + ": " + e.getMessage(), e);
    }

    String schema = builder._toSchema();
    Set grammars =
      SchemaComponents.load(new DOMInputImpl(null, systemId, null, schema, null), true);
    return (Grammar)grammars.iterator().next();
  }

  private DtdGrammarBuilder()
  {
  }

  /**
   * Writes the schema of the declarations read.
   */
  private String _toSchema()
  {
    StringBuilder b = new StringBuilder("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">");
    for (Iterator i = _elements.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry)i.next();
      String name = (String)entry.getKey();
      // Whitespace is removed so models can be compared and scanned character by character. For
      // example, "( a , b )*" becomes "(a,b)*".
      String model = ((String)entry.getValue()).replaceAll("\\s", "");
      if (name.indexOf(':') >= 0)
        continue;

      b.append("<xs:element name=\"").append(name).append("\"><xs:complexType");
      String attributes = _toAttributes(name);
      // EMPTY keeps only the attributes. ANY allows any element and text. Both "(#PCDATA)" and
      // "(#PCDATA)*" mean text only.
      if (model.equals("EMPTY"))
        b.append('>').append(attributes);
      else if (model.equals("ANY"))
        b.append(" mixed=\"true\"><xs:sequence><xs:any minOccurs=\"0\" maxOccurs=\"unbounded\"/>").
          append("</xs:sequence>").append(attributes);
      else if (model.equals("(#PCDATA)") || model.equals("(#PCDATA)*"))
        b.append("><xs:simpleContent><xs:extension base=\"xs:string\">").append(attributes).
          append("</xs:extension></xs:simpleContent>");
      else if (model.startsWith("(#PCDATA"))
      {
        b.append(" mixed=\"true\"><xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">");
        // "(#PCDATA|a|b)*" gives the parts "#PCDATA", "a" and "b". Starting at index 1 skips
        // #PCDATA.
        String[] names = model.substring(1, model.lastIndexOf(')')).split("\\|");
        for (int j = 1; j < names.length; j++)
          _appendRef(b, names[j], "");
        b.append("</xs:choice>").append(attributes);
      }
      else
      {
        b.append('>');
        // _model and _position are the cursor shared with _appendParticle and _readOccurs, and are
        // reset for each element.
        _model = model;
        _position = 0;
        _appendParticle(b);
        b.append(attributes);
      }
      b.append("</xs:complexType></xs:element>");
    }

    // DTDs may name elements they do not declare.
    _referenced.removeAll(_elements.keySet());
    // An element with no type gives anyType, so every ref written above resolves.
    for (Iterator i = _referenced.iterator(); i.hasNext();)
      b.append("<xs:element name=\"").append(i.next()).append("\"/>");
    return b.append("</xs:schema>").toString();
  }

  /**
   * Writes the particle of the content model that starts at the current position.
   */
  private void _appendParticle(StringBuilder b)
  {
    // A group is "(p", then separator and p repeated, then ")", optionally followed by an
    // occurrence mark. The last separator read picks the tag, so "(a)" gives a sequence.
    if (_model.charAt(_position) == '(')
    {
      _position++;
      StringBuilder members = new StringBuilder();
      char separator = ',';
      _appendParticle(members);
      while (_model.charAt(_position) != ')')
      {
        separator = _model.charAt(_position++);
        _appendParticle(members);
      }
      _position++;
      String tag = (separator == '|') ? "xs:choice" : "xs:sequence";
      b.append('<').append(tag).append(_readOccurs()).append('>').append(members).
        append("</").append(tag).append('>');
    }
    else
    {
      int start = _position;
      // A name runs until a punctuation mark or the end of the model.
      while ((_position < _model.length()) && ("(),|?*+".indexOf(_model.charAt(_position)) < 0))
        _position++;
      String name = _model.substring(start, _position);
      _appendRef(b, name, _readOccurs());
    }
  }

  private String _readOccurs()
  {
    // At the end of the model, the blank space means no occurrence mark. The mark maps as follows:
    // ? gives 0..1, * gives 0..unbounded, + gives 1..unbounded.
    char c = (_position < _model.length()) ? _model.charAt(_position) : ' ';
    int kind = "?*+".indexOf(c);
    if (kind < 0)
      return "";
    _position++;
    return new String[] { " minOccurs=\"0\"", " minOccurs=\"0\" maxOccurs=\"unbounded\"",
                          " maxOccurs=\"unbounded\"" }[kind];
  }

  private void _appendRef(StringBuilder b, String name, String occurs)
  {
    // Prefixed names are dropped, so a group may end up with fewer members than the DTD lists.
    if (name.indexOf(':') < 0)
    {
      b.append("<xs:element ref=\"").append(name).append('"').append(occurs).append("/>");
      _referenced.add(name);
    }
  }

  /**
   * Writes the attributes declared for an element.
   */
  private String _toAttributes(String element)
  {
    StringBuilder b = new StringBuilder();
    List attributes = (List)_attributes.get(element);
    for (int i = 0; (attributes != null) && (i < attributes.size()); i++)
    {
      String[] a = (String[])attributes.get(i);
      String name = a[0], type = a[1], mode = a[2], value = a[3];
      // Prefixed attributes and "xmlns" are namespace declarations and cannot be declared as
      // schema attributes.
      if ((name.indexOf(':') >= 0) || name.equals("xmlns"))
        continue;

      // An enumeration arrives as "(a|b)" or "NOTATION (a|b)". Both become "a|b" below, as a
      // restriction of NMTOKEN.
      boolean enumerated = type.startsWith("(") || type.startsWith("NOTATION");
      b.append("<xs:attribute name=\"").append(name).append('"');
      // The other DTD types, such as ID or NMTOKENS, have schema types of the same name. Only
      // CDATA is renamed.
      if (!enumerated)
        b.append(" type=\"xs:").append(type.equals("CDATA") ? "string" : type).append('"');
      // A required attribute writes no value. Otherwise a value is escaped for a double-quoted
      // attribute value; #IMPLIED without a value writes nothing.
      if ("#REQUIRED".equals(mode))
        b.append(" use=\"required\"");
      else if (value != null)
        b.append("#FIXED".equals(mode) ? " fixed=\"" : " default=\"").
          append(value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).
          append('"');

      if (enumerated)
      {
        b.append("><xs:simpleType><xs:restriction base=\"xs:NMTOKEN\">");
        String[] values = type.substring(type.indexOf('(') + 1, type.length() - 1).split("\\|");
        for (int j = 0; j < values.length; j++)
          b.append("<xs:enumeration value=\"").append(values[j]).append("\"/>");
        b.append("</xs:restriction></xs:simpleType></xs:attribute>");
      }
      else
        b.append("/>");
    }
    return b.toString();
  }

  private final DeclHandler _handler = new DeclHandler()
  {
    public void elementDecl(String name, String model)
    {
      // A repeated declaration replaces the earlier model but keeps the earlier place in the
      // order.
      _elements.put(name, model);
    }

    public void attributeDecl(String element, String name, String type, String mode, String value)
    {
      List attributes = (List)_attributes.get(element);
      if (attributes == null)
        _attributes.put(element, attributes = new ArrayList());
      attributes.add(new String[] { name, type, mode, value });
    }

    // The parser expands entities itself, so their declarations are not needed.
    public void internalEntityDecl(String name, String value)
    {
    }

    public void externalEntityDecl(String name, String publicId, String systemId)
    {
    }
  };

  private final Map _elements = new LinkedHashMap();
  /**
   * Attributes of an element that is never declared are never written.
   */
  private final Map _attributes = new LinkedHashMap();
  private final Set _referenced = new LinkedHashSet();
  private String _model;
  private int _position;
}
