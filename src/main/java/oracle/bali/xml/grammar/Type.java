package oracle.bali.xml.grammar;

/**
 * A simple or complex type. Simple and complex varieties share one number space.
 */
public interface Type extends GrammarComponent
{
  /** A simple type whose values are atomic. */
  public static final int VARIETY_ATOMIC = 0;

  /** A simple type whose values are lists of an item type. */
  public static final int VARIETY_LIST = 1;

  /** A simple type whose values are those of its member types. */
  public static final int VARIETY_UNION = 2;

  /** A complex type holding elements and no text. */
  public static final int VARIETY_ELEMENT_ONLY = 3;

  /** A complex type holding elements and text. */
  public static final int VARIETY_MIXED = 4;

  /** A complex type holding text only (simple content). */
  public static final int VARIETY_TEXT_ONLY = 5;

  /** A complex type holding nothing. */
  public static final int VARIETY_EMPTY = 6;

  /**
   * Returns one of the VARIETY constants.
   */
  public int getVariety();

  /**
   * Returns the type this one derives from. The root complex type (anyType) returns itself;
   * the root simple type returns null.
   */
  public Type getBaseType();
}
