package oracle.bali.xml.share;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A WeakReference that, when setWeak(false) is called, acts like a normal
 * reference (through a hard reference).  This allows an object to alternate
 * between being cleaned up as normal, or held in memory until it is ready
 * to go.
 */
public final class SwitchableReference extends WeakReference
{
  public SwitchableReference(Object object)
  {
    super(object);

    // The referent starts strongly held and is not collectable until setWeak(true) or clear().
    _hardRef = object;
  }

  public SwitchableReference(Object object, ReferenceQueue queue)
  {
    super(object, queue);

    _hardRef = object;
  }

  public void clear()
  {
    // The hard reference must go first, or get() would keep returning the object after clear().
    setWeak(true);
    super.clear();
  }

  public Object get()
  {
    Object ret = _hardRef;

    if(ret != null)
    { return(ret); }

    return(super.get());
  }

  /**
   * If the referent has already been collected, setWeak(false) stores null and the reference stays
   * empty.
   */
  public void setWeak(boolean weak)
  {
    if(weak)
    { _hardRef = null; }
    else
    { _hardRef = super.get(); }
  }


  private Object _hardRef;
}
