/*
 * Wraps a PropertyEditor and forwards every PropertyEditor call to it unchanged, including
 * listener registration. The wrapped editor is fixed at construction and must be non-null. Each
 * method reaches it through getEditor rather than the field, so a subclass that overrides
 * getEditor redirects all forwarding at once. A subclass that overrides single methods can change
 * their behaviour while the rest still pass through.
 */
package oracle.bali.xml.share;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;

/**
 * A proxy implementation for {@link PropertyEditor}. Used simply delegate
 * all calls made to {@code PropertyEditor} instances to the wrapped instance.
 */
public class PropertyEditorProxy 
  implements PropertyEditor 
{

  public PropertyEditorProxy(PropertyEditor toProxy) 
  {
    // A null editor is rejected here, so the forwarding methods never need their own null checks.
    if (toProxy == null) 
    {
      throw new IllegalArgumentException("propertyEditor is null!");
    }
    _editor = toProxy;
  }

  public void setValue(Object value) 
  {
    getEditor().setValue(value);
  }

  public Object getValue() 
  {
    return getEditor().getValue();
  }

  public boolean isPaintable() 
  {
    return getEditor().isPaintable();
  }

  public void paintValue(Graphics gfx, Rectangle box) 
  {
    getEditor().paintValue(gfx, box);
  }

  public String getJavaInitializationString() 
  {
    return getEditor().getJavaInitializationString();
  }

  public String getAsText() 
  {
    return getEditor().getAsText();
  }

  public void setAsText(String text) throws IllegalArgumentException 
  {
    getEditor().setAsText(text);
  }

  public String[] getTags() 
  {
    return getEditor().getTags();
  }

  public Component getCustomEditor() 
  {
    return getEditor().getCustomEditor();
  }

  public boolean supportsCustomEditor() 
  {
    return getEditor().supportsCustomEditor();
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) 
  {
    getEditor().addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) 
  {
    getEditor().removePropertyChangeListener(listener);
  }
  
  /**
   * Returns the wrapped {@code PropertyEditor}.
   * @return Wrapped {@code PropertyEditor}
   */
  public PropertyEditor getEditor() 
  {
    return _editor;
  }

  private PropertyEditor _editor;
}
