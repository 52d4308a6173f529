/*
 * Manual driver that exercises the shared clipboard manager: it prints the current data flavors,
 * registers a printing listener and a no-op listener, then removes and re-adds the printing
 * listener between timed waits. Finally it drops its strong references and runs repeated garbage
 * collection so the manager's weakly held listeners can be cleared. Any clipboard change during a
 * wait prints the new flavor list.
 */
package oracle.bali.xml.share.clipboard;

import java.awt.datatransfer.DataFlavor;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class AWTClipboardTester
{
  
  public static void main(String[] args)
    throws Throwable
  {


    final ClipboardManager manager = AWTClipboardManager.getClipboardManager();

    System.out.println("Got manager: " + manager);

    ChangeListener tester =
      new ChangeListener()
    {
      public void stateChanged(ChangeEvent event)
      { _printFlavors(manager, "Got change event; flavors now:"); }
      
      public String toString()
      { return("printing listener"); }
    };
      
    _printFlavors(manager, "Initial set of flavors:");


    manager.addFlavorListener(tester);


    ChangeListener dummy =
      new ChangeListener()
    {
      public void stateChanged(ChangeEvent event)
      {}
      
      public String toString()
      { return("no-op anon inner class"); }
    };
      
    manager.addFlavorListener(dummy);

    // Clearing the only strong reference lets the weakly held no-op listener be collected; the
    // manager purges its dead reference on a later removal or notification.
    dummy = null;

    // wait 5 secs
    Thread.sleep(5000);


    manager.removeFlavorListener(tester);

    _printFlavors(manager, "Set upon disconnect:");


    // wait 10 more secs
    Thread.sleep(10000);

    _printFlavors(manager, "Set after waiting post-disconnect:");


    // add back
    manager.addFlavorListener(tester);

    Thread.sleep(5000);


    // Without this strong reference, the re-added printing listener stays reachable only through
    // the manager's weak reference, so the garbage collection loops below can clear it.
    tester = null;


    // GC phase 1
    for(int i=0; i < 20; ++i)
    {
      System.gc();
      Thread.sleep(1000);
    }


    tester = null;

    // GC phase 2
    for(int i=0; i < 40; ++i)
    {
      System.gc();
      Thread.sleep(1000);
    }
  }
  
  private static void _printFlavors(ClipboardManager manager, String intro)
  {
    System.out.println();
    System.out.print(intro);

    // The manager substitutes the empty-contents flavors when the contents return a null array.
    DataFlavor[] flavors = manager.getAvailableDataFlavors();

    // An empty array prints [none] on the intro line itself; otherwise each flavor goes on its own
    // indented line.
    if(flavors.length != 0)
    {
      System.out.println();

      for(int i=0; i < flavors.length; ++i)
      {
        System.out.print("  ");
        System.out.println(flavors[i]);
      }
    }
    else
    { System.out.println(" [none]"); }
      
    System.out.println();
  }
}
