// Stand-in for the host editor's line number gutter (outside code that can't be had): a Swing
// component, meant as the row header of the pane's scroll pane, painting the line numbers.
package oracle.javatools.editor.gutter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;

import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.plugins.EditorPlugin;

/**
 * The line numbers of an editor pane, beside its lines.
 */
public class LineGutterPlugin extends JComponent implements EditorPlugin
{
  /**
   * Creates the gutter; it shows numbers once installed.
   */
  public LineGutterPlugin()
  {
    setFocusable(false);
    setOpaque(true);
    setBackground(new Color(0xF0, 0xF0, 0xF0));
    setForeground(Color.gray);
  }

  public void install(BasicEditorPane editor)
  {
    _pane = editor;
    editor.getDocument().addDocumentListener(_listener);
    editor.addComponentListener(_resizeListener);
    _changed();
  }

  public void deinstall(BasicEditorPane editor)
  {
    editor.getDocument().removeDocumentListener(_listener);
    editor.removeComponentListener(_resizeListener);
    _pane = null;
    _changed();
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
      _changed();
    }
    else if ("font".equals(e.getPropertyName()))
    {
      _changed();
    }
  }

  /**
   * As wide as the largest line number with some padding, as tall as the pane.
   */
  public Dimension getPreferredSize()
  {
    if (_pane == null)
    {
      return new Dimension(0, 0);
    }
    FontMetrics metrics = getFontMetrics(_pane.getFont());
    int lines = _pane.getDocument().getDefaultRootElement().getElementCount();
    return new Dimension(metrics.stringWidth(String.valueOf(lines)) + 2 * _PADDING,
                         _pane.getHeight());
  }

  protected void paintComponent(Graphics g)
  {
    Rectangle clip = g.getClipBounds();
    g.setColor(getBackground());
    g.fillRect(clip.x, clip.y, clip.width, clip.height);
    if (_pane == null)
    {
      return;
    }

    g.setColor(getForeground());
    g.setFont(_pane.getFont());
    FontMetrics metrics = g.getFontMetrics();
    Element root = _pane.getDocument().getDefaultRootElement();
    int first = root.getElementIndex(_pane.viewToModel2D(new Point(0, clip.y)));
    try
    {
      for (int line = first; line < root.getElementCount(); line++)
      {
        Rectangle2D r = _pane.modelToView2D(root.getElement(line).getStartOffset());
        if (r == null || r.getY() > clip.y + clip.height)
        {
          break;
        }
        String number = String.valueOf(line + 1);
        g.drawString(number, getWidth() - _PADDING - metrics.stringWidth(number),
                     (int)r.getY() + metrics.getAscent());
      }
    }
    catch (BadLocationException e)
    {
      // line starts are inside the text
    }
  }

  private void _changed()
  {
    revalidate();
    repaint();
  }

  // the number of lines, and so the width, follows the text
  private final DocumentListener _listener = new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        _changed();
      }

      public void removeUpdate(DocumentEvent e)
      {
        _changed();
      }

      public void changedUpdate(DocumentEvent e)
      {
      }
    };

  // the height follows the pane
  private final ComponentAdapter _resizeListener = new ComponentAdapter()
    {
      public void componentResized(ComponentEvent e)
      {
        _changed();
      }
    };

  private static final int _PADDING = 6;

  private BasicEditorPane _pane;
}
