// Stand-in for the host editor's brace matching (outside code that can't be had): highlights a
// bracket next to the caret and its partner through the pane's Swing Highlighter.
package oracle.javatools.editor.plugins;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;

/**
 * Highlights the bracket before (or else after) the caret and the bracket that matches it, one
 * of (), [], {} and &lt;&gt;, counting nested pairs of the same kind.
 */
public class BraceMatchingPlugin implements EditorPlugin
{
  public void install(BasicEditorPane editor)
  {
    _pane = editor;
    editor.addCaretListener(_caretListener);
    _update();
  }

  public void deinstall(BasicEditorPane editor)
  {
    editor.removeCaretListener(_caretListener);
    _clear();
    _pane = null;
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    if ("document".equals(e.getPropertyName()))
    {
      _update();
    }
  }

  private void _update()
  {
    _clear();
    if (!(_pane.getDocument() instanceof BasicDocument))
    {
      return;
    }
    TextBuffer buffer = ((BasicDocument)_pane.getDocument()).getTextBuffer();
    buffer.readLock();
    try
    {
      int caret = _pane.getCaretPosition();
      int brace = caret - 1;
      int partner = (brace >= 0) ? _findPartner(buffer, brace) : -1;
      if (partner < 0 && caret < buffer.getLength())
      {
        brace = caret;
        partner = _findPartner(buffer, brace);
      }
      if (partner >= 0)
      {
        Highlighter highlighter = _pane.getHighlighter();
        _highlights[0] = highlighter.addHighlight(brace, brace + 1, _PAINTER);
        _highlights[1] = highlighter.addHighlight(partner, partner + 1, _PAINTER);
      }
    }
    catch (BadLocationException e)
    {
      // both offsets are inside the text
    }
    finally
    {
      buffer.readUnlock();
    }
  }

  private void _clear()
  {
    for (int i = 0; i < _highlights.length; i++)
    {
      if (_highlights[i] != null)
      {
        _pane.getHighlighter().removeHighlight(_highlights[i]);
        _highlights[i] = null;
      }
    }
  }

  // returns the offset of the partner of the bracket at offset, or -1
  private static int _findPartner(ReadTextBuffer buffer, int offset)
  {
    char brace = buffer.getChar(offset);
    int kind = _BRACES.indexOf(brace);
    if (kind < 0)
    {
      return -1;
    }
    char partner = _BRACES.charAt(kind ^ 1);
    int step = (kind % 2 == 0) ? 1 : -1;
    int depth = 0;
    for (int i = offset, n = 0; i >= 0 && i < buffer.getLength() && n < _MAX_SCAN; i += step, n++)
    {
      char c = buffer.getChar(i);
      if (c == brace)
      {
        depth++;
      }
      else if (c == partner && --depth == 0)
      {
        return i;
      }
    }
    return -1;
  }

  private static final String _BRACES = "()[]{}<>";
  private static final int _MAX_SCAN = 20000;
  private static final Highlighter.HighlightPainter _PAINTER =
    new DefaultHighlighter.DefaultHighlightPainter(new Color(0xC8, 0xE6, 0xFF));

  private final CaretListener _caretListener = new CaretListener()
    {
      public void caretUpdate(CaretEvent e)
      {
        _update();
      }
    };

  private BasicEditorPane _pane;
  private final Object[] _highlights = new Object[2];
}
