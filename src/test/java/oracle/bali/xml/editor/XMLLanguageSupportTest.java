/*
 * Runs the XML language's style scanner over a text buffer and checks the ordered runs it reports,
 * each as the run's text and its style, both for a complete document and for a tag cut off by the
 * end of the text.
 */
package oracle.bali.xml.editor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferFactory;
import oracle.javatools.editor.language.LanguageSupport;

import org.junit.Test;

public class XMLLanguageSupportTest
{
  /**
   * Fills a new buffer with the text, scans it, and records each range as "text=style"; the prefix
   * is stripped by length, so every style name is assumed to start with "xml-".
   */
  private static List _runs(String text)
  {
    final TextBuffer buffer = TextBufferFactory.createTextBuffer();
    buffer.insert(0, text.toCharArray());
    final List runs = new ArrayList();
    LanguageSupport support = new XMLLanguageModule().createLanguageSupport();
    support.scanStyles(buffer, new LanguageSupport.StyleSink()
      {
        public void addRange(int start, int end, String styleName)
        {
          // The end offset is exclusive, so the run's length is end - start.
          runs.add(new String(buffer.getChars(start, end - start)) + "=" +
                   styleName.substring("xml-".length()));
        }
      });
    return runs;
  }

  @Test
  public void coloursTheTokensAndTheTagParts()
  {
    assertEquals("[<?xml version='1.0'?>=declaration, <!-- c -->=comment, <=tag-symbol, " +
                 "a=element-name, b=attribute-name, ==tag-symbol, 'x'=attribute-value, " +
                 ">=tag-symbol, t=text, <![CDATA[<]]>=cdata, <=tag-symbol, /=tag-symbol, " +
                 "a=element-name, >=tag-symbol]",
                 _runs("<?xml version='1.0'?><!-- c --><a b='x'>t<![CDATA[<]]></a>").toString());
  }

  @Test
  public void tagCutOffByTheEndOfTheText()
  {
    // An unclosed quoted value runs to the end of the text as one attribute-value run, opening
    // quote included.
    assertEquals("[<=tag-symbol, a=element-name, b=attribute-name, ==tag-symbol, " +
                 "\"c=attribute-value]", _runs("<a b=\"c").toString());
  }
}
