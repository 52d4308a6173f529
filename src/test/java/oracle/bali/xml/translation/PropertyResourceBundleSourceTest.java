package oracle.bali.xml.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class PropertyResourceBundleSourceTest
{
  @Test
  public void readsAndWritesBack()
    throws Exception
  {
    // The source finds its file through the class path, so it is written in a folder beside this
    // class, one whose path has a space.
    File dir = new File(new File(getClass().getResource("").toURI()), "with space");
    dir.mkdirs();
    Files.writeString(new File(dir, "TestBundle.properties").toPath(), "title=Hello\n");
    // The name is relative to the class path root, with the space left unencoded.
    String name = "oracle/bali/xml/translation/with space/TestBundle.properties";

    PropertyResourceBundleSource source = new PropertyResourceBundleSource(name);
    assertEquals("Hello", source.getString("title"));
    // Unlike the list bundle source, a missing key reads as null here.
    assertNull(source.getString("greeting"));

    source.setString("greeting", "Hi there");
    // A fresh source reads the file again, so the new entry must have reached the disk with the
    // old one kept.
    PropertyResourceBundleSource reread = new PropertyResourceBundleSource(name);
    assertEquals("Hi there", reread.getString("greeting"));
    assertEquals("Hello", reread.getString("title"));
  }
}
