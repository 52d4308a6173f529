// Stand-in for the host editor's language modules (outside code that can't be had): a module
// registers itself when made, and BasicDocument finds it by file extension.
package oracle.javatools.editor.language;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor support of one language: its file types, styles and language support. Making a
 * module registers it; a newer module of the same class replaces the older one.
 */
public abstract class LanguageModule
{
  /**
   * Registers the module.
   */
  protected LanguageModule()
  {
    synchronized (_sModules)
    {
      for (int i = _sModules.size() - 1; i >= 0; i--)
      {
        if (_sModules.get(i).getClass() == getClass())
        {
          _sModules.remove(i);
        }
      }
      _sModules.add(0, this);
    }
  }

  /**
   * Returns the file type of a file name or type: the lower-case text after the name's last
   * '.', or the whole text lower-cased when the name has no '.'.
   */
  protected static String getFileType(String s)
  {
    int dot = s.lastIndexOf('.');
    if (dot > Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')))
    {
      s = s.substring(dot + 1);
    }
    return s.toLowerCase();
  }

  /**
   * Returns the registered module whose supported file types hold the file's type, with its
   * styles registered in the StyleRegistry, or null.
   */
  public static LanguageModule findModuleForFile(String fileName)
  {
    String type = getFileType(fileName);
    synchronized (_sModules)
    {
      for (int i = 0; i < _sModules.size(); i++)
      {
        LanguageModule module = (LanguageModule)_sModules.get(i);
        String[] types = module.getSupportedFileTypes();
        for (int j = 0; j < types.length; j++)
        {
          if (types[j].equals(type))
          {
            module.registerStyles(StyleRegistry.getInstance());
            return module;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns the name of the language shown to the user.
   */
  public abstract String getPresentationName();

  /**
   * Returns the names of the styles the language uses.
   */
  public abstract String[] getStyleNames();

  /**
   * Returns a sample text of the language.
   */
  public abstract String getContentSample();

  /**
   * Returns the file types (extensions, lower case) of the language.
   */
  public abstract String[] getSupportedFileTypes();

  /**
   * Registers the language's styles.
   */
  public abstract void registerStyles(StyleRegistry registry);

  /**
   * Returns a new language support for a document.
   */
  public abstract LanguageSupport createLanguageSupport();

  private static final List _sModules = new ArrayList();
}
