// Stand-in for the host IDE's Java source transaction (outside code that can't be had): keeps a
// file's text from its start so that the edits can be dropped, and writes them on commit.
package oracle.javatools.parser.java.v2.write;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.javatools.parser.java.v2.model.SourceFile;

/**
 * The edits made to one source file since the transaction began. Once committed or aborted,
 * it does nothing more.
 */
public class SourceTransaction
{
  /**
   * Begins a transaction on a file.
   */
  public SourceTransaction(SourceFile file)
  {
    _file = file;
    _text = file.getText();
  }

  /**
   * Drops the edits made since the transaction began.
   */
  public void abort()
  {
    if (!_done)
    {
      _done = true;
      _file.setText(_text);
    }
  }

  /**
   * Writes the file's text to disk as UTF-8, creating its folders, and reads it back.
   * @throws UncheckedIOException if the file cannot be written
   */
  public void commit()
  {
    if (_done)
    {
      return;
    }

    String text = _file.getText();
    Path path = _file.getPath();
    try
    {
      if (path.getParent() != null)
      {
        Files.createDirectories(path.getParent());
      }
      Files.writeString(path, text, StandardCharsets.UTF_8);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }

    _done = true;
    _file.setText(text);
  }

  private final SourceFile _file;
  private final String _text;
  private boolean _done;
}
