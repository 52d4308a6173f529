package oracle.bali.xml.translation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents the values in a specified properties file.
 */
public class PropertyResourceBundleSource
  implements TranslationSource
{
  /**
   * Constructor
   */
  public PropertyResourceBundleSource(
    String      qualifiedName
    )
  {
    _initFields();

    _qualifiedName = qualifiedName;
  }

  /**
   * Retrieves the String associated with the specified
   * resource key. If no such String was found, returns null.
   */
  public String getString(
    String      key
    )
  {
    if (_properties == null)
    {
      // _isLoaded is set before loading, so a missing resource is never retried and every later
      // read returns null.
      if (_isLoaded)
      {
        return null;
      }
      else
      {
        _buildProperties();
      }
    }

    if (_properties == null)
    {
      return null;
    }
    else
    {
      return _properties.getProperty(key);
    }
  }

  /**
   * Sets the specified key to the specified value.
   * If a key already exists with the specified name, it updates
   * the value associated to that key to the specified value.
   * Otherwise, creates a new key/value pair and adds it to
   * the existing properties.
   */
  public void setString(
    String      key,
    String      value
    )
  {
    if (_properties == null)
    {
      if (_isLoaded)
      {
        return;
      }
      else
      {
        _buildProperties();
      }
    }

    if (_properties == null)
    {
      return;
    }

    _properties.setProperty(key, value);

    _saveProperties();
  }

  /**
   * Indicates whether this Translatable can be written
   * to or not.
   */
  public boolean isReadOnly()
  {
    // Always reports read-only, so the property editor never offers its custom editor for this
    // source; setString still writes when called directly.
    return true;
  }

  private void _buildProperties()
  {
    _isLoaded = true;

    InputStream propFile = _getSourceInputStream();
    if (propFile != null)
    {
      // Properties is created before load, so a failed load leaves an empty, non-null map rather
      // than null.
      _properties = new Properties();
      try (InputStream stream = propFile)
      {
        _properties.load(stream);
      }
      catch (IOException ioe)
      {
        _logException(ioe);
      }
    }
  }

  private void _saveProperties()
  {
    if ((!_isLoaded) || (_properties == null))
    {
      return;
    }

    OutputStream toSave = _getSourceOutputStream();
    if (toSave == null)
    {
      return;
    }

    try (OutputStream stream = toSave)
    {
      _properties.store(stream, null);
    }
    catch (IOException ioe)
    {
      _logException(ioe);
    }
  }

  private InputStream _getSourceInputStream()
  {
    // The name is a class-loader resource path, e.g. "com/foo/Bundle.properties", resolved through
    // this class's loader.
    return getClass().getClassLoader().getResourceAsStream(_qualifiedName);
  }

  private OutputStream _getSourceOutputStream()
  {
    URL url = getClass().getClassLoader().getResource(_qualifiedName);
    try
    {
      // The output file comes from the resource URL's decoded path, so saving succeeds only when
      // the resource is a plain file; otherwise the exception is logged and nothing is written.
      File outputFile = new File(url.toURI());
      return new FileOutputStream(outputFile);
    }
    catch (IOException | URISyntaxException | IllegalArgumentException e)
    {
      _logException(e);
      return null;
    }
  }

  private void _logException(
    Throwable     t
    )
  {
    _LOG.log(Level.WARNING, t.getMessage(), t);
  }

  private void _initFields()
  {
    _isLoaded = false;
  }

  private boolean                     _isLoaded;
  private final String                _qualifiedName;
  private Properties                  _properties;

  private static final Logger _LOG =
    Logger.getLogger("oracle.bali.xml.translation.PropertyResourceBundleSource");
}
