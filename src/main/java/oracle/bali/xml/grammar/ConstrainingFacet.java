package oracle.bali.xml.grammar;

/**
 * A constraint of a simple type, such as its length or its whitespace handling.
 */
public interface ConstrainingFacet
{
  /**
   * The kinds are numbered 1 to 12 in the alphabetical order of their names; none is 0. They are
   * compared as ints, so each must stay distinct.
   */
  public static final int ENUMERATION = 1;
  public static final int FRACTION_DIGITS = 2;
  public static final int LENGTH = 3;
  public static final int MAX_EXCLUSIVE = 4;
  public static final int MAX_INCLUSIVE = 5;
  public static final int MAX_LENGTH = 6;
  public static final int MIN_EXCLUSIVE = 7;
  public static final int MIN_INCLUSIVE = 8;
  public static final int MIN_LENGTH = 9;
  public static final int PATTERN = 10;
  public static final int TOTAL_DIGITS = 11;
  public static final int WHITESPACE = 12;

  /**
   * Returns the kind of facet, one of the constants.
   */
  public int getFacetKind();

  /**
   * Returns the value of the facet in its lexical form, e.g. "collapse" for whitespace.
   */
  public String getConstraintValue();
}
