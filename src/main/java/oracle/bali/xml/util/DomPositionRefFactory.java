package oracle.bali.xml.util;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.ref.NodeRef;
import oracle.bali.xml.dom.ref.NodeRefFactory;
import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  Factory for creating position references that can be resolved against a document.
 */
public final class DomPositionRefFactory {

  /**
   *  Creates and returns a DomPositionRef for the given DomPosition.
   *
   * @param pos a position in a DOM tree to refer to
   * @return a reference to the position; a reference resolving to null if pos or its
   *  target node is null
   * @see DomPosition
   */
  public static DomPositionRef get(
    DomPosition pos
  ) {
    Node targetNode;
    NodeRef targetNodeRef;

    // Both a null position and a position with no target node share one reference that always
    // resolves to null.
    if ((pos == null) || ((targetNode = pos.getTargetNode()) == null)) {
      return NULL_REF;
    }

    // Only a node reference is captured, so the position can be rebuilt later in another document.
    targetNodeRef = NodeRefFactory.getNodeRef(targetNode);

    final boolean hasAttr = pos.hasAttributeQName();
    final boolean hasTextOffset = pos.hasTextOffset();

    if (hasTextOffset) {
      final int textOffset = pos.getTextOffset();

      if (hasAttr) {
        final QualifiedName attrQName = pos.getAttributeQName();

        // Attribute text positions assume the resolved node is an Element; a node of any other
        // kind throws ClassCastException when resolved.
        return new DomPositionRef() {
          public DomPosition getCorrespondingPosition(
            Document doc
          ) {
            Node node = targetNodeRef.getCorrespondingNode(doc);

            return DomPositionFactory.createDomPosition((Element) node,
              attrQName, textOffset);
          }
        };


      }

      return new DomPositionRef() {
        public DomPosition getCorrespondingPosition(
          Document doc
        ) {
          Node node = targetNodeRef.getCorrespondingNode(doc);

          // Text offsets that are not in an attribute assume the target resolves to CharacterData.
          return DomPositionFactory.createTextPosition((CharacterData) node,
            textOffset);
        }
      };
    } else {
      // A position with no text offset is expected to have no attribute either.
      assert !hasAttr;

      final int relativePos = pos.getRelativePosition();

      return new DomPositionRef() {
        public DomPosition getCorrespondingPosition(
          Document doc
        ) {
          Node node = targetNodeRef.getCorrespondingNode(doc);

          return DomPositionFactory.createDomPosition(node, relativePos);
        }
      };
    }
  }

  //-------------------------------------------------------------------------
  // Private
  //-------------------------------------------------------------------------

  // This class is not instantiable.
  private DomPositionRefFactory() {
  }


  private static final DomPositionRef NULL_REF =
    new DomPositionRef() {
      public DomPosition getCorrespondingPosition(
        Document doc
      ) {
        return null;
      }
    };
}
