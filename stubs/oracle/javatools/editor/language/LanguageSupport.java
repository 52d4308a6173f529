// Stand-in for the host editor's language support (outside code that can't be had): what a
// language module gives a document, here the style runs that BasicEditorKit's view paints.
package oracle.javatools.editor.language;

import oracle.javatools.buffer.ReadTextBuffer;

/**
 * The support of one language for a document: it finds the styled runs of the text.
 */
public abstract class LanguageSupport
{
  /**
   * Receives the style runs of a text, in offset order.
   */
  public interface StyleSink
  {
    /**
     * The text from start to end (exclusive) has the style of that name in the StyleRegistry.
     */
    public void addRange(int start, int end, String styleName);
  }

  /**
   * Reports the style runs of the whole text to the sink, in offset order; text outside any run
   * is plain.
   */
  public abstract void scanStyles(ReadTextBuffer text, StyleSink sink);
}
