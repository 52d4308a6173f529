package oracle.bali.xml.dom.whitespace;

import java.util.BitSet;

/**
 * Encapsulates application of a WhitespaceMode on a particular input.
 * This class also includes information indicating where whitespace originated
 * from in the input (as a BitSet).
 */
public final class WhitespaceResult
{
  /**
   * No whitespace is flagged for this character.
   */
  public void appendToValue(char c)
  {
    _valueBuf.append(c);
    _appendToValue(1);
  }

  /**
   * No whitespace is flagged for these characters.
   */
  public void appendToValue(String s)
  {
    if (s.length() > 0)
    {
      _valueBuf.append(s);
      _appendToValue(s.length());
    }
  }

  /**
   * Marks the next position as a whitespace character that is not part of
   * the value.
   */
  public void markSingleWhitespaceChar()
  {
    // Each marked char takes one slot in the total length but adds nothing to the value. So bit
    // positions index the original input, not the value.
    _whitespaceBits.set(_totalLength);
    _totalLength++;
  }

  public BitSet getWhitespaceBitSet()
  {
    return _whitespaceBits;
  }

  public int getTotalLength()
  {
    return _totalLength;
  }

  public boolean hasNoWhitespace()
  {
    return _whitespaceBits.isEmpty();
  }

  public boolean isEmpty()
  {
    return _valueBuf.length() == 0;
  }

  public String getValue()
  {
    return _valueBuf.toString();
  }

  /**
   * Equality compares the value and the whitespace bits only. Two results with equal value and
   * bits but different total lengths still compare equal, yet no hashCode matches this.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof WhitespaceResult))
      return false;
    WhitespaceResult oResult = (WhitespaceResult)o;
    boolean valueOK = getValue().equals(oResult.getValue());
    boolean wsOK = _whitespaceBits.equals(oResult._whitespaceBits);
    return valueOK && wsOK;
  }
  
  public String toString()
  {
    return "[" + _valueBuf + "] ws=" + _whitespaceBits;
  }
  
  private void _appendToValue(int size)
  {
    _totalLength = _totalLength + size;
  }

  public WhitespaceResult()
  {
    this._totalLength = 0;
    this._whitespaceBits = new BitSet();
    this._valueBuf = new StringBuffer();
  }

  private BitSet        _whitespaceBits;
  private StringBuffer  _valueBuf;
  // length of the value plus all marked whitespace characters
  private int           _totalLength;
}
