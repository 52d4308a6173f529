package oracle.bali.xml.dom.buffer.util;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.parser.XmlDocumentScanner;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.buffer.TextBufferFactory;

public class EncodingUtils
{
  /**
   * Controls the number of bytes read to compute the encoding
   * for the stream and to return some initial characters if the encoding
   * cannot be found.
   */
  public static final int DEFAULT_ENCODING_SCAN_SIZE = 512;

  /**
   * The default encoding class is UTF-8, mainly for ASCII
   */
  public static final String DEFAULT_ENCODING_UTF8 = "UTF-8";



  /**
   * Reads up to encodingScanSize bytes from inputStream into
   * encodingScanArray, stopping early at the end of the stream.
   *
   * @param inputStream
   * @param encodingScanArray
   * @param encodingScanSize
   * @return number of bytes actually read into the array; anywhere from 0
   *         to encodingScanSize inclusive.
   */
  public static int fillEncodingScanArray(
    InputStream inputStream,
      byte[] encodingScanArray,
      int encodingScanSize)
  {
    int numRead = 0;
    if (inputStream != null)
    {
      try
      {
        int readLeft = encodingScanSize;
        int curRead = 0;
        while (readLeft > 0)
        {
          // A single read may return fewer bytes than asked for, so the loop keeps reading into
          // the rest of the array until it is full or the stream ends.
          curRead = inputStream.read(encodingScanArray, numRead, readLeft);
          if (curRead == -1)
          {
            // short return, rest of file smaller than encodingScanSize
            return numRead;
          }
          else
          {
            numRead += curRead;
            readLeft -= curRead;
          }
        }
      }
      catch (Exception excep)
      {
        // Read errors are logged and swallowed, and the method returns the bytes counted so far.
        _getLogger().log(Level.SEVERE,
                         _ERROR, excep);
      }
    }

    return numRead;
  }
   
  /**
   * Guesses the encoding class from the first bytes of the stream, using
   * the UTF-16 and UTF-8 byte order marks or the byte pattern of a leading
   * {@code <?}.  Defaults to UTF-8.
   *
   * @param encodingScanArray
   * @param numValidBytes
   * @return the Java name of the guessed encoding (like UTF-8)
   */
  public static String getEncodingClass(
    byte[] encodingScanArray,
      int numValidBytes)
  {
    String java_encoding = DEFAULT_ENCODING_UTF8;

    // Fewer than five valid bytes always gives UTF-8. Note that exactly four bytes also skips the
    // checks.
    if (numValidBytes > 4)
    {
      // although byte are signed in java, they are to be interpreted as unsigned
      // values
      int [] bytes = new int[4 ];

      for (int i = 0; i < 4; i++)
      {
        // Masking with 0xFF turns a signed byte into 0 to 255, so comparisons such as == 0xFE
        // work.
        bytes[i] = encodingScanArray[i] & 0xFF; // as unsigned
      }

      // check BOM, must be the first thing in the file
      boolean foundByteOrderMark = false;
      // Requiring a nonzero third or fourth byte tells a UTF-16 byte order mark apart from a
      // four-byte pattern that begins the same way with two zero bytes.
      if (bytes[0] == 0xFE && bytes[1] == 0xFF &&  (bytes[2] != 0 || bytes[3] != 0))
      {
        foundByteOrderMark = true;
        java_encoding = "UTF-16BE";
      }
      else if (bytes[0] == 0xFF && bytes[1] == 0xFE &&  (bytes[2] != 0 || bytes[3] != 0))
      {
        foundByteOrderMark = true;
        java_encoding = "UTF-16LE";
      }
      else if (bytes[0] == 0xEF && bytes[1] == 0xBB && bytes[2] == 0xBF)
      {
        foundByteOrderMark = true;
        java_encoding = DEFAULT_ENCODING_UTF8;
      }

      if (!foundByteOrderMark)
      {
        // check for <?  (0x3c, 0x3f)
        if ((bytes[0] == 0x00) && (bytes[1] == 0x3c) && (bytes[2] == 0x00) && (bytes[3] == 0x3f))
        {
          java_encoding = "UTF-16BE";
        }
        else if ((bytes[0] == 0x3c) && (bytes[1] == 0x00) && (bytes[2] == 0x3f) && (bytes[3] == 0x00))
        {
          java_encoding = "UTF-16LE";
        }
        else if ((bytes[0] == 0x4c) && (bytes[1] == 0x6f) && (bytes[2] == 0xa7) && (bytes[3] == 0x94))
        {
          java_encoding = "Cp037"; // EBCDIC
        }
        else
        {
          java_encoding = DEFAULT_ENCODING_UTF8;
        }
      }
    }
    return java_encoding;
  }


  /**
   * Given an array of bytes and a valid number in that array, return a String
   * populated with the bytes in the array decoded by the javaEncodingClass.
   * UTF-8 bytes are decoded as ISO-8859-1.
   *
   * @param fileBytes
   * @param numBytes
   * @param javaEncodingClass
   * @return A String of numBytes of fileBytes.
   */
  public static String getScanText(
    byte[] fileBytes,
      int numBytes,
      String javaEncodingClass)
  {
    String result = "";
    try
    {
      if (numBytes > 0)
      {
        if (DEFAULT_ENCODING_UTF8.equals(javaEncodingClass))
        {
          // UTF-8 text is decoded as ISO-8859-1, which maps every byte to one character and never
          // fails, so a UTF-8 sequence cut off at the end of the scan cannot cause an error.
          result =  new String(fileBytes, 0, numBytes, "ISO-8859-1");
        }
        else
        {
          // An unknown encoding name is caught below and gives an empty string.
          result =  new String(fileBytes, 0, numBytes, javaEncodingClass);
        }
      }
    }
    catch (Exception excep)
    {
      _getLogger().log(Level.SEVERE, _ERROR, excep);
    }

    return result;
  }


  /**
   * Converts the first numBytes bytes of fileBytes into a read-only text
   * buffer, decoding them as in {@link #getScanText}.  No bytes result in
   * an empty text buffer.
   *
   * @param fileBytes
   * @param numBytes
   * @param javaEncodingClass
   * @return a Read-Only TextBuffer with numBytes in it using the given encoding
   *         class.
   */
  public static ReadTextBuffer getTemporaryTextBuffer(
    byte[] fileBytes,
      int numBytes,
      String javaEncodingClass)
  {
    String stringBuffer = getScanText(fileBytes, numBytes, javaEncodingClass);
    // If decoding failed, the buffer is built from the empty string getScanText returned.
    return TextBufferFactory.createReadTextBuffer(stringBuffer);
  }


  /**
   * Finds the locator of the encoding attribute in the XML declaration of
   * the given buffer.  Any error during the scan is logged and results in
   * null.
   *
   * @param textBuffer
   * @return the locator of the encoding attribute, or null if none is found
   */
  public static AttributeLocator getEncodingAttributeLocator(ReadTextBuffer textBuffer)
  {
    AttributeLocator encodingLocator = null;
    if (textBuffer != null)
    {
      XmlDocumentScanner scanner = new XmlDocumentScanner();
      EncodingParser parser = new EncodingParser(scanner);
      try
      {
        encodingLocator = parser.findEncodingLocator(textBuffer);
      }
      catch (Exception excep)
      {
        encodingLocator = null;
        _getLogger().log(Level.SEVERE,
                         _ERROR, excep);
      }
    }
    return encodingLocator;
  }

  /**
   * Given a TextBuffer and an AttributeLocator found for it, get the string
   * value of the locator.  This allows you to quickly parse the encoding
   * value or find where it is.
   *
   * @param textBuffer
   * @param locator
   * @return The value of the attribute found between the start and end quote.
   */
  public static String getAttributeValue(ReadTextBuffer textBuffer, AttributeLocator locator)
  {
    String result = null;
    if (textBuffer != null && locator != null)
    {
      Locator valueLocator = locator.getValueLocator();
      if (valueLocator != null)
      {
        int encodingStart = valueLocator.getStartOffset();
        // The quotes belong to the value locator, so they are excluded. Example: a value locator
        // from 20 to 27 for "UTF-8" with both quotes yields offsets 21 to 26, a length of 5.
        if (locator.isStartQuotePresent())
        {
          encodingStart++;
        }
        int encodingEnd = valueLocator.getEndOffset();
        if (locator.isEndQuotePresent())
        {
          encodingEnd--;
        }
        int len = encodingEnd - encodingStart;
        // An empty value, or a value missing its closing quote, gives a length that is zero or
        // less, and the result stays null.
        if (len > 0)
        {
          try
          {
            result = textBuffer.getString(encodingStart, len);
          }
          catch (Exception excep)
          {
            result = null;
          }
        }
      }
    }
    return result;
  }

  private static Logger _getLogger()
  {
    // The logger is created lazily without synchronization, so two threads may both look it up,
    // which Logger.getLogger allows since it returns the same named logger.
    if (_sLogger == null)
      _sLogger = Logger.getLogger(EncodingUtils.class.getName());
    return _sLogger;
  }

  private static Logger _sLogger = null;

  private static final String _ERROR = "Unexpected exception encountered while determining file encoding";
}
