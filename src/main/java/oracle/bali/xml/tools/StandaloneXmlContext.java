package oracle.bali.xml.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import oracle.bali.xml.dom.DomModel;
import oracle.bali.xml.dom.buffer.BufferDomModel;
import oracle.bali.xml.dom.buffer.DefaultParserConfiguration;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferFactory;
import oracle.xml.parser.v2.XMLDOMImplementation;

/**
 * XmlContext which can be plugged into any environment.
 */
public class StandaloneXmlContext extends XmlContext
{
  /**
   * @param url URL from within the context must be loaded
   */
  public StandaloneXmlContext(URL url) throws IOException
  {
    this(url, null);
  }
  
  /**
   * @param stream InputStream from within the context must be loaded
   */
  public StandaloneXmlContext(InputStream stream) throws IOException
  {
    this(null, stream);
  }
  
  /**
   * Assumes UTF-8 encoding.
   * 
   * @param url URL from within the context must be loaded
   * @param stream InputStream from within the context must be loaded
   */
  private StandaloneXmlContext(final URL url,
                               InputStream stream) 
    throws IOException
  {
    _url = url;
    // Exactly one source is expected; a null stream means the URL is opened here.
    if (stream == null)
    {
      assert url != null;
      stream = url.openStream();
    }

    try
    {
      // load source document into a text buffer
      String encoding = "UTF-8";
      Reader reader = new InputStreamReader(stream, encoding);

      _buffer = TextBufferFactory.createTextBuffer();
      // The buffer must be filled before the model is created, because createSourceDomModel reads
      // from it.
      _buffer.read(reader);

      // the bundle comes first: the model takes its strings from it when it is attached
      finishInitialization();

      setModel(createXmlModel());
    }
    finally
    {
      // Only a stream opened here from the URL is closed; a stream passed in by the caller stays
      // open and remains the caller's to close.
      if (url != null)
      {
        stream.close();
      }
    }
  }

  /**
   * Every failure, including loading, updating and saving, is only printed, so callers get no
   * signal that the update failed.
   */
  public static void updateFile(String file,
                                StandaloneXmlUpdater updater)
  {
    try
    {
      // get url of file
      URL url = new File(file).toURL();

      StandaloneXmlContext context = new StandaloneXmlContext(url);

      // hook up log to output
      context.getLogger().addHandler(
        new StreamHandler(System.out, new SimpleFormatter()));

      // perform the "update" operation
      updater.updateModel(context.getModel());

      // save model back to disk
      context.save(url);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public URL getURLForRelativePath(String relativePath)
  {
    // resolved against the URL the context was loaded from; a context loaded from a stream
    // resolves absolute URLs only
    try
    {
      return new URL(_url, relativePath);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  public String getRelativePathForURL(URL absoluteURL)
  {
    throw new UnsupportedOperationException("not implemented");
  }

  public void save(OutputStream stream) throws IOException
  {
    String encoding = "UTF-8";
    Writer writer = new OutputStreamWriter(stream, encoding);
    // The writer is not flushed or closed here, so characters it still buffers may not reach the
    // stream unless the buffer write flushes it.
    _buffer.write(writer, false);
  }

  public void save(URL url) throws IOException
  {
    // A file: URL connection can't be written, so files are written through a file stream.
    OutputStream stream = "file".equals(url.getProtocol()) ?
      new FileOutputStream(new File(_getPath(url))) : url.openConnection().getOutputStream();
    try
    {
      save(stream);
    }
    finally
    {
      stream.close();
    }
  }
  
  /**
   * Returns the decoded path of a URL. A URL that is not a valid URI (e.g. one with a bare space,
   * as File.toURL makes) has nothing encoded, so its path is returned as it is.
   */
  private static String _getPath(URL url)
  {
    try
    {
      return url.toURI().getPath();
    }
    catch (URISyntaxException e)
    {
      return url.getPath();
    }
  }

  protected XmlModel createXmlModel(){
    return new XmlModel();
  }
  
  protected DomModel createSourceDomModel(final XmlModel xmlModel){
    DomModel dom = new BufferDomModel(this,
                                      _buffer,
                                      new XMLDOMImplementation(),
                                      new DefaultParserConfiguration(),
                                      xmlModel.getWhitespaceHandler());
    return dom;    
  }
  
  private final TextBuffer _buffer;
  private final URL _url;
}
