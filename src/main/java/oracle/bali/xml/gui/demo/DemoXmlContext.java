package oracle.bali.xml.gui.demo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.BufferDomModel;
import oracle.bali.xml.dom.buffer.DefaultParserConfiguration;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;
import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferFactory;
import oracle.javatools.editor.BasicDocument;

import org.apache.xerces.dom.DOMImplementationImpl;

/**
 * The context of one file opened in the XML editor program: the file's text in a buffer, the
 * editor document over that buffer, and the model parsed from it, with the schemas of the
 * program's shared grammar provider.
 */
public class DemoXmlContext extends GuiXmlContext
{
  /**
   * Reads the file, as UTF-8, into a new buffer; a file that does not exist gives an empty one.
   *
   * @param file the file
   * @param locale the locale of the context
   */
  public DemoXmlContext(File file, Locale locale) throws IOException
  {
    _file = file;
    _locale = locale;
    _buffer = TextBufferFactory.createTextBuffer();
    if (file.exists())
    {
      // Always read as UTF-8, whatever encoding the file declares.
      Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
      try
      {
        _buffer.read(reader);
      }
      finally
      {
        // Closed even when the read fails. The IOException then reaches the caller and no context
        // is made.
        reader.close();
      }
    }
    // Made over the filled buffer, so the editor document starts with the file's text.
    _document = new BasicDocument(_buffer);
    // the buffer is filled first: the source DOM model is parsed from it
    finishInitialization();
    // The model is set last, after the context is initialized.
    setModel(new XmlModel());
  }

  /**
   * Returns the grammar provider that every DemoXmlContext uses, made on first request.
   */
  public static synchronized SchemaGrammarProvider getSharedGrammarProvider()
  {
    // The method is synchronized, so contexts made on several threads still get one provider.
    if (_sGrammarProvider == null)
      _sGrammarProvider = new SchemaGrammarProvider();
    return _sGrammarProvider;
  }

  /**
   * Returns the editor document over the context's text buffer.
   */
  public BasicDocument getSourceDocument()
  {
    return _document;
  }

  public Locale getLocale()
  {
    return _locale;
  }

  /**
   * Resolves a path against the folder of the context's file.
   */
  public URL getURLForRelativePath(String relativePath)
  {
    try
    {
      // getAbsoluteFile gives a bare file name a parent folder. Example: for /docs/a.xml and
      // "x.xsd" the result is file:/docs/x.xsd. The result is null when no URL can be formed.
      return new URL(_file.getAbsoluteFile().getParentFile().toURI().toURL(), relativePath);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  protected GrammarProvider createGrammarProvider()
  {
    // Every context returns the same provider, so all opened files share their grammars.
    return getSharedGrammarProvider();
  }

  protected DomModel createSourceDomModel(XmlModel xmlModel)
  {
    // The source DOM is parsed from the same buffer the editor document shows.
    return new BufferDomModel(this, _buffer, DOMImplementationImpl.getDOMImplementation(),
                              new DefaultParserConfiguration(),
                              xmlModel.getWhitespaceHandler());
  }

  protected void disposeImpl()
  {
    // The document is disposed after the superclass has done its own disposal.
    super.disposeImpl();
    _document.dispose();
  }

  private static SchemaGrammarProvider _sGrammarProvider;

  private final File _file;
  private final Locale _locale;
  private final TextBuffer _buffer;
  private final BasicDocument _document;
}
