package oracle.bali.xml.dom;

/**
 * Simple model of an XML Declaration's Version, Encoding and Standalone
 * declarations.
 */
public final class XmlDeclarationInfo
{
  /**
   * Versions are compared as Float, so "1.0" and "1" both read as 1.0 and print as "1.0".
   */
  public static final Float VERSION_1_0 = new Float(1.0F);
  /**
   * Standalone is null here, so no standalone field is written.
   */
  public static final XmlDeclarationInfo SUITABLE_DEFAULT =
    new XmlDeclarationInfo(VERSION_1_0, "UTF-8", null);

  /**
   * Construct a new instance with the declaration info provided.
   * @param version The declared version, or null.
   * @param encoding An encoding name, or null.
   * @param standalone Whether the xml declaration is flagged as standalone.
   */
  public XmlDeclarationInfo(Float version,
                            String encoding,
                            Boolean standalone)
  {
    _version = version;
    _encoding = encoding;
    _standalone = standalone;
  }

  /**
   * Get the declared version of this XML Declaration.
   * @return The declared version, or null if no version is declared.
   */
  public Float getVersion()
  {
    return _version;
  }

  /**
   * Get the declared encoding of this XML Declaration, if any.
   * @return The declared encoding, or null if no encoding is declared.
   */
  public String getEncoding()
  {
    return _encoding;
  }

  /**
   * Whether this XML Declaration claims to be standalone.
   * @return TRUE, FALSE or null.
   */
  public Boolean getStandalone()
  {
    return _standalone;
  }

  /**
   * Get a StringBuffer rep of this declaration as it would appear in
   * an XML Document.
   * @return The declaration text.
   */
  public StringBuffer getAsXml()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<?xml ");
    // When there is no version, no fields are written at all, and the output is "<?xml ?>".
    if (_version != null)
    {
      _addField(buf, "version", _version);
      _addField(buf, "encoding", _encoding);
      if (_standalone != null)
      {
        _addField(buf,
                  "standalone",
                  Boolean.TRUE.equals(_standalone)?"yes":"no");
      }
    }
    buf.append("?>");
    return buf;
  }

  public String toString()
  {
    return getAsXml().toString();
  }

  public int hashCode()
  {
    // The class hash is the seed. Null fields add 0, and because XOR is used, equal fields give
    // equal hashes, as equals requires.
    int hash = getClass().hashCode();
    hash ^= _hash(_version);
    hash ^= _hash(_encoding);
    hash ^= _hash(_standalone);
    return hash;
  }

  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null) return false;
    // Exact class matching keeps equals symmetric, although the class is final.
    if (o.getClass() != getClass()) return false;
    XmlDeclarationInfo other = (XmlDeclarationInfo)o;

    return _eq(_version, other._version) &&
           _eq(_encoding, other._encoding) &&
           _eq(_standalone, other._standalone);
  }

  private static void _addField(StringBuffer buf, String name, Object value)
  {
    if (value != null)
    {
      buf.append(name);
      buf.append("=\"");
      buf.append(value);
      // Every field is followed by a space, so the text looks like `<?xml version="1.0"
      // encoding="UTF-8" ?>`.
      buf.append("\" ");
    }
  }

  private static boolean _eq(Object a, Object b)
  {
    // Two nulls are equal, and null never equals a non-null value.
    return ((a == b) || (a != null && a.equals(b)));
  }

  private static int _hash(Object o)
  {
    return (o == null)?0:o.hashCode();
  }

  private final Float _version;
  private final String _encoding;
  private final Boolean _standalone;
}
