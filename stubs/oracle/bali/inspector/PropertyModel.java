// Stand-in for oracle.bali.inspector.PropertyModel (outside code that can't be had): only
// used as a type, so it has no members.
package oracle.bali.inspector;

/**
 * The model of an extra property shown by a property inspector.
 */
public interface PropertyModel
{
}
