/*
 * Supplies DOM and SAX objects from Xerces 1.x classes that are looked up by name at run time, so
 * nothing here links to them directly. Loaded classes and looked-up methods are kept in static
 * fields after first use and reused by later calls. parseDocument must load the DOM parser class
 * before _setFeature can look up setFeature on it. Each parse creates a fresh parser, turns off
 * validation and DTD loading, parses, then reads the document back. Reflection failures surface as
 * UnhandledException, while exceptions raised by the parser itself keep their own types where
 * possible.
 */
package oracle.bali.xml.share;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import oracle.bali.share.util.BooleanUtils;
import oracle.bali.share.util.ClassLoaderUtils;
import oracle.bali.share.util.UnhandledException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Provides XML-related objects using classes from the Xerces-J 1.x
 * parser.  This class uses reflection to instantiate the Xerces-1.x
 * classes to avoid a compile-time dependency on these packages.
 */
public class ReflectiveXerces1XmlProvider
  implements BaliXmlProvider
{
  /**
   * Private, so the shared INSTANCE at the end is the only object of this class.
   */
  private ReflectiveXerces1XmlProvider()
  {
  }

  public DOMImplementation getDOMImplementation()
  {
    try
    {
      // The class is looked up on every call rather than cached; getDOMImplementation is static,
      // hence the null target passed to invoke.
      Class implClass = ClassLoaderUtils.loadClass(_DOM_IMPLEMENTATION_NAME);
      Method m = implClass.getMethod("getDOMImplementation");
      return (DOMImplementation) m.invoke(null);
    }
    catch (ThreadDeath td)
    {
      // ThreadDeath is rethrown as is, so a thread being stopped is not turned into an ordinary
      // exception by the catch-all below.
      throw td;
    }
    catch (Throwable t)
    {
      throw new UnhandledException(t);
    }
  }

  public XMLReader getXMLReader()
  {
    try
    {
      // The SAX parser class is loaded once and kept, but each call still returns a new reader
      // instance.
      if (_SAX_PARSER_CLASS == null) 
      {
        _SAX_PARSER_CLASS = ClassLoaderUtils.loadClass(_SAX_PARSER_NAME);
      }
      
      XMLReader reader = (XMLReader) _SAX_PARSER_CLASS.newInstance();
      return reader;
    }
    catch (InstantiationException IE)
    {
      throw new UnhandledException(IE);
    }
    catch (IllegalAccessException IAE)
    {
      throw new UnhandledException(IAE);
    }
    catch (ClassNotFoundException CNFE)
    {
      throw new UnhandledException(CNFE);
    }
  }

  /**
   * Parse a document and return the resulting <code>Document</code>
   * object.
   *
   * <P> This uses reflection to instantiate the affected classes to
   * avoid a compile-time dependency on Xerces.
   *
   * <P> Note: validation of the document is turned off and external
   * DTDs are not loaded.
   *
   * @param source an input source to parse into an XML Document
   * @return the parsed input as a Document
   * @exception IOException if the input source cannot be read
   * @exception SAXException if the input source cannot be parsed
   */
  public Document parseDocument(
      InputSource source
    )
    throws IOException, SAXException
  {
    try
    {
      // The get-document method is assigned last in this block, so once it is non-null the parser
      // class and parse method are already set too.
      if (_DOM_GET_DOCUMENT_METHOD == null)
      {
        _DOM_PARSER_CLASS = ClassLoaderUtils.loadClass(_DOM_PARSER_NAME);
        _DOM_PARSE_METHOD = _DOM_PARSER_CLASS.getMethod(
          _DOM_PARSE_METHOD_NAME,
          new Class[] { (_inputSourceClass != null) ? _inputSourceClass : (_inputSourceClass = classForName("org.xml.sax.InputSource")) });
        _DOM_GET_DOCUMENT_METHOD = _DOM_PARSER_CLASS.getMethod(_DOM_GET_DOCUMENT_METHOD_NAME);
      }

      // A new parser per call, so feature settings and parse state are not carried from one
      // document to the next.
      Object parser = _DOM_PARSER_CLASS.newInstance();

      // turning off validation
      _setFeature(parser, _VALIDATION_FEATURE, false);
      _setFeature(parser, _VALIDATION_DYNAMIC_FEATURE, false);
      _setFeature(parser, _LOAD_DTD_GRAMMAR_FEATURE, false);
      // we don't want to try to load any external DTDs
      _setFeature(parser, _LOAD_EXTERNAL_DTD_FEATURE, false);
      
      // The parse call returns nothing useful; the result is held inside the parser and read back
      // by getDocument on the next line.
      _DOM_PARSE_METHOD.invoke(parser, new Object[] { source });
      Object doc = _DOM_GET_DOCUMENT_METHOD.invoke(parser);
      return (Document) doc;
    }
    catch (InstantiationException IE)
    {
      throw new UnhandledException(IE);
    }
    catch (java.lang.NoSuchMethodException NSME)
    {
      throw new UnhandledException(NSME);
    }
    catch (IllegalAccessException IAE)
    {
      throw new UnhandledException(IAE);
    }
    catch (ClassNotFoundException CNFE)
    {
      throw new UnhandledException(CNFE);
    }
    catch (InvocationTargetException ITE)
    {
      // Unwraps exceptions thrown inside parse, getDocument or setFeature, so callers see the
      // parser's own IOException, SAXException or runtime exception. Any other kind is wrapped in
      // UnhandledException.
      Throwable realException = ITE.getTargetException();
      if (realException instanceof IOException)
      {
        throw (IOException) realException;
      }
      else if (realException instanceof SAXException)
      {
        throw (SAXException) realException;
      }
      else if (realException instanceof RuntimeException)
      {
        throw (RuntimeException) realException;
      }
      else
      {
        throw new UnhandledException(ITE.getTargetException());
      }
    }
  }

  private void _setFeature(
    Object parser,
    String featureUri,
    boolean value
    )
    throws NoSuchMethodException,
           InvocationTargetException,
           IllegalAccessException
  {
    // Looked up on the first call and reused afterwards; it depends on _DOM_PARSER_CLASS, which
    // parseDocument loads before its first call here.
    if (_SET_FEATURE_METHOD == null)
    {
      _SET_FEATURE_METHOD = _DOM_PARSER_CLASS.getMethod(
          _SET_FEATURE_METHOD_NAME, 
          new Class[] { (_stringClass != null) ? _stringClass : (_stringClass = classForName("java.lang.String")), Boolean.TYPE });
    }
    
    _SET_FEATURE_METHOD.invoke(parser, new Object[]{ featureUri, BooleanUtils.getBoolean(value) });
  }
  
  
  private static Class _SAX_PARSER_CLASS;
  private static Class _DOM_PARSER_CLASS;
  private static Method _DOM_PARSE_METHOD;
  private static Method _DOM_GET_DOCUMENT_METHOD;
  private static Method _SET_FEATURE_METHOD;
  
  private static final String _DOM_IMPLEMENTATION_NAME = 
      "org.apache.xerces.dom.DOMImplementationImpl";
  private static final String _DOM_PARSER_NAME = 
      "org.apache.xerces.parsers.DOMParser";
  private static final String _SAX_PARSER_NAME = 
      "org.apache.xerces.parsers.SAXParser";

  private static final String _SET_FEATURE_METHOD_NAME = "setFeature";
  private static final String _DOM_PARSE_METHOD_NAME = "parse";
  private static final String _DOM_GET_DOCUMENT_METHOD_NAME = "getDocument";

  private static final String _VALIDATION_FEATURE = 
      "http://xml.org/sax/features/validation";
  private static final String _VALIDATION_DYNAMIC_FEATURE =
      "http://apache.org/xml/features/validation/dynamic";
  private static final String _LOAD_DTD_GRAMMAR_FEATURE =
      "http://apache.org/xml/features/nonvalidating/load-dtd-grammar";
  private static final String _LOAD_EXTERNAL_DTD_FEATURE =
      "http://apache.org/xml/features/nonvalidating/load-external-dtd";

  /**
   * Turns a missing class into NoClassDefFoundError, an Error, so callers need not handle a
   * checked exception for the platform classes named here.
   */
  static Class classForName(String pClassName)
  {
        try
        {
            return Class.forName(pClassName);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
  }

    private static Class _stringClass;
    private static Class _inputSourceClass;

  /**
   * Created when this class loads; no Xerces class is loaded until one of its methods runs.
   */
  public static final BaliXmlProvider INSTANCE =
    new ReflectiveXerces1XmlProvider();
}
