// Stand-in for oracle.bali.share.event.ListenerManager (outside code that can't be had):
// a copy-on-write array of listeners.
package oracle.bali.share.event;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;

/**
 * A list of listeners, matched by identity, that may change while it is being fired.
 */
public class ListenerManager
{
  /**
   * Adds a listener; adding one already present does nothing.
   */
  public synchronized void addListener(EventListener l)
  {
    if (_indexOf(l) >= 0)
      return;

    Object[] array = Arrays.copyOf(_listeners, _listeners.length + 1);
    array[_listeners.length] = l;
    _listeners = array;
  }

  /**
   * Removes a listener.
   */
  public synchronized void removeListener(EventListener l)
  {
    int index = _indexOf(l);
    if (index < 0)
      return;

    Object[] array = new Object[_listeners.length - 1];
    System.arraycopy(_listeners, 0, array, 0, index);
    System.arraycopy(_listeners, index + 1, array, index, array.length - index);
    _listeners = array;
  }

  /**
   * Returns the listeners registered now.
   */
  public Enumeration getListeners()
  {
    return Collections.enumeration(Arrays.asList(_listeners));
  }

  private int _indexOf(Object l)
  {
    Object[] array = _listeners;
    for (int i = 0; i < array.length; i++)
    {
      if (array[i] == l)
        return i;
    }
    return -1;
  }

  private volatile Object[] _listeners = new Object[0];
}
