package oracle.bali.xml.share;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

/**
  * An Action proxy for an Action given by a Subclass. 
  * <p>To implement in subclasses override <code>getBaseAction</code> and 
  * return the Action to delegate to getters and setters.
  */
public abstract class ActionProxy implements Action
{
  /**
   * Every method delegates to this on each call, so the subclass may return a different Action
   * over time but must never return null.
   */
  protected abstract Action getBaseAction();
  
  public Object getValue(String key)
  {
    return getBaseAction().getValue(key);
  }
  
  public void putValue(String key, Object value)
  {
    getBaseAction().putValue(key, value);
  }
  
  public void setEnabled(boolean b)
  {
    getBaseAction().setEnabled(b);
  }
  
  public boolean isEnabled()
  {
    return getBaseAction().isEnabled();
  }
  
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    getBaseAction().addPropertyChangeListener(listener);
  }
  
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    getBaseAction().removePropertyChangeListener(listener);
  }

  /**
   * Enabled state is not checked here; the base action decides.
   */
  public void actionPerformed(ActionEvent e)
  {
    getBaseAction().actionPerformed(e);
  }
}
