package oracle.bali.xml.model.grammar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ContentGroup;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.Particle;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SubstitutionGroup;
import oracle.bali.xml.grammar.Type;
import oracle.bali.xml.grammar.Wildcard;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.grammar.util.TypeUtils;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks the content model of an element to see if a specified
 * element can be placed into it at a specified insertion point.
 */
// this particular validator implementation considers only those
// components that may be inserted into an _element that does_
// _not yet exist_. For this reason, this implementation
// checks the ComplexType of an ElementDef.
public final class ProspectiveValidator
{
    /**
     * Creates a ProspectiveValidator associated with the specified
     * instance document model.
     * @param model the instance document model associated with this
     *    validator
     */
    public ProspectiveValidator(
        XmlModel model)
    {
        // save reference to the model
        this._model = model;
        // cache the grammar resolver
        this._grammarResolver = _model.getContext().getGrammarResolver();
    }

    /**
     * Returns the insertion position for specified element to be
     * inserted into the specified DOM position's container node.  If the
     * insertion itself is valid, the specified DOM position is returned.
     * @param keyToInsert the XML key of the element to insert
     * @param nodeToInsert the DOM node that is being inserted
     * @param requestedPosition the requested insertion position
     * @return the insertion position for specified element (can be
     *    null if the element can't be placed into the
     *    requested position); if the requested position is
     *    the correct position, the method returns
     *    the same DomPosition
     */
    public DomPosition findValidInsertionPosition(
        XmlKey keyToInsert,
        Node nodeToInsert,
        DomPosition requestedPosition,
        XmlKey containerKey)
    {
        //
        // Sanity check
        //
        // get the namespace/name of the element to insert
        String keyNamespace = null;
        String keyName = null;
        QualifiedName keyQName = null;
        // When both are given, the XmlKey takes priority over the DOM node as the source of the
        // element name.
        if (keyToInsert != null)
        {
            // check nodeType to see that element *is* an element
            if (keyToInsert.getNodeType() != Node.ELEMENT_NODE)
            {
                // can't validate non-element types
                return requestedPosition;
            }
            keyQName = keyToInsert.getElementQName();
            keyNamespace = keyQName.getNamespace();
            keyName = keyQName.getName();
            // check for variation
            if (keyQName.isVariation())
            {
                // A variation QName is rebuilt from its namespace and local name, so grammar
                // matching uses the plain name.
                keyQName = QualifiedName.getQualifiedName(keyNamespace, keyName);
            }
        }
        else if (nodeToInsert != null)
        {
            // check nodeType to see that element *is* an element
            if (nodeToInsert.getNodeType() != Node.ELEMENT_NODE)
            {
                // can't validate non-element types
                return requestedPosition;
            }
            keyNamespace = nodeToInsert.getNamespaceURI();
            keyName = DomUtils.getLocalName(nodeToInsert);
            keyQName = QualifiedName.getQualifiedName(keyNamespace, keyName);
        }
        else
        {
            // no element to validate
            return requestedPosition;
        }

        //
        // Insertion is invalid on an attribute QName; positions inside
        // text are returned unchecked
        //
        if (requestedPosition.hasAttributeQName())
        {
            // nothing can be placed in an attribute's QName
            return null;
        }
        else if (requestedPosition.hasTextOffset())
        {
            // Text positions are not validated and come back unchanged.
            return requestedPosition;
        }

        //
        // If flow gets here, then we have an element Node
        //
        // [1] get and validate the parent's content model
        //
        // create either a null Set (indicating that we can't
        // validate the parent) or an empty Set so we can collect
        // all of the valid insertion positions.
        // for efficiency reason, choose to return the requested
        // position if data isn't available
        Set validPositions = null;

        // validate the parent node
        Node parent = requestedPosition.getContainerNode();
        // A caller-supplied container key is trusted and not checked against the parent node.
        if (containerKey == null)
        {
            // look up XmlKey if not supplied by caller
            containerKey = _model.getNodeXmlKey(parent);
        }
        if (DomUtils.isElement(parent))
        {
            // get the grammar component, then its ComplexType
            XmlMetadataResolver resolver = _model.getXmlMetadataResolver();
            // This cast assumes an element's grammar component is always an ElementDef.
            ElementDef parentDef = (ElementDef)resolver.getGrammarComponent(containerKey);
            if (parentDef != null)
            {
                Type elementType = parentDef.getType();
                if (elementType instanceof ComplexType)
                {
                    ComplexType complexType = (ComplexType)elementType;
                    // Only sequence content groups are validated; for any other variety
                    // validPositions stays null and the comparator fallback below decides the
                    // result.
                    ContentGroup group = complexType.getContentGroup();
                    // check that it if we do, in fact, have a sequence
                    if (group.getVariety() == ContentGroup.SEQUENCE)
                    {
                        // create the empty set
                        validPositions = new LinkedHashSet();

                        // previousChild records the last child consumed by any particle, so an
                        // empty particle that falls after all children maps to "after" that child.
                        Element previousChild = null;
                        // cache the current DOM child, and its namespace/name
                        Element currentChild = DomUtils.getFirstElementChild(parent);
                        QualifiedName currentChildName = null;
                        if (currentChild != null)
                        {
                            currentChildName = QualifiedName.getQualifiedName(currentChild.getNamespaceURI(), DomUtils.getLocalName(currentChild));
                        }
                        // create a flat list of all grammar components -- they may be
                        // nested within numerous inner sequences
                        List flatSequence = _flattenSequenceContents(group.getComponents());
                        // now iterate through it
                        Iterator iter = flatSequence.iterator();
                        // This walk is greedy: each particle takes as many consecutive matching
                        // children as its maxOccurs allows, with -1 meaning unbounded, and then
                        // hands the rest to the next particle. A child that no particle accepts
                        // halts all further consumption.
                        while (iter.hasNext())
                        {
                            FlattenedParticle flatParticle =
                                (FlattenedParticle)iter.next();
                            // create a local array of child DOM nodes, in the event that
                            // maxOccurs > 1
                            // check for maxOccurs first, otherwise the two nested loops
                            // won't work
                            int particleMaxOccurs = flatParticle.getMaxOccurs();
                            ArrayList matchingChildren = new ArrayList(5);
                            // do we have any matching element defs?
                            while ((currentChild != null) &&
                                ((particleMaxOccurs == -1) || (matchingChildren.size() < particleMaxOccurs)) &&
                                (flatParticle.accepts(currentChildName)))
                            {
                                // yes, add to list of matching elements
                                matchingChildren.add(currentChild);
                                previousChild = currentChild;
                                // iterate to the next child
                                currentChild = DomUtils.getNextElementSibling(currentChild);
                                if (currentChild != null)
                                {
                                    currentChildName = QualifiedName.getQualifiedName(currentChild.getNamespaceURI(), DomUtils.getLocalName(currentChild));
                                }
                                else
                                {
                                    currentChildName = null;
                                }
                            }

                            // The new element is a candidate only for particles that accept it and
                            // still have room below maxOccurs after consuming the existing
                            // children.
                            if (((particleMaxOccurs == -1) || (matchingChildren.size() < particleMaxOccurs)) && (flatParticle.accepts(keyQName)))
                            {
                                // the valid insertion points are before or after each
                                // matching element, or, with no matching element, the
                                // place where the particle's content would go
                                if (matchingChildren.isEmpty())
                                {
                                    if (currentChild == null)
                                    {
                                        if (previousChild == null)
                                        {
                                            // the match is an empty parent.
                                            validPositions.add(DomPositionFactory.inside(parent));
                                        }
                                        else
                                        {
                                            // no currentChild -- add "after previousChild"
                                            validPositions.add(DomPositionFactory.after(previousChild));
                                        }
                                    }
                                    else
                                    {
                                        // there's a current child, add "before currentChild"
                                        validPositions.add(DomPositionFactory.before(currentChild));
                                    }
                                }
                                else
                                {
                                    // iterate through each matched child and add its corresponding
                                    // positions to the Set
                                    Iterator matchIter = matchingChildren.iterator();
                                    while (matchIter.hasNext())
                                    {
                                        Node matchingChild = (Node)matchIter.next();
                                        // The positions before and after each matched child are
                                        // both valid; the LinkedHashSet drops duplicates and keeps
                                        // insertion order, which the "last position" fallback
                                        // depends on.
                                        validPositions.add(DomPositionFactory.before(matchingChild));
                                        validPositions.add(DomPositionFactory.after(matchingChild));
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // if the complextype is really, say, a SimpleType, then
                    // no child element can be here...
                    validPositions = Collections.EMPTY_SET;
                }
            }
        }

        // A null set means the parent's content model could not be examined; an empty set means it
        // was examined and nothing fits.
        if (validPositions != null)
        {
            // only return that the insertion point is valid if we have values
            // in the set. otherwise, it should return an invalid position!
            if (validPositions.size() > 0)
            {
                // A comparator-ordered position is preferred over the requested one, but only if
                // it is among the grammar-valid positions.
                DomPosition posFromComparator = _getPositionFromComparator(parent, nodeToInsert);
                if (DomUtils.containsPositionOrEquivalent(_model.getTreeTraversal(),
                                                          validPositions,
                                                          posFromComparator))
                {
                    return posFromComparator;
                }

                // test to see if the position is in the valid position set; no
                // need to test anything else.
                if (DomUtils.containsPositionOrEquivalent(_model.getTreeTraversal(),
                                                          validPositions, requestedPosition))
                {
                    return requestedPosition;
                }
                else 
                {
                    // try and return the last valid insertion point;
                    // iterate until we've got the last element.
                    Iterator iter = validPositions.iterator();
                    DomPosition lastPosition = null;
                    // Falls back to the last valid position in sequence order, i.e. the one
                    // nearest the end of the parent.
                    while (iter.hasNext())
                    {
                        lastPosition = (DomPosition)iter.next();
                    }
                    return lastPosition;
                }
            }
            else
            {
                // empty set -- invalid
                return null;
            }
        }

        // return the position from a comparator; good if possible but if it needs
        // to get rejected as corner-case the caller should check for that
        DomPosition posFromComparator = _getPositionFromComparator(parent, nodeToInsert);
        // This path is taken when no grammar check was possible; here the comparator position is
        // returned without any validation.
        if (posFromComparator != null)
        {
            return posFromComparator;
        }
        
        // if no comparator is present, just return the requested position
        return requestedPosition;
    }

    /**
     * Collapses multiple nested sequences into a single-level collection
     * of grammar components. Note that this method is specifically
     * called on sequences (or particles that reference or aggregate
     * sequences, such as those found in an ElementDef's type).
     * @param sequenceParticles a Collection containing only grammar
     *    Particles
     */
    private List _flattenSequenceContents(
              Collection sequenceParticles)
    {
        // Particle types other than ElementDef, Wildcard and ContentGroup are left out of
        // this list, as getFlattenedParticles also does.
        List flattenedParticles = new ArrayList();

        if (sequenceParticles != null)
        {
            Iterator iter = sequenceParticles.iterator();
            while (iter.hasNext())
            {
                Object object = iter.next();
                if (object instanceof Particle)
                {
                    Particle particle = (Particle)object;
                    FlattenedParticle flatParticle =
                        _createFlattenedParticle(particle);
                    // add all of the nested particles if type is SEQUENCE
                    if (flatParticle instanceof FlattenedContentGroup)
                    {
                        FlattenedContentGroup flatGroup =
                            (FlattenedContentGroup)flatParticle;
                        // Only nested sequences are inlined one level, e.g. seq(a, seq(b, c))
                        // becomes [a, b, c]. A nested sequence's own maxOccurs is lost, while
                        // choices and other groups stay whole.
                        if (flatGroup.getVariety() == ContentGroup.SEQUENCE)
                        {
                            flattenedParticles.addAll(flatGroup.getFlattenedParticles());
                        }
                        else
                        {
                            flattenedParticles.add(flatGroup);
                        }
                    }
                    else if (flatParticle != null)
                    {
                        // not a content group
                        flattenedParticles.add(flatParticle);
                    }
                }
            }
        }

        return flattenedParticles;
    }

    // This method gets the index of the new child in the existingChildren list, if 
    // the list is sorted according to the comparator. If sorting isn't relevant,
    // this method will return null.
    private DomPosition _getPositionFromComparator(Node parent, Node newChild)
    {
        if ((parent == null) || (newChild == null))
        {
            return null;
        }
        // An empty parent needs no comparator; the only possible position is inside it.
        if (!parent.hasChildNodes())
        {
            return DomPositionFactory.inside(parent);
        }
        Comparator comparator = _model.getXmlMetadataResolver().getInsertionComparator(parent);
        if (comparator == null)
        {
            return null;
        }
        // Every child node is sorted, including text and comments, so the comparator must handle
        // all node types.
        NodeList existingNodeList = parent.getChildNodes();
        int numOldChildren = existingNodeList.getLength();
        Node[] existingChildren = new Node[ numOldChildren ];
        for (int i = 0; i < numOldChildren; i++)
        {
            existingChildren[ i ] = existingNodeList.item(i);
        }
        // Sort according to the comparator
        Arrays.sort(existingChildren, comparator);
        // Binary search for the inserted node.
        int searchResult = Arrays.binarySearch(existingChildren, newChild, comparator);
        if (searchResult >= 0)
        {
            // The new child is equivalent to the existing child.
            // Arbitrarily, insert the new component after the existing
            // component. Assuming this comparator and the corresponding model
            // operations are consistent with each other, it should not be
            // possible for the index to be the last index of the existingChildren
            // in the case of an equals match, because that would contradict the
            // working assumption that adding a node like this to the existing 
            // parent is possible without error.
            return DomPositionFactory.after(existingChildren[ searchResult ]);
        }
        else
        {
            // For a negative result binarySearch returns -(insertionPoint) - 1, e.g. -3 means the
            // node belongs before index 2.
            int insertionIndex = - (searchResult + 1);
            // Past the last child, "inside" the parent is used to mean append at the end.
            if (insertionIndex >= numOldChildren)
            {
              // insert at the end.
              return DomPositionFactory.inside(parent);
            }
            else
            {
                // the insertion index is within the existing bounds of the list and the
                // position should be inserted before the child corresponding to the insertion index
                return DomPositionFactory.before(existingChildren[ insertionIndex ]);
            }
        }
    }

    private FlattenedParticle _createFlattenedParticle(
                                Particle particle)
    {
        FlattenedParticle flattenedParticle = null;

        if (particle instanceof ElementDef)
        {
            ElementDef elementDef = (ElementDef)particle;
            flattenedParticle = new FlattenedElementDef(elementDef);
        }
        else if (particle instanceof Wildcard)
        {
            Wildcard wildcard = (Wildcard)particle;
            flattenedParticle = new FlattenedWildcard(wildcard);
        }
        else if (particle instanceof ContentGroup)
        {
            ContentGroup group = (ContentGroup)particle;
            flattenedParticle = new FlattenedContentGroup(group);
        }

        return flattenedParticle;
    }

    private final XmlModel _model;
    private final GrammarResolver _grammarResolver;

    public abstract class FlattenedParticle
    {
        public abstract int getMaxOccurs();
        public abstract boolean accepts(QualifiedName qname);
    }

    private class FlattenedElementDef
        extends FlattenedParticle
    {
        public FlattenedElementDef(ElementDef elementDef)
        {
            this._elementDef = elementDef;
            this._substGroup = elementDef.getSubstitutionGroup();
        }

        public boolean accepts(QualifiedName elementQName)
        {
            // check to see if any substitution group is allowed...
            if (_elementDef.getQualifiedName().equals(elementQName))
            {
                // cannot accept abstract element
                if (!_elementDef.isAbstract())
                {
                    return true;
                }
            }
            else
            {
                // check the substitution group if the qualified names
                // don't match
                if (_substGroup != null)
                {
                    // if the returned def is null, then the element def
                    // does not exist within this substitution group
                    if (_substGroup.getElementDefByName(elementQName) != null)
                    {
                        // note that we _do_ consider abstract elements
                        // because they *are* defined within this
                        // substitution group
                        return true;
                    }
                }
            }

            // A matching name on an abstract element falls through to false.
            return false;
        }

        public int getMaxOccurs()
        {
            return _elementDef.getMaxOccurs();
        }

        private final ElementDef _elementDef;
        // create a temporary member variable so that we don't make
        // unnecessary method calls late in the game
        private final SubstitutionGroup _substGroup;
    }

    private class FlattenedWildcard
        extends FlattenedParticle
    {
        public FlattenedWildcard(Wildcard wildcard)
        {
            this._wildcard = wildcard;
        }

        public boolean accepts(QualifiedName elementQName)
        {
            // get the element's namespace
            String namespace = elementQName.getNamespace();
            // check to see whether the element's namespace is
            // allowed by the wildcard
            if (TypeUtils.wildcardAllowsNamespace(_wildcard, namespace))
            {
                // namespace is acceptable; check processing rule.
                // only rule 0 requires the element to be declared
                if (_wildcard.getProcessingRule() != 0)
                {
                    return true;
                }
                
                // grab a grammar from the grammar resolver and see if
                // it defines the element's local name
                Grammar g = _grammarResolver.getGrammarForNamespace(namespace);
                // Under rule 0 an element is accepted only if the grammar resolved for its
                // namespace declares its local name.
                if (g != null)
                { 
                    // if non-null, then we have a chance...
                    if (g.getElementDefByName(elementQName.getName()) != null)
                    {
                        return true;
                    }
                } 
            }

            return false;
        }

        public int getMaxOccurs()
        {
            return _wildcard.getMaxOccurs();
        }

        private final Wildcard _wildcard;
    }

    private class FlattenedContentGroup
        extends FlattenedParticle
    {
        public FlattenedContentGroup(ContentGroup contentGroup)
        {
            initialize();
            this._contentGroup = contentGroup;
        }

        public int getVariety()
        {
            return _contentGroup.getVariety();
        }

        public boolean accepts(QualifiedName qname)
        {
            List flatParticles = getFlattenedParticles();
            Iterator iter = flatParticles.iterator();
            // check each flattened particle until success
            FlattenedParticle flatParticle = null;
            while (iter.hasNext())
            {
                flatParticle = (FlattenedParticle)iter.next();
                if (flatParticle.accepts(qname))
                {
                    return true;
                }
            }

            return false;
        }

        public int getMaxOccurs()
        {
            // cardinality calculations, especially for nested content
            // groups, can get to be difficult, so return -1 (unbounded)
            // unless there's exactly one particle and the group is bounded.
            List flatParticles = getFlattenedParticles();
            // A group bounded at -1 or holding more or fewer than one particle counts as
            // unbounded, e.g. a group maxOccurs 2 with one child of maxOccurs 3 gives 6.
            if ((flatParticles.size() != 1) ||
                (_contentGroup.getMaxOccurs() == -1))
            {
                return -1;
            }

            // now we _may_ have a workable max occurrences value
            FlattenedParticle flatParticle =
                (FlattenedParticle)flatParticles.get(0);
            int particleMaxOccurs = flatParticle.getMaxOccurs();
            if (particleMaxOccurs != -1)
            {
                // note that we don't check whether it's a
                // sequence, choice, all, occurrence range, or whatever!
                return particleMaxOccurs * _contentGroup.getMaxOccurs();
            }

            // fall-through
            return -1;
        }

        public List getFlattenedParticles()
        {
            // The flattened list is built once and cached; later changes to the content group are
            // not seen.
            if (_flattenedParticles == null)
            {
                _flattenedParticles = new ArrayList();
                Collection particles = _contentGroup.getComponents();
                if (particles != null)
                {
                    Iterator particleIter = particles.iterator();
                    while (particleIter.hasNext())
                    {
                        Object object = particleIter.next();
                        if (object instanceof Particle)
                        {
                            Particle particle = (Particle)object;
                            FlattenedParticle flattened =
                                _createFlattenedParticle(particle);
                            if (flattened != null)
                            {
                                _flattenedParticles.add(flattened);
                            }
                        }
                    }
                }
            }

            return _flattenedParticles;
        }

        private void initialize()
        {
            _flattenedParticles = null;
        }

        // lazily built cache of the flattened particles
        private List _flattenedParticles;
        private final ContentGroup _contentGroup;
    }
}
