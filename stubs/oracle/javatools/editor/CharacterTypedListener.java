// Stand-in for the host editor's typed-character listener (outside code that can't be had);
// BasicEditorPane calls it after a typed character was inserted.
package oracle.javatools.editor;

import java.util.EventListener;

/**
 * Told of each character the user types into an editor pane, once it is in the document.
 */
public interface CharacterTypedListener extends EventListener
{
  /**
   * A character was typed and inserted.
   * @param pane the editor pane
   * @param offset the offset of the typed character in the document
   * @param ch the typed character
   */
  public void characterTyped(BasicEditorPane pane, int offset, char ch);
}
