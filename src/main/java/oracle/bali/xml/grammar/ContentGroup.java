package oracle.bali.xml.grammar;

import java.util.Collection;

/**
 * A group of particles in a content model: all of them in any order, one of them, or all of
 * them in sequence.
 */
public interface ContentGroup extends Particle
{
  /** Each member once, in any order. */
  public static final int ALL = 7;

  /** One of the members. */
  public static final int CHOICE = 8;

  /** The members in order. */
  public static final int SEQUENCE = 9;

  /**
   * Returns ALL, CHOICE or SEQUENCE.
   */
  public int getVariety();

  /**
   * Returns the member particles in order: ElementDefs, Wildcards and ContentGroups.
   */
  public Collection getComponents();
}
