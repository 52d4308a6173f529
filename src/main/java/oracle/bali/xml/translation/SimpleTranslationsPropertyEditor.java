/*
 * Wraps another property editor for an XML attribute whose value is a resource key, and reads or
 * writes the translated text for that key. setContext finds a TranslationSource through the
 * model's translations provider; getValue and getAsText then expose the key, while
 * getResourceValue and setResourceValue go to that source, or to a value kept in this editor when
 * no source was found. The custom editor panel writes each edit back through setResourceValue,
 * which notifies registered listeners. The panel is offered only when a writable source is
 * attached.
 */
package oracle.bali.xml.translation;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import oracle.bali.ewt.text.MultiLineLabel;
import oracle.bali.ewt.text.WordWrapper;
import oracle.bali.share.event.ListenerManager;
import oracle.bali.share.nls.StringUtils;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.metadata.ContextualPropertyEditor;
import oracle.bali.xml.model.metadata.PropertyEditorContext;
import oracle.bali.xml.share.PropertyEditorProxy;
import oracle.javatools.util.SwingUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class SimpleTranslationsPropertyEditor
  extends PropertyEditorProxy
  implements ContextualPropertyEditor
{
  public SimpleTranslationsPropertyEditor(
    PropertyEditor     toProxy
    )
  {
    super(toProxy);
  }

  public void clearContext()
  {
    _setContext(null, null, null, null);
  }

  public void setContext(
    PropertyEditorContext     context
    )
  {
    _setContext(context.getXmlContext(), context.getKey(),
                context.getNode(), context.getOwnerNode());
  }

  private void _setContext(
    XmlContext     context,
    XmlKey         key,
    Node           node,
    Node           ownerNode
    )
  {
    // Nothing changes unless a context and a node are given and the node is an attribute; in that
    // case the attribute's text becomes the key.
    if ((context != null) && (node != null) &&
        (node.getNodeType() == Node.ATTRIBUTE_NODE))
    {
      Attr attr = (Attr)node;
      _key = attr.getNodeValue();

      context.getModel();
      TranslationsProvider trProv =
        context.getModel().getXmlMetadataResolver().getTranslationsProvider(attr);

      if (trProv != null)
      {
        // A BaseTranslationsProvider is given the XML context before the source lookup on the
        // following line.
        if (trProv instanceof BaseTranslationsProvider)
        {
          ((BaseTranslationsProvider)trProv).__ensureContextAttached(context);
        }
        // When no provider is found, _source keeps whatever it held before.
        _source = trProv.getTranslationSource(attr, key);
      }
    }
  }

  public void setValue(
    Object     value
    )
  {
    // The value stored here is the key, not the translation; the translated text is reached
    // through getResourceValue.
    _key = (String)value;
  }

  public void setResourceValue(String value)
  {
    // getAsText returns the key, so the event carries the key as its old value and the translated
    // text as its new value.
    String oldVal = getAsText();

    if (_source != null)
    {
      _source.setString(_key, value);
    }
    else
    {
      // Without a source, the text is kept only in _value, which getResourceValue then returns.
      _value = value;
    }

    _firePropertyChanged(oldVal, value);
  }

  public Object getValue()
  {
    // A null key is reported as an empty string, so getAsText never returns null.
    return (_key != null) ? (_key.toString()) : "";
  }

  public String getResourceValue()
  {
    if (_source != null)
    {
      return _source.getString(_key);
    }
    else
    {
      return _value;
    }
  }

  public boolean isPaintable()
  {
    return true;
  }

  public void paintValue(
    Graphics      gfx,
    Rectangle     box
    )
  {
    String displayText = getResourceValue();

    // A null or empty translation is painted as the placeholder. The text starts 2 pixels from the
    // left, with its baseline 3 pixels above the bottom; for a box 20 pixels high, the baseline is
    // at 17.
    if (displayText == null || "".equals(displayText))
    {
      displayText = _DEFAULT_NO_RESOURCE_STRING;
    }

    SwingUtils.drawString(gfx, displayText, 2, (int)box.getHeight() - 3);
  }

  public String getJavaInitializationString()
  {
    return "";
  }

  public String getAsText()
  {
    return (String)getValue();
  }

  public void setAsText(
    String     text
    ) throws IllegalArgumentException
  {
    setValue(text);
  }

  public String [] getTags()
  {
    return null;
  }

  public Component getCustomEditor()
  {
    JPanel mainPane = new JPanel();
    mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.Y_AXIS));

    MultiLineLabel messageLabel = new MultiLineLabel();
    messageLabel.setTextWrapper(WordWrapper.getTextWrapper());
    messageLabel.setText("You can change the translated value in your " +
                         "resource bundle below. Afterwards, you will " +
                         "need to save that bundle for the changes to " +
                         "be in affect.");

    mainPane.add(messageLabel);

    JPanel inputPane = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JTextField valueField = new JTextField(30);
    // The field is filled before the listener is added, so this initial text is not written back
    // to the source.
    valueField.setText(getResourceValue());

    // Writes the field's text back to the source whenever the text in the field is edited.
    valueField.getDocument().addDocumentListener(
      new DocumentListener()
      {
        // Each insertion or removal writes the field's whole text, so the source is updated on
        // every keystroke.
        public void insertUpdate(DocumentEvent evt)
        {
          String newVal = valueField.getText();
          setResourceValue(newVal);
        }

        public void removeUpdate(DocumentEvent evt)
        {
          String newVal = valueField.getText();
          setResourceValue(newVal);
        }

        // Swing calls this only for attribute changes, which leave the text as it is, so there is
        // nothing to write.
        public void changedUpdate(DocumentEvent evt)
        {
        }
      }
      );

    // One string supplies both the label text and its mnemonic key through StringUtils.
    String labelText = "&Translated Value:";
    JLabel label = new JLabel(StringUtils.stripMnemonic(labelText));
    label.setDisplayedMnemonic(StringUtils.getMnemonicKeyCode(labelText));
    label.setLabelFor(valueField);

    inputPane.add(label);
    inputPane.add(valueField);

    mainPane.add(inputPane);

    return mainPane;
  }

  public boolean supportsCustomEditor()
  {
    // right now, we only support resource bundle
    // sources that are read-write
    return ((_source != null) && (!_source.isReadOnly()));
  }

  public void addPropertyChangeListener(
    PropertyChangeListener     listener
    )
  {
    // The manager is created on the first add; before that, removal and firing simply return.
    if (_listManager == null)
    {
      _listManager = new ListenerManager();
    }
    _listManager.addListener(listener);
  }

  public void removePropertyChangeListener(
    PropertyChangeListener     listener
    )
  {
    if (_listManager == null)
    {
      return;
    }

    _listManager.removeListener(listener);
  }

  private void _firePropertyChanged(
    String     oldValue,
    String     newValue
    )
  {
    if (_listManager == null)
    {
      return;
    }

    Enumeration en = _listManager.getListeners();
    while (en.hasMoreElements())
    {
      PropertyChangeListener listener = (PropertyChangeListener)en.nextElement();
      // A separate event with a null property name is built for each listener.
      listener.propertyChange(new PropertyChangeEvent(this, null, oldValue, newValue));
    }
  }

  private static final String _DEFAULT_NO_RESOURCE_STRING =
    "<no resource>";

  private ListenerManager            _listManager;
  private String                     _value;
  private String                     _key;
  private TranslationSource          _source;
}
