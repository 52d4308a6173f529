package oracle.bali.xml.share.clipboard;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import oracle.bali.share.util.ClassLoaderUtils;

/**
 * Base class for the ClipboardManager implementations which wrap AWT.
 * This class determines which JDK version is loaded, and loads the
 * appropriate implementation.
 */
public abstract class AWTClipboardManager extends ClipboardManager
{
  public static ClipboardManager getClipboardManager()
  { return(_sINSTANCE); }


  protected void notifyFlavorListeners()
  {
    if(areFlavorListenersAttached())
    {
      // Listeners run later on the Swing event thread, not on the caller's thread. The listener
      // check is made again in the superclass when the task runs.
      SwingUtilities.invokeLater(
        new Runnable()
        {
          public void run()
          { _notifyFlavorListenersNow(); }
        });
    }
  }


  /**
   * Forces an actual notification.  So that subclasses which know when the
   * clipboard has changed can decide whether to queue a deferred notification
   * using Swing.
   */
  private void _notifyFlavorListenersNow()
  { super.notifyFlavorListeners(); }

  
  /**
   * Returns true if the JDK version is "at least" 1.5.
   */
  private static boolean _sAtLeastJDK15()
  {
    String specVerStr = System.getProperty("java.specification.version");

    if(specVerStr == null)
    { return(false); } // not sure this is ever true anymore

    try
    {
      // The parse gives "1.8" as 1.8 and "11" as 11.0. A dotted value such as "1.5.0" fails to
      // parse and counts as below 1.5.
      float specVerFloat = Float.parseFloat(specVerStr);

      return(specVerFloat >= 1.5f);
    }
    catch(NumberFormatException e)
    {
      return(false); // if the version is not parseable then it is "low"
    }
  }


  /**
   * Name of the class that provides the Jdk15AWTClipboardManager implementation.
   * It is loaded by name.
   */
  private static final String _JDK15_CLASS_NAME =
    "oracle.bali.xml.share.clipboard.Jdk15AWTClipboardManager";


  private static ClipboardManager _sCreate()
  {
    // In a headless environment the standalone manager is used, and no AWT clipboard access is
    // tried.
    if(GraphicsEnvironment.isHeadless())
    { return(new StandaloneClipboardManager()); }

    // Use a Java 1.5 implementation when available.
    if(_sAtLeastJDK15())
    {
      try
      {
        Class c = ClassLoaderUtils.loadClass(_JDK15_CLASS_NAME);
        // If the class cannot be loaded or created, or it is not an AWTClipboardManager, control
        // falls through to the polling manager.
        Object instance = c.newInstance();

        if((instance instanceof AWTClipboardManager))
        { return((AWTClipboardManager) instance); }
      }
      catch(IllegalAccessException e)
      {}
      catch(InstantiationException e)
      {}
      catch(ClassNotFoundException e)
      {
        // That's okay, but we have to fall through to
        // return the polling clipboard manager.
      }
    }

    // Otherwise use a simple polling clipboard manager
    return(new PollingClipboardManager());
  }


  /**
   * Built once, during class initialization, and shared by every caller of getClipboardManager().
   */
  private static final ClipboardManager _sINSTANCE = _sCreate();
}
