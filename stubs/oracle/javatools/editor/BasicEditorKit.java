// Part of the host editor stand-in (outside code that can't be had): the editor kit of
// BasicEditorPane, making BasicDocuments and line views that paint the style runs of the
// document's LanguageSupport in the colours of the StyleRegistry.
package oracle.javatools.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;

import java.util.Arrays;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferFactory;
import oracle.javatools.editor.language.LanguageSupport;
import oracle.javatools.editor.language.StyleRegistry;

/**
 * Plain text editing over BasicDocuments, coloured by the document's language support.
 */
final class BasicEditorKit extends DefaultEditorKit implements ViewFactory
{
  public Document createDefaultDocument()
  {
    return new BasicDocument(TextBufferFactory.createTextBuffer());
  }

  public ViewFactory getViewFactory()
  {
    return this;
  }

  public View create(Element elem)
  {
    return new StyledLineView(elem);
  }

  // a PlainView that draws unselected text run by run, each in its style
  private static final class StyledLineView extends PlainView
  {
    StyledLineView(Element elem)
    {
      super(elem);
    }

    protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1)
      throws BadLocationException
    {
      Component host = getContainer();
      Document document = (host instanceof JTextComponent) ?
        ((JTextComponent)host).getDocument() : null;
      LanguageSupport support = (document instanceof BasicDocument) ?
        ((BasicDocument)document).getLanguageSupport() : null;
      if (support == null)
      {
        return super.drawUnselectedText(g, x, y, p0, p1);
      }
      _scan(((BasicDocument)document).getTextBuffer(), support);

      Color plain = host.isEnabled() ? host.getForeground() :
        ((JTextComponent)host).getDisabledTextColor();
      Font font = g.getFont();
      Segment text = new Segment();
      int run = _firstRunEndingAfter(p0);
      for (int pos = p0; pos < p1; )
      {
        while (run < _count && _ends[run] <= pos)
        {
          run++;
        }
        int end = p1;
        AttributeSet style = null;
        if (run < _count)
        {
          if (_starts[run] <= pos)
          {
            end = Math.min(_ends[run], p1);
            style = StyleRegistry.getInstance().getStyle(_names[run]);
          }
          else
          {
            end = Math.min(_starts[run], p1);
          }
        }

        g.setColor(plain);
        g.setFont(font);
        if (style != null)
        {
          if (style.isDefined(StyleConstants.Foreground))
          {
            g.setColor(StyleConstants.getForeground(style));
          }
          int fontStyle = (StyleConstants.isBold(style) ? Font.BOLD : 0) |
                          (StyleConstants.isItalic(style) ? Font.ITALIC : 0);
          if (fontStyle != 0)
          {
            g.setFont(font.deriveFont(fontStyle));
          }
        }
        getDocument().getText(pos, end - pos, text);
        x = Utilities.drawTabbedText(text, x, y, g, this, pos);
        pos = end;
      }
      g.setFont(font);
      return x;
    }

    // a change may restyle text past the changed lines (an opened comment), so all is repainted
    protected void updateDamage(DocumentEvent changes, Shape a, ViewFactory f)
    {
      super.updateDamage(changes, a, f);
      Component host = getContainer();
      if (host != null)
      {
        host.repaint();
      }
    }

    // runs the language support over the buffer, once per change of the text or the support
    private void _scan(TextBuffer buffer, LanguageSupport support)
    {
      buffer.readLock();
      try
      {
        if (support == _support && buffer.getChangeId() == _changeId)
        {
          return;
        }
        _count = 0;
        support.scanStyles(buffer, new LanguageSupport.StyleSink()
          {
            public void addRange(int start, int end, String styleName)
            {
              if (end <= start || (_count > 0 && start < _ends[_count - 1]))
              {
                return;
              }
              if (_count == _starts.length)
              {
                _starts = Arrays.copyOf(_starts, _count * 2);
                _ends = Arrays.copyOf(_ends, _count * 2);
                _names = Arrays.copyOf(_names, _count * 2);
              }
              _starts[_count] = start;
              _ends[_count] = end;
              _names[_count] = styleName;
              _count++;
            }
          });
        _support = support;
        _changeId = buffer.getChangeId();
      }
      finally
      {
        buffer.readUnlock();
      }
    }

    private int _firstRunEndingAfter(int offset)
    {
      int low = 0;
      int high = _count;
      while (low < high)
      {
        int mid = (low + high) >>> 1;
        if (_ends[mid] <= offset)
        {
          low = mid + 1;
        }
        else
        {
          high = mid;
        }
      }
      return low;
    }

    private LanguageSupport _support;
    private int _changeId;
    private int _count;
    private int[] _starts = new int[64];
    private int[] _ends = new int[64];
    private String[] _names = new String[64];
  }
}
