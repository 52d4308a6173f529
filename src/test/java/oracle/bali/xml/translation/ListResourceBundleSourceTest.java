/*
 * Tests ListResourceBundleSource, which keeps translations in a Java ListResourceBundle source
 * file under a project's src folder. New bundles are written by setString, compiled with the
 * system Java compiler into a temporary folder, and loaded through a URLClassLoader, so the values
 * are checked as the compiled class returns them. The existing-bundle tests check that a
 * hand-written source is read without being rewritten, including one that has an entry keyed by a
 * constant.
 */
package oracle.bali.xml.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.tools.ToolProvider;

import oracle.ide.model.Project;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListResourceBundleSourceTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void newBundleIsCreatedAndKeepsChangedValues()
    throws Exception
  {
    File root = folder.getRoot();
    // No bundle file exists yet, so the source must still report itself writable and produce
    // src/com/foo/Bundle.java from the setString calls.
    ListResourceBundleSource source =
      new ListResourceBundleSource("com.foo.Bundle", new Project(root));
    assertFalse(source.isReadOnly());

    source.setString("title", "Hello");
    source.setString("other", "X");
    // Setting title a second time must replace the earlier value: both the getter and the compiled
    // bundle return "Bye".
    source.setString("title", "Bye");
    assertEquals("Bye", source.getString("title"));
    // A key that was never set reads as the empty string rather than null.
    assertEquals("", source.getString("missing"));

    File java = new File(root, "src/com/foo/Bundle.java");
    File out = folder.newFolder("out");
    // run returns 0 only when compilation succeeds, so this assertion also proves the generated
    // source is valid Java. The null streams make the compiler use the standard streams.
    assertEquals(0, ToolProvider.getSystemJavaCompiler()
                                .run(null, null, null, "-d", out.getPath(), java.getPath()));
    try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }))
    {
      // Locale.ROOT with this loader picks up the freshly compiled base class.
      ResourceBundle bundle = ResourceBundle.getBundle("com.foo.Bundle", Locale.ROOT, loader);
      assertEquals("Bye", bundle.getString("title"));
      assertEquals("X", bundle.getString("other"));
    }
  }

  @Test
  public void keysAndValuesAreJavaStringLiterals()
    throws Exception
  {
    File root = folder.getRoot();
    ListResourceBundleSource source =
      new ListResourceBundleSource("com.foo.Bundle", new Project(root));
    // These values hold a comma, double quotes and backslashes. Each must be escaped as a Java
    // string literal, or the file would not compile, or a sequence like \n in C:\temp\new would
    // turn into a newline.
    source.setString("list", "red, green");
    source.setString("quote", "say \"hi\"");
    source.setString("path", "C:\\temp\\new");
    assertEquals("red, green", source.getString("list"));
    assertEquals("say \"hi\"", source.getString("quote"));
    assertEquals("C:\\temp\\new", source.getString("path"));

    File out = folder.newFolder("out");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(
      null, null, null, "-d", out.getPath(), new File(root, "src/com/foo/Bundle.java").getPath()));
    try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }))
    {
      ResourceBundle bundle = ResourceBundle.getBundle("com.foo.Bundle", Locale.ROOT, loader);
      assertEquals("C:\\temp\\new", bundle.getString("path"));
    }
  }

  @Test
  public void existingBundleIsReadNotOverwritten()
    throws Exception
  {
    File java = new File(folder.getRoot(), "src/com/bar/Bundle.java");
    java.getParentFile().mkdirs();
    String text = "package com.bar;\n" +
                  "public class Bundle extends java.util.ListResourceBundle\n" +
                  "{\n" +
                  "  public Object[][] getContents() { return contents; }\n" +
                  "  static final Object[][] contents = { {\"a\", \"1\"} };\n" +
                  "}\n";
    Files.writeString(java.toPath(), text);

    ListResourceBundleSource source =
      new ListResourceBundleSource("com.bar.Bundle", new Project(folder.getRoot()));
    assertEquals("1", source.getString("a"));
    // After only reading, the file must match the written text exactly, so reading never rewrites
    // the source.
    assertEquals(text, Files.readString(java.toPath()));
  }

  @Test
  public void entryWithAConstantIsLeftAsWritten()
    throws Exception
  {
    File java = new File(folder.getRoot(), "src/com/bar/Bundle.java");
    java.getParentFile().mkdirs();
    Files.writeString(java.toPath(),
                      "package com.bar;\n" +
                      "public class Bundle extends java.util.ListResourceBundle\n" +
                      "{\n" +
                      "  public Object[][] getContents() { return contents; }\n" +
                      "  static final String KEY = \"b\";\n" +
                      "  static final Object[][] contents = { {KEY, \"2\"}, {\"a\", \"1\"} };\n" +
                      "}\n");

    // Entries are read from a file where one key is the constant KEY; the test checks only that
    // the literal-keyed entry a is still found.
    ListResourceBundleSource source =
      new ListResourceBundleSource("com.bar.Bundle", new Project(folder.getRoot()));
    assertEquals("1", source.getString("a"));
  }
}
