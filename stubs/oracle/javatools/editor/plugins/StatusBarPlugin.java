// Stand-in for the host editor's status bar (outside code that can't be had): a Swing panel
// showing whether the text buffer is modified and the caret's line and column.
package oracle.javatools.editor.plugins;

import java.awt.BorderLayout;
import java.awt.Font;
import java.beans.PropertyChangeEvent;

import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.Element;

import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.resource.BundleHelper;

/**
 * A status bar for an editor pane: a modified marker and the caret's line:column (from 1).
 */
public class StatusBarPlugin implements EditorPlugin
{
  /**
   * Creates the status bar, its labels in the font.
   */
  public StatusBarPlugin(Font font)
  {
    _modified.setFont(font);
    _position.setFont(font);
    _panel.add(_modified, BorderLayout.WEST);
    _panel.add(_position, BorderLayout.EAST);
    _panel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    _panel.setFocusable(false);
  }

  /**
   * Returns the status bar's panel.
   */
  public JComponent getPanel()
  {
    return _panel;
  }

  public void install(BasicEditorPane editor)
  {
    _pane = editor;
    editor.addCaretListener(_listener);
    editor.getDocument().addDocumentListener(_listener);
    _update();
  }

  public void deinstall(BasicEditorPane editor)
  {
    editor.removeCaretListener(_listener);
    editor.getDocument().removeDocumentListener(_listener);
    _pane = null;
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    if ("document".equals(e.getPropertyName()))
    {
      if (e.getOldValue() != null)
      {
        ((Document)e.getOldValue()).removeDocumentListener(_listener);
      }
      if (e.getNewValue() != null)
      {
        ((Document)e.getNewValue()).addDocumentListener(_listener);
      }
      _update();
    }
  }

  private void _update()
  {
    if (_pane == null)
    {
      return;
    }
    Document document = _pane.getDocument();
    boolean modified = (document instanceof BasicDocument) &&
      ((BasicDocument)document).getTextBuffer().isModified();
    _modified.setText(modified ? _sBundle.getString("STATUS_MODIFIED") : " ");

    int caret = _pane.getCaretPosition();
    Element root = document.getDefaultRootElement();
    int line = root.getElementIndex(caret);
    _position.setText((line + 1) + ":" + (caret - root.getElement(line).getStartOffset() + 1));
  }

  // updates the labels on caret moves, and after document changes on the event thread
  private final class Listener implements CaretListener, DocumentListener, Runnable
  {
    public void caretUpdate(CaretEvent e)
    {
      _update();
    }

    public void insertUpdate(DocumentEvent e)
    {
      SwingUtilities.invokeLater(this);
    }

    public void removeUpdate(DocumentEvent e)
    {
      SwingUtilities.invokeLater(this);
    }

    public void changedUpdate(DocumentEvent e)
    {
      SwingUtilities.invokeLater(this);
    }

    public void run()
    {
      _update();
    }
  }

  private static final BundleHelper _sBundle =
    new BundleHelper("oracle.javatools.editor.resource.EditorBundle", Locale.getDefault());

  private final JPanel _panel = new JPanel(new BorderLayout());
  private final JLabel _modified = new JLabel(" ");
  private final JLabel _position = new JLabel("1:1");
  private final Listener _listener = new Listener();
  private BasicEditorPane _pane;
}
