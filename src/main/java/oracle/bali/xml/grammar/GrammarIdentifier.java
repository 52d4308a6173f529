package oracle.bali.xml.grammar;

import java.util.Objects;

/**
 * Names a grammar that a document asks for: by namespace and schema location, or by the public
 * id and system id of its DTD. Identifiers are equal when all three parts are.
 */
public final class GrammarIdentifier
{
  /**
   * Returns an identifier; any part may be null.
   */
  public static GrammarIdentifier getGrammarIdentifier(
    String namespace,
    String publicId,
    String location)
  {
    // A new object on every call, not interned as QualifiedName is, so compare identifiers with
    // equals, not ==.
    return new GrammarIdentifier(namespace, publicId, location);
  }

  /**
   * Returns the public id of a DTD, or null.
   */
  public String getPublicId()
  {
    return _publicId;
  }

  /**
   * Returns the location of the schema or DTD, or null.
   */
  public String getLocation()
  {
    return _location;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof GrammarIdentifier))
      return false;

    GrammarIdentifier other = (GrammarIdentifier)o;
    // Null parts match only null, and "" is not turned into null here, so an empty namespace is a
    // different identifier. hashCode uses the same three parts, so identifiers work as map keys.
    return Objects.equals(_namespace, other._namespace) &&
           Objects.equals(_publicId, other._publicId) &&
           Objects.equals(_location, other._location);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(_namespace, _publicId, _location);
  }

  private GrammarIdentifier(String namespace, String publicId, String location)
  {
    _namespace = namespace;
    _publicId = publicId;
    _location = location;
  }

  private final String _namespace;
  private final String _publicId;
  private final String _location;
}
