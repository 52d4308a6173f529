// Stand-in for the host editor's find support (outside code that can't be had): searches the
// pane's text and highlights the hits through the pane's Swing Highlighter.
package oracle.javatools.editor.plugins;

import java.awt.Color;
import java.beans.PropertyChangeEvent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;

import oracle.javatools.editor.BasicEditorPane;

/**
 * Finds text in the pane's document.
 */
public class FindHighlightPlugin implements EditorPlugin
{
  /**
   * Creates the plugin; it works once installed.
   */
  public FindHighlightPlugin()
  {
  }

  public void install(BasicEditorPane editor)
  {
    _pane = editor;
  }

  public void deinstall(BasicEditorPane editor)
  {
    _clearHighlights();
    _pane = null;
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    if ("document".equals(e.getPropertyName()))
    {
      _clearHighlights();
    }
  }

  /**
   * Finds the text. Forward, the first hit at or after offset; backward, the last hit before
   * the selection start (before offset when nothing is selected). With wrapAround the search
   * goes on from the other end. A whole word has no letter, digit or '_' on either side.
   * With highlightAll every hit is highlighted; the previous find highlights go in any case.
   * @return the offset of the hit, or -1
   */
  public int findText(String text, int offset, boolean forward, boolean matchCase,
                      boolean wrapAround, boolean wholeWord, boolean highlightAll)
  {
    _clearHighlights();
    String content;
    Document document = _pane.getDocument();
    try
    {
      content = document.getText(0, document.getLength());
    }
    catch (BadLocationException e)
    {
      throw new IllegalStateException(e);
    }

    List hits = new ArrayList();
    for (int i = 0; i + text.length() <= content.length(); i++)
    {
      if (content.regionMatches(!matchCase, i, text, 0, text.length()) &&
          (!wholeWord || (!_isWordChar(content, i - 1) &&
                          !_isWordChar(content, i + text.length()))))
      {
        hits.add(Integer.valueOf(i));
      }
    }

    if (highlightAll)
    {
      for (int i = 0; i < hits.size(); i++)
      {
        int start = ((Integer)hits.get(i)).intValue();
        try
        {
          _highlights.add(_pane.getHighlighter().addHighlight(start, start + text.length(),
                                                              _PAINTER));
        }
        catch (BadLocationException e)
        {
          throw new IllegalStateException(e);
        }
      }
    }

    if (hits.isEmpty())
    {
      return -1;
    }
    if (forward)
    {
      for (int i = 0; i < hits.size(); i++)
      {
        int start = ((Integer)hits.get(i)).intValue();
        if (start >= offset)
        {
          return start;
        }
      }
      return wrapAround ? ((Integer)hits.get(0)).intValue() : -1;
    }

    int limit = (_pane.getSelectionStart() != _pane.getSelectionEnd()) ?
      _pane.getSelectionStart() : offset;
    for (int i = hits.size() - 1; i >= 0; i--)
    {
      int start = ((Integer)hits.get(i)).intValue();
      if (start < limit)
      {
        return start;
      }
    }
    return wrapAround ? ((Integer)hits.get(hits.size() - 1)).intValue() : -1;
  }

  private static boolean _isWordChar(String content, int index)
  {
    if (index < 0 || index >= content.length())
    {
      return false;
    }
    char c = content.charAt(index);
    return Character.isLetterOrDigit(c) || c == '_';
  }

  private void _clearHighlights()
  {
    for (int i = 0; i < _highlights.size(); i++)
    {
      _pane.getHighlighter().removeHighlight(_highlights.get(i));
    }
    _highlights.clear();
  }

  private static final Highlighter.HighlightPainter _PAINTER =
    new DefaultHighlighter.DefaultHighlightPainter(Color.yellow);

  private BasicEditorPane _pane;
  private final List _highlights = new ArrayList();
}
