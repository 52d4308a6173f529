package oracle.bali.xml.dom.parser;

import java.io.Reader;

/**
 * The text a ParserDomModel parses its document from and writes it back to.
 */
public interface TextSynchronizer
{
  /**
   * Returns a number that grows with every change of the text.
   */
  public int getChangeId();

  /**
   * Returns a reader over the current text.
   */
  public Reader getReader();

  /**
   * Returns the system id of the text, used to resolve relative references.
   */
  public String getSystemId();

  /**
   * Replaces the text with the reader's, written from the model's document; this changes the
   * change id.
   */
  public void contentUpdated(Reader newText, String systemId);
}
