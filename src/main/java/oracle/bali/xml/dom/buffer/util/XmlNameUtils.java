package oracle.bali.xml.dom.buffer.util;

import org.apache.xerces.util.XMLChar;

/**
 * Tells which characters may stand in the prefix or local part of an XML name (a name
 * without colons).
 */
public final class XmlNameUtils
{
  /**
   * Only static helpers; never instantiated.
   */
  private XmlNameUtils()
  {
  }

  /**
   * Returns true if the character may start a name part.
   */
  public static boolean isNameStartChar(char c)
  {
    // NCName rules leave out the colon, so a qualified name has to be split at its colon and each
    // part checked alone.
    return XMLChar.isNCNameStart(c);
  }

  /**
   * Returns true if the character may stand in a name part after its first character.
   */
  public static boolean isNameChar(char c)
  {
    return XMLChar.isNCName(c);
  }
}
