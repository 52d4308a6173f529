package oracle.bali.xml.model;

import java.awt.Image;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyEditor;
import java.beans.VetoableChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import oracle.bali.ewt.graphics.ImageUtils;
import oracle.bali.inspector.PropertyModel;
import oracle.bali.share.collection.OptimisticHashMap;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ComplexType;
import oracle.bali.xml.grammar.ContentGroup;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.FixedAttributeElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.grammar.SubstitutionGroup;
import oracle.bali.xml.grammar.Type;
import oracle.bali.xml.grammar.Wildcard;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.grammar.resolver.GrammarResolverAdapter;
import oracle.bali.xml.grammar.resolver.GrammarResolverEvent;
import oracle.bali.xml.grammar.util.JavaTypeManager;
import oracle.bali.xml.grammar.util.TypeUtils;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.GlobalNodeTypeKey;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.metadata.XmlMetadataMethods;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.bali.xml.model.metadata.XmlModelMetadataMethods;
import oracle.bali.xml.model.metadata.refinfo.RefInfo;
import oracle.bali.xml.share.FastMessageFormat;
import oracle.bali.xml.share.ImmutableFilteredCollection;
import oracle.bali.xml.share.MultiCollection;
import oracle.bali.xml.share.UnmodifiableArrayList;
import oracle.bali.xml.translation.BaseTranslationsProvider;
import oracle.bali.xml.translation.TranslationsProvider;
import oracle.bali.xml.util.AttributeSetter;
import oracle.bali.xml.util.AttributeValueItemProvider;
import oracle.bali.xml.util.CollectionUtils;
import oracle.bali.xml.util.ContextualActionProvider;
import oracle.bali.xml.util.ContextualPropertyChangeEvent;
import oracle.bali.xml.util.DatabindingHandler;
import oracle.bali.xml.util.DefaultNamespaceLookup;
import oracle.bali.xml.util.NodeCreator;
import oracle.bali.xml.util.NodeCustomizer;
import oracle.bali.xml.validator.BaseValidatorCallback;
import oracle.bali.xml.validator.ValidatorCallback;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;

/**
 * Resolves metadata information for an xml model.
 * <p>Defines an API for an XmlModel to resolve other metadata for a given node.<p>
 */
public class XmlMetadataResolver
{
    public XmlMetadataResolver(MetadataEvaluator evaluator,
                               AbstractModel model)
    {
        if (evaluator == null)
            throw new IllegalArgumentException("evaluator must be non null");
        _evaluator = evaluator;
        // Without a model, no listeners are registered and the translated labels stay null.
        if (model != null)
        {
            _model = model;
            Listener l = new Listener();
            model.addModelListener(l);

            _dataPropertyName = model.getTranslatedString("RESOLVER.DATA_PROPERTY_NAME");
            _commentPropertyName = model.getTranslatedString("RESOLVER.COMMENT_PROPERTY_NAME");
            _textPropertyName = model.getTranslatedString("RESOLVER.TEXT_PROPERTY_NAME");
            _generalGroupName = model.getTranslatedString("General");
            _xmlLangName = model.getTranslatedString("XML");

            // The grammar listener clears all key caches whenever the grammar changes, so cached
            // keys never outlive the grammar.
            _model.getContext().getGrammarResolver().addGrammarResolverListener(new GramListener());
        }
        _defaultValidatorCallback = createDefaultValidatorCallback();
        if (_model != null)
            _defaultValidatorCallback.__ensureContextIsAttached(_model.getContext());
    }

    /**
     * Get the XmlModel that this resolver resolves metadata for.
     * @return the XmlModel that this resolver resolves metadata for.
     */
    public final AbstractModel getModel()
    {
        return _model;
    }
    
    /**
     * Gets the XmlContext that this resolver works with.
     * @return the XmlContext that this resolver works with.
     */
    public final XmlContext getContext()
    {
        return _model.getContext();
    }
    
    /**
     * Gets the Locale for the model.
     * @return the Locale for the model.
     */
    public final Locale getLocale()
    {
        return getContext().getLocale();
    }
    
    /**
     * Get the MetadataEvaluator that resolves display names for this model.
     * @return the MetadataEvaluator that resolves display names for this model.
     */
    public final MetadataEvaluator getMetadataEvaluator()
    {
        return _evaluator;
    }

    public ValidatorCallback getDefaultValidatorCallback()
    {
        return _defaultValidatorCallback;
    }

    /**
     * Creates a new XmlMetadataResolver that is similar to this one but
     * use the specified MetadataEvaluator.
     * @param evaluator
     * @param model
     * @return this resolver if the evaluator is equal to the current one,
     * otherwise a new resolver
     */
    public final XmlMetadataResolver cloneWithEvaluator(MetadataEvaluator evaluator,
                                                        AbstractModel model)
    {
        if (evaluator == null)
        {
            throw new IllegalArgumentException("provider must be non null");
        }
        // Check for equality!
        if (evaluator.equals(_evaluator))
        {
            return this;
        }
        return createResolver(evaluator, model);
    }

    /**
     * Get the XmlKey that corresponds to the given Node.  This method correlates nodes to their grammar counterparts.
     * @param node the node whose key to return.
     * @return the XmlKey that corresponds to the given Node.
     */
    public final XmlKey getNodeXmlKey(Node node)
    {
        if (node == null)
        {
            throw new IllegalArgumentException("null node passed to getNodeXmlKey!");
        }
        return _model.getNodeXmlKey(node);
    }

    /**
     * Get the GrammarComponent corresponds to the given Node.  This method correlates nodes to their grammar counterparts.
     * @param node the node whose grammar component to fetch.
     * @return the GrammarComponent corresponds to the given Node.
     */
    public final GrammarComponent getGrammarComponent(Node node)
    {
        XmlKey key = getNodeXmlKey(node);
        return getGrammarComponent(key);
    }


    /**
     * Get the GrammarComponent corresponds to the given XmlKey, or null if one isn't available.
     * @param key the XmlKey whosee GrammarComponent to fetch.
     * @return the GrammarComponent corresponds to the given key.
     */
    public final GrammarComponent getGrammarComponent(XmlKey key)
    {
        return getModel().getBaseModel().getGrammarComponent(key);
    }

    /**
     * Whether the properties of an attribute represented by the given key are independent of its
     * parent.
     * @param key the node whose information to query.
     * @return true if the attribute properties are independent of the parent.
     */
    public final boolean areAttributePropertiesIndependent(XmlKey key)
    {
        return areAttributePropertiesIndependentImpl(null, key);
    }
    
    public final AttributeSetter getAttributeSetter(XmlKey key)
    {
        return getAttributeSetterImpl(null, key);
    }

    /**
     * Get the AttributeValueItemProvider assoiated with the given XmlKey.
     * For attributes, returns a Collection of allowable attribute values.  For
     * text nodes, this can also be used to specify a Collection of allowable
     * text values as well as a display style.
     * @param key the node whose data to fetch.
     * @return the AttributeValueItemProvider that contains a collection of attribute values.
     */
    public final AttributeValueItemProvider getAttributeValueProvider(XmlKey key)
    {
        return getAttributeValueProviderImpl(null, key);
    }
    
    /**
     * Gets the node creation wizard for the node represented by the XmlKey.
     * @param key the node key used to query this method.
     * @return the NodeCreator that is the wizard to create the given node's element.
     */
    public final NodeCreator getCreationWizard(XmlKey key)
    {
        return getCreationWizardImpl(null, key);
    }

    /**
     * Gets the NodeCustomizer that can be used to customize a node represented by the XmlKey.
     * @param key the node key used to query this method.
     * @return the NodeCustomizer that customizes a node represented by the XmlKey.
     */
    public final NodeCustomizer getCustomizer(XmlKey key)
    {
        return getCustomizerImpl(null, key);
    }
    
    /**
     * Get the default resource bundle for the node represented by the given node key.
     * @param key the XmlKey used to query this method.
     * @return the default resource bundle for the node represented by the given node key.
     */
    public final ResourceBundle getDefaultBundle(XmlKey key)
    {
        return getDefaultBundleImpl(null, key);
    }
    
    /**
     * Gets the default value of the node represented by the given node key.
     * @param key the node key used to query this method.
     * @return the default value of the node represented by the given node key, maybe null.
     */
    public final String getDefaultValue(XmlKey key)
    {
        return getDefaultValueImpl(null, key);
    }
    
    /**
     * Get the message for display via a comment associated with the xml node, e.g. this Node is deprecated, generally null=not deprecated.
     * @param key the node key used to query this method.
     * @return a message that says the node is deprecated.
     */
    public final String getDeprecated(XmlKey key)
    {
        return getDeprecatedImpl(null, key);
    }
    
    /**
     * Get the display order for the node represented by the given node key.  -1 means no order is specified.
     * @param key the node key used to query this method.
     * @return an int indicates the display order for the specified node, -1 means no order is specified
     */
    public final int getDisplayOrder(XmlKey key)
    {
        return getDisplayOrderImpl(null, key);
    }

    /**
     * Gets a String value to display for the key represented by the given
     * node key.  This String is only for display in the UI.  For example,
     * a data row may display "abstract" while its underlying XML element
     * value is the boolean "true".
     * @param key the node key used to query this method.
     * @return always null.
     */
    public final String getDisplayValue(XmlKey key)
    {
        return null;
    }
    
    /**
     * Return true if the XmlKey represents an expert child creation menu item.
     * @param key the node key used to query this method.
     * @return a boolean value whether the XmlKey represents an expert child creation menu item.
     */
    public final boolean isExpert(XmlKey key)
    {
        return isExpertImpl(null, key);
    }
    
    /**
     * Another div in the properties UI can be added for editing other properties for a node.
     * @param key the node key used to query this method.
     * @return a PropertyModel that includes other proeprties to edit for the element/attribute represented by an XmlKey.
     */
    public final PropertyModel getExtraPropertyModel(XmlKey key)
    {
        return getExtraPropertyModelImpl(null, key);
    }
    
    /**
     * Whether there is a user-favorite attribute or subelement related to this node, e.g. name, id
     * @param key the node key used to query this method.
     * @return the XmlKey that provides an attribute or subelement as the user-favorite related to this node.
     */
    public final XmlKey getFavoriteProperty(XmlKey key)
    {
        return getFavoritePropertyImpl(null, key);
    }

    /**
     * The node's group name. The value can be a translatable string that will be handled by translation service.
     * @param key the node key used to query this method.
     * @return the group name to which the node represented by the node key is attached.
     */
    public final String getGroup(XmlKey key)
    {
        return getGroupImpl(null, key);
    }
    
    /**
     * Get the help topic for the node represented by the given node key.
     * topic is the help key that can be used in the help system to get topic info, generally null=helpkey.
     * @param key the node key used to query this method.
     * @return the help topic for the node
     */
    public final String getHelpTopic(XmlKey key)
    {
        return getHelpTopicImpl(null, key);
    }
    
    /**
     * Whether to hide the node when displaying.
     * @param key the node key used to query this method.
     * @return a boolean value whether to hide the node when displaying.
     */
    public final boolean isHidden(XmlKey key)
    {
        return isHiddenImpl(null, key);
    }
    
    /**
     * Get the initial value of the node represented by the given node key.
     * "initial" is the first possible value
     * @param key the node key used to query this method.
     * @return Thee initial value for this node represented by the given node key.
     */
    public final String getInitialValue(XmlKey key)
    {
        return getInitialValueImpl(null, key);
    }
    
    /**
     * The Java datatype of the node represented by the given node key, null if none.
     * @param key the node key used to query this method.
     * @return The Java datatype of the node represented by the given node key.
     */
    public final Class getJavaType(XmlKey key)
    {
        return getJavaTypeImpl(null, key);
    }

    /**
     * Get the long version display name of the node represented by the given node key.
     * @param key the node key used to query this method.
     * @return the long version display name of the node represented by the given node key.
     */
    public final String getLongDisplayName(XmlKey key)
    {
        return getLongDisplayNameImpl(null, key);
    }
    
    /**
     * Get the medium version display name of the node represented by the given node key.
     * @param key the node key used to query this method.
     * @return the medium version display name of the node represented by the given node key.
     */
    public final String getMediumDisplayName(XmlKey key)
    {
        return getMediumDisplayNameImpl(null, key);
    }
    
    /**
     * Whether the XmlKey represents an preferred child creation menu item.
     * Preferred items are shown in a separate menu from the regular child
     * creation menu.
     * @param key the node key used to query this method.
     * @return true if the XmlKey represents an preferred child creation menu item.
     */
    public final boolean isPreferred(XmlKey key)
    {
        return isPreferredImpl(null, key);
    }

    public final List getPreferredChildren(XmlKey key)
    {
        return getPreferredChildrenImpl(null, key);
    }

    /**
     * The preferred prefix to use for this node in new documents.
     * @param key the node key used to query this method.
     * @return the preferred prefix to use for a namepsace represented by the node key in new documents
     */
    public final String getPreferredPrefix(XmlKey key)
    {
        return getPreferredPrefixImpl(null, key);
    }

    /**
     * @param key the node key used to query this method.
     * @return the property editor for the node represented by the given node key.
     */
    public final String getPropertyEditor(XmlKey key)
    {
        return getPropertyEditorImpl(null, key);
    }
    
    /**
     * Get a tool tip like short description of the element/attribute represented by the node key.
     * @param key the node key used to query this method.
     * @return the tool tip like short description of the element/attribute represented by the node key.
     */
    public final String getShortDescription(XmlKey key)
    {
        return getShortDescriptionImpl(null, key);
    }
    
    /**
     * Get the short version display name of the node represented by the given node key.
     * @param key the node key used to query this method.
     * @return the short version display name of the node represented by the given node key.
     */
    public final String getShortDisplayName(XmlKey key)
    {
        return getShortDisplayNameImpl(null, key);
    }
    
    /**
     * The icon used to represent a node
     * @param key the node key used to query this method.
     * @return the icon used to represent the given node.
     */
    public Icon getSmallIcon(XmlKey key)
    {
        return getSmallIconImpl(null, key);
    }

    /**
     * The location of the icon used to represent a node
     * @param key the node key used to query this method.
     * @return the location of the icon used to represent the given node.
     */
    public final String getSmallIconLocation(XmlKey key)
    {
        return getSmallIconLocationImpl(null, key);
    }
    
    /**
     * Get the list of grammar keys that this node depends on
     * @param key the node key used to query this method.
     * @return the list of grammar keys that the node represented by the key depends on.
     */
    public final List getTechnologyKeys(XmlKey key)
    {
        return getTechnologyKeysImpl(null, key);
    }

    /**
     * Whether an element or attribute is translatable (i.e. should be parsed for translatable resources)
     * @param key the node key used to query this method.
     * @return a boolean value if the node is translatable.
     */
    public final boolean isTranslatable(XmlKey key)
    {
        return isTranslatableImpl(null, key);
    }

    /**
     * If this XmlKey represents an attribute, whether a warning should be
     * logged when the attribute is not present on the element being
     * validated.
     * @param key the node key used to query this method.
     * @return a boolean value whether the node should have the specified attribute.
     */
    public final boolean isWarnIfNotSpecified(XmlKey key)
    {
        return isWarnIfNotSpecifiedImpl(null, key);
    }

    /**
     * Whether the text value for the given key should be displayed as an attribute in the
     * model.
     * @param key the node key used to query this method.
     * @return a boolean value whether the text value for the given key should be displayed as an attribute in the model.
     */
    public final boolean isTextDisplayedAsAttribute(XmlKey key)
    {
        return isTextDisplayedAsAttributeImpl(null, key);
    }

    /**
     * Get the validator for the node represented by the given node key.
     * @param key the node key used to query this method.
     * @return the validator for the node, or null.
     */
    public final VetoableChangeListener getValidator(XmlKey key)
    {
        return getValidatorImpl(null, key);
    }

    /**
     * Specifies the data source for a virtual attribute.
     *
     * @param key the attribute key
     * @return the data source for this virtual attribute, or null if
     * there isn't one.
     */
    public final String getVirtualAttributeDataSource(XmlKey key)
    {
        return getVirtualAttributeDataSourceImpl(null, key);
    }

    public final boolean isWritable(XmlKey key)
    {
        return isWritableImpl(null, key);
    }

    /**
     * Whether any namespace declarations generated by this resolver are preferred
     * to others.  This is an advanced API that only callers in the core understand
     * how to interpret.  Non-core client this resolver should not user this property directly. 
     * @param key the node key used to query this method.
     * @return true if namespace declarations for the node represented by node key are preferred to others 
     */
    public final boolean isPreferNamespaceDeclarations(XmlKey key)
    {
        return isPreferNamespaceDeclarationsImpl(null, key);
    }

    /**
     * Retuns a Comparator that determines the insertion order for any child
     * of the element represented by the given XmlKey.  Returns null if
     * the grammar rules should be applied.
     *
     * @param key the node key used to query this method.
     * @return a comparator that determines the insertion order for any child of the element represented by the given XmlKey
     */
    public final Comparator getInsertionComparator(XmlKey key)
    {
        return getInsertionComparatorImpl(null, key);
    }
    

    /**
     * Specifies the referential integrity attributes for the
     * specified XmlKey.
     * @return the information for establishing references (foreign
     * keys) for an owning document.  Will return null if there
     * is no information avaialble for an attribute key.
     */
    public final RefInfo getRefInfo(XmlKey key)
    {
        return getRefInfoImpl(null, key);
    }

 
    /**
     * Whether to hide the node when displaying in properties dialog.
     * @param key the node key used to query this method.
     * @return a boolean value whether to hide the node when displaying.
     */
    public boolean isHiddenInPropertiesDialog(XmlKey key, Node node)
    {
        return false;
    }
    
    /**
     * Whether the properties of an attribute represented by the given node are independent of its
     * parent.
     * @param node the node whose information to query.
     * @return true if the attribute properties are independent of the parent.
     */
    public final boolean areAttributePropertiesIndependent(Node node)
    {
        return areAttributePropertiesIndependentImpl(node, getNodeXmlKey(node));
    }
    
    /**
     * Get the AttributeSetter associated with the given attribute.
     * @param node the node whose data to fetch.
     * @return the AttributeSetter for the given node key.
     */
    public final AttributeSetter getAttributeSetter(Node node)
    {
        return getAttributeSetterImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get the AttributeValueItemProvider associated with the given node.
     * For attributes, returns a Collection of attribute values.  For
     * text nodes, this can also be used to specify a Collection of text
     * values.
     * @param node the node whose data to fetch.
     * @return the AttributeValueItemProvider that contains a collection of attribute values.
     */
    public final AttributeValueItemProvider getAttributeValueProvider(Node node)
    {
        return getAttributeValueProviderImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get the ContextualActionProvider associated with the given Node.
     * @param node the node whose data to fetch.
     * @return the ContextualActionProvider for the node.
     */
    public final ContextualActionProvider
    getContextualActionProvider(Node node)
    {
        return getContextualActionProviderImpl(node, getNodeXmlKey(node));
    }

    /**
     * Gets the node creation wizard for the given node.
     * @param node the node used to query this method.
     * @return the NodeCreator that is the wizard to create the given node.
     */
    public final NodeCreator getCreationWizard(Node node)
    {
        return getCreationWizardImpl(node, getNodeXmlKey(node));
    }

    /**
     * Gets the NodeCustomizer associated with the given node.
     * @param node the node used to query this method.
     * @return the NodeCustomizer that customizes the given node.
     */
    public final NodeCustomizer getCustomizer(Node node)
    {
        return getCustomizerImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get the default resource bundle for the given node.
     * @param node the node used to query this method.
     * @return the default resource bundle attached to the node
     */
    public final ResourceBundle getDefaultBundle(Node node)
    {
        return getDefaultBundleImpl(node, getNodeXmlKey(node));
    }

    /**
     * Returns the default value associated with the given node.
     * @param node the node used to query this method.
     * @return the default value of the node.
     */
    public final String getDefaultValue(Node node)
    {
        return getDefaultValueImpl(node, getNodeXmlKey(node));
    }
    
    /**
     * Get the message for display via a comment associated with the xml node, e.g. this Node is deprecated, generally null=not deprecated
     * @param node the node used to query this method.
     * @return a message that says the node is deprecated.
     */
    public final String getDeprecated(Node node)
    {
        return getDeprecatedImpl(node, getNodeXmlKey(node));
    }
    
    /**
     * Get the display order of the given node.  This method returns
     * -1 if the display order is not specified.
     * @param node the node used to query this method.
     * @return an int indicates the display order for the specified node, -1 means no order is specified
     */
    public final int getDisplayOrder(Node node)
    {
        return getDisplayOrderImpl(node, getNodeXmlKey(node));
    }

    /**
     * Gets a String value to display for a given attribute.  This String
     * is only for display in the UI.  For example, a data row may display
     * "abstract" while its underlying XML element value is the boolean
     * "true".
     * @param node the node used to query this method.
     * @return always null.
     */
    public final String getDisplayValue(Node node)
    {
        return null;
    }
    
    /**
     * Another div in the properties UI can be added for editing other
     * properties for a node.
     * @param node the node used to query this method.
     * @return a PropertyModel that inclues other proeprties to edit for the element/attribute represented by an XmlKey.
     */
    public final PropertyModel getExtraPropertyModel(Node node)
    {
        return getExtraPropertyModelImpl(node, getNodeXmlKey(node));
    }
    
    /**
     * Return true if the given node is an expert child creation menu item.
     * @param node the node used to query this method.
     * @return a boolean value whether the node represents an expert child creation menu item
     */
    public final boolean isExpert(Node node)
    {
        return isExpertImpl(node, getNodeXmlKey(node));
    }
    
    /**
     * Whether there is a user-favorite attribute or subelement related to this node, e.g. name, id.
     * @param node the node used to query this method.
     * @return the XmlKey that provides an attribute or subelement as the user-favorite related to this node.
     */
    public final XmlKey getFavoriteProperty(Node node)
    {
        return getFavoritePropertyImpl(node, getNodeXmlKey(node));
    }

    /**
     * The node's group name.  The value can be a translatable string that
     * will be handled by translation service.
     * @param node the node used to query this method.
     * @return the group name to which the node is attached.
     */
    public final String getGroup(Node node)
    {
        return getGroupImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get the help topic for the given node.
     *
     * A help topic is like a key that can be used in the help system
     * to get topic information.
     * @param node the node used to query this method.
     * @return the help topic for the given node.
     */
    public final String getHelpTopic(Node node)
    {
        return getHelpTopicImpl(node, getNodeXmlKey(node));
    }

    /**
     * Whether to hide the node when displaying.
     * @param node the node used to query this method.
     * @return a boolean value whether to hide the node when displaying.
     */
    public final boolean isHidden(Node node)
    {
        return isHiddenImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get the initial value of the given node.
     * "initial" is the first possible value
     * @param node the node used to query this method.
     * @return Thee initial value for this node.
     */
    public final String getInitialValue(Node node)
    {
        return getInitialValueImpl(node, getNodeXmlKey(node));
    }
    
    /**
     * The Java datatype of the node.  May return null to indicate that
     * a type filter should not be applied.
     * @param node the node used to query this method.
     * @return The Java datatype of the given node.
     */
    public final Class getJavaType(Node node)
    {
        return getJavaTypeImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get the long version display name of the given node.
     * @param node the node used to query this method.
     * @return the long version display name of the given node.
     */
    public final String getLongDisplayName(Node node)
    {
        return getLongDisplayNameImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get the medium version display name of the given node.
     * @param node the node used to query this method.
     * @return the medium version display name of the given node.
     */
    public final String getMediumDisplayName(Node node)
    {
        return getMediumDisplayNameImpl(node, getNodeXmlKey(node));
    }

    /**
     * Whether the node represents an preferred child creation menu item.
     * Preferred items are shown in a separate menu from the regular child
     * creation menu.
     * @param node the node used to query this method.
     * @return true if the node represents an preferred child creation menu item.
     */
    public final boolean isPreferred(Node node)
    {
        return isPreferredImpl(node, getNodeXmlKey(node));
    }

    /**
     * Fetch a List of preferred children names for a given parent node.
     * Preferred children show up in a separate menu later used for the
     * creation.
     *
     * @param node the node used to query this method.
     * @return a List of preferredChildren
     */
    public final List getPreferredChildren(Node node)
    {
        return getPreferredChildrenImpl(node, getNodeXmlKey(node));
    }

    /**
     * The preferred prefix to use for this node in new documents.
     * @param node the node used to query this method.
     * @return the preferred prefix to use for a namepsace represented by the node in new documents
     */
    public final String getPreferredPrefix(Node node)
    {
        return getPreferredPrefixImpl(node, getNodeXmlKey(node));
    }

    /**
     * @param node the node used to query this method.
     * @return the property editor for the given node.
     */
    public final String getPropertyEditor(Node node)
    {
        return getPropertyEditorImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get a tool tip like short description of the element/attribute represented by the node key.
     * @param node the node used to query this method.
     * @return the tool tip like short description of the element/attribute represented by the node key.
     */
    public final String getShortDescription(Node node)
    {
        return getShortDescriptionImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get the short version display name of the given node.
     * @param node the node used to query this method.
     * @return the short version display name of the given node.
     */
    public final String getShortDisplayName(Node node)
    {
        return getShortDisplayNameImpl(node, getNodeXmlKey(node));
    }

    /**
     * The icon used to represent a node.
     * @param node the node used to query this method.
     * @return the icon used to represent the given node.
     */
    public Icon getSmallIcon(Node node)
    {
        XmlKey key = getNodeXmlKey(node);
        return getSmallIconImpl(node,key);
    }

    /**
     * Get the list of grammar keys that this node depends on
     * @param node the node used to query this method.
     * @return the list of grammar keys that the node depends on.
     */
    public final List getTechnologyKeys(Node node)
    {
        return getTechnologyKeysImpl(node, getNodeXmlKey(node));
    }

    /**
     * Whether the text value for the given node should be displayed as an attribute in the
     * model.
     * @param node the node used to query this method.
     * @return a boolean value whether the text value for the given node should be displayed as an attribute in the model.
     */
    public final boolean isTextDisplayedAsAttribute(Node node)
    {
        return isTextDisplayedAsAttributeImpl(node, getNodeXmlKey(node));
    }
    
    /**
     * Whether an element or attribute is translatable (i.e. should be parsed for translatable resources).
     * @param node the node used to query this method.
     * @return a boolean value if the node is translatable.
     */
    public final boolean isTranslatable(Node node)
    {
        return isTranslatableImpl(node, getNodeXmlKey(node));
    }

    public final VetoableChangeListener getValidator(Node node)
    {
        return getValidatorImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get the TranslationsProvider that can be used to translate the value
     * of a translatable attribute value.
     * @param attr the translatable attribute whose data to get.
     * @return the TranslationsProvider used to translate the value of the attribute.
     */
    public final TranslationsProvider getTranslationsProvider(Attr attr)
    {
        return getTranslationsProviderImpl(attr, getNodeXmlKey(attr));    
    }
    
    /**
     * Get the ValidatorCallback for the given node.
     * @param n the node used to query the method.
     * @return the ValidatorCallback used to validate the node.
     */
    public final ValidatorCallback getValidatorCallback(Node n)
    {
        return getValidatorCallbackImpl(n, getNodeXmlKey(n));
    }
    
    /**
     * Get the virtual attribute data source.
     *
     * @param n the node
     * @return the data source for this virtual attribute, or null if
     * there isn't one.
     */
    public final String getVirtualAttributeDataSource(Node n)
    {
        return getVirtualAttributeDataSourceImpl(n, getNodeXmlKey(n));        
    }

    /**
     * Whether this attribute (or text node) is writable.
     * @param node the node used to query this method.
     * @return whether this attribute (or text node) is writable.
     */
    public final boolean isWritable(Node node)
    {
        return isWritableImpl(node, getNodeXmlKey(node));
    }

    /**
     * Whether any namespace declarations generated by this resolver are preferred
     * to others.  This is an advanced API that only callers in the core understand
     * how to interpret.  Non-core client this resolver should not user this property directly. 
     */
    public final boolean isPreferNamespaceDeclarations(Node node)
    {
        return isPreferNamespaceDeclarationsImpl(node, getNodeXmlKey(node));        
    }

    /**
     * @see #getInsertionComparator(XmlKey)
     */
    public final Comparator getInsertionComparator(Node node)
    {
        return getInsertionComparatorImpl(node, getNodeXmlKey(node));
    }

    /**
     * Get the data that describes how to create various types of references for the
     * given Node.
     */
    public final RefInfo getRefInfo(Node node)
    {
        return getRefInfoImpl(node, getNodeXmlKey(node));
    }

    /**
     * Whether the properties of an attribute represented by the given key are independent of its
     * parent.  Defaults to true.
     * @param key the node key used to query this method.
     * @return true if the attribute properties are independent of the parent.
     */
    protected boolean areAttributePropertiesIndependentImpl(Node node, XmlKey key)
    {
        // Independence defaults to true when no metadata says otherwise.
        return _booleanValue(XmlMetadataMethods.isAttributePropertiesIndependent(_evaluator, key, node), true);
    }
    
    protected AttributeSetter getAttributeSetterImpl(Node node,
                                                     XmlKey key)
    {
        Object o = XmlMetadataMethods.getAttributeSetter(_evaluator, key, node);
        // Values of the wrong type are treated as absent instead of failing the cast.
        return (o instanceof AttributeSetter ? (AttributeSetter) o : null);
    }

    protected ContextualActionProvider
    getContextualActionProviderImpl(Node node, XmlKey key)
    {
        Object o = XmlMetadataMethods.getContextualActionProvider(_evaluator, key, node);
        return (o instanceof ContextualActionProvider ? (ContextualActionProvider) o : null);
    }

    /**
     * Get the node creation wizard for the given key.
     * @param key the node key used to query this method.
     * @return the NodeCreator for the key, or the context's default node
     * creator for non-element keys.
     */
    protected NodeCreator getCreationWizardImpl(Node node, XmlKey key)
    {
        NodeCreator ret = (NodeCreator) XmlMetadataMethods.getCreationWizard(_evaluator, key, node);
        if (ret == null)
        {
            // First check for NodeCreators registered for a specific
            // key.  If one couldn't be found then get a node creator
            // based on the node's type.
            if (key.getNodeType() != Node.ELEMENT_NODE)
            {
                ret = getContext().getDefaultNodeCreator(key);
            }
        }
        return ret;
    }

    protected NodeCustomizer getCustomizerImpl(Node node, XmlKey key)
    {
        return (NodeCustomizer) XmlMetadataMethods.getCustomizer(_evaluator, key, node);
    }
    
    /**
     * Get the default resource bundle for the given node key.
     * @param key the node key used to query this method.
     * @return the default resource bundle attached to the node key; null if there isn't one.
     */
    protected ResourceBundle getDefaultBundleImpl(Node node, XmlKey key)
    {
        return XmlMetadataMethods.getDefaultBundle(_evaluator, key, node);
    }
      
    /**
     * Get the default value for the given node.
     * If the default value is not explicitly specified, returns
     * the default value of the matching attribute or element def,
     * or else its fixed value.
     *
     * @param node the node
     * @return String the defalut value, or null if it dosn't have one
     */
    protected String getDefaultValueImpl(Node node, XmlKey key)
    {
        String ret = XmlMetadataMethods.getDefaultValue(_evaluator, key, node);
        // The explicit metadata default is used first, then the grammar's default value, then its
        // fixed value.
        if (ret == null)
        {
            GrammarComponent def = getGrammarComponent(key);
            if (def instanceof AttributeDef)
            {
                AttributeDef ad = (AttributeDef) def;
                ret = ad.getDefaultValue();
                if (ret == null)
                {
                    ret = ad.getFixedValue();
                }
            }
            else if (def instanceof ElementDef)
            {
                ElementDef ed = (ElementDef) def;
                ret = ed.getDefaultValue();
                if (ret == null)
                {
                    ret = ed.getFixedValue();
                }
            }
        }
        return ret;
    }

    /**
     * Get the message for display via a comment associated with the xml node, e.g. this Node is deprecated, generally null=not deprecated
     *
     * @return a message as to why this Node is deprecated.
     */
    protected String getDeprecatedImpl(Node node, XmlKey key)
    {
        return XmlMetadataMethods.getDeprecated(_evaluator, key, node);        
    }


    protected int getDisplayOrderImpl(Node node, XmlKey key)
    {
        // A missing display order becomes -1, meaning unspecified.
        return _intValue(XmlMetadataMethods.getDisplayOrder(_evaluator, key, node), -1);
    }

    protected boolean isExpertImpl(Node node, XmlKey key)
    {
        return _booleanValue(XmlMetadataMethods.isExpert(_evaluator, key, node), false);
    }

    protected PropertyModel getExtraPropertyModelImpl(Node node, XmlKey key)
    {
        return (PropertyModel) XmlMetadataMethods.getExtraPropertyModel(_evaluator, key, node);
    }

    /**
     * The user-favorite attribute or subelement related to a given Node,
     * e.g. name, id.  This tells us that we should use that attr/element as
     * a favorite in tree views, prompts, etc.
     * @param nodeKey the XmlKey for the node.
     * @return the favorite attribute or subelement.
     */
    protected XmlKey getFavoritePropertyImpl(Node node, XmlKey nodeKey)
    {
        // The cache distinguishes "not yet computed" (null from the map) from "computed, no
        // favorite" (_UNSET_VALUE). The sentinel is compared by identity, so repeated misses don't
        // re-query the evaluator.
        Object cached = _favoriteProperties.get(nodeKey);
        // The check uses identity, not equals, so no real XmlKey can ever be mistaken for the
        // sentinel.
        if (cached == _UNSET_VALUE)
        {
            return null;
        }
        XmlKey favoriteProperty = (XmlKey) cached;

        if (favoriteProperty == null)
        {
            int nodeType = nodeKey.getNodeType();
            switch (nodeType)
            {
            case Node.ELEMENT_NODE:
                String attrName = XmlMetadataMethods.getFavoriteProperty(_evaluator, nodeKey, node);
                if (attrName != null)
                {
                    ElementDef ed = (ElementDef) getGrammarComponent(nodeKey);
                    if (ed != null)
                    {
                        // Check for an attribute first since it's the more common case.
                        if (ed.getAttributeDefByName(attrName) == null &&
                            ed.getElementDefByName(attrName) != null)
                        {
                            XmlKey childKey = DerivedXmlKey.createElementKey(getContext().getGrammarResolver(),
                                                                             nodeKey,
                                                                             ed.getElementDefByName(attrName));
                            if (isTextDisplayedAsAttribute(childKey) ||
                                getVirtualAttributeKeys(nodeKey).contains(childKey))
                            {
                                favoriteProperty = childKey;
                            }
                        }
                        // This is the fallback when the element route was not taken or was
                        // rejected. The name then becomes an attribute key, even if the grammar
                        // defines no such attribute.
                        if (favoriteProperty == null)
                        {
                            favoriteProperty = DerivedXmlKey.createAttributeKey(getContext().getGrammarResolver(),
                                                                                nodeKey,
                                                                                attrName).intern();
                        }
                    }
                }
                break;
            case Node.DOCUMENT_TYPE_NODE:
                // Return null.
                break;
            case Node.ATTRIBUTE_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                // For non-element nodes the favorite property is the node's own key, so its value
                // is the node's own value.
                favoriteProperty = nodeKey;
                break;
            default:
                favoriteProperty = null;
                break;
            }
            if (favoriteProperty != null)
            {
                // The result is cached against the node key alone. Because of that, a favorite
                // that the evaluator derives from the specific node is fixed by the first node
                // queried with that key.
                _favoriteProperties.put(nodeKey, favoriteProperty);
            }
            else
            {
                _favoriteProperties.put(nodeKey, _UNSET_VALUE);
            }
        }
        return favoriteProperty;
    }

    /**
     * This method returns the group name to which the node is attached.
     *
     * @return the group name to which the node is attached.
     */
    protected  String getGroupImpl(Node node, XmlKey key)
    {
        String ret = XmlMetadataMethods.getGroup(_evaluator, key, node);
        if (ret == null)
        {
            if (key.getNodeType() == Node.ELEMENT_NODE)
            {
                // An element with no group falls back to its namespace's short name. Attributes
                // fall back to the general group and character data to the XML group, and anything
                // else falls back to "".
                ret = getShortDisplayName(ImmutableXmlKey.createNamespaceKey(key.getTargetNamespace()));
            }
            else if (key.getNodeType() == Node.ATTRIBUTE_NODE)
            {
                ret = _generalGroupName;
            }
            else if (key.getNodeType() == Node.COMMENT_NODE ||
                     key.getNodeType() == Node.TEXT_NODE ||
                     key.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE ||
                     key.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                ret = _xmlLangName;
            }
            
            // Default to empty string.
            if (ret == null)
                ret = "";
        }
        return ret;
    }

    protected String getHelpTopicImpl(Node node, XmlKey key)
    {
        String ret = XmlMetadataMethods.getHelpTopic(_evaluator, key, node);
        // An attribute without its own help topic inherits its owner element's topic. The owner is
        // taken from the node when there is one, and otherwise from the key's element path.
        if (ret == null && key.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            // Fall back to the help topic of the owning element.
            if (node != null)
            {
                Node parentNode = ((Attr)node).getOwnerElement();
                if (parentNode != null)
                    ret = getHelpTopic(parentNode);
            }
            else
            {
                XmlKey parent = ImmutableXmlKey.createElementKey(key.getElementQNamePath());
                ret = getHelpTopic(parent);                 
            }
        }
        return ret;
    }

    protected boolean isHiddenImpl(Node node, XmlKey nodeKey)
    {
        return _booleanValue(XmlMetadataMethods.isHidden(_evaluator, nodeKey, node), false);
    }

    protected String getInitialValueImpl(Node node, XmlKey nodeKey)
    {
        return XmlMetadataMethods.getInitialValue(_evaluator, nodeKey, node);
    }

    protected Class getJavaTypeImpl(Node node, XmlKey nodeKey)
    {
        return XmlMetadataMethods.getJavaType(_evaluator, nodeKey, node);        
    }

    /**
     * Get the AttributeValueItemProvider associated with the given XmlKey.
     * For attributes, returns a Collection of attribute values.  For
     * text nodes, this can also be used to specify a Collection of text
     * values.
     */
    protected AttributeValueItemProvider
    getAttributeValueProviderImpl(Node node, XmlKey key)
    {
        Object o = XmlMetadataMethods.getAttributeValueProvider(_evaluator, key, node);
        return (o instanceof AttributeValueItemProvider ? (AttributeValueItemProvider) o : null);
    }

    protected String getLongDisplayNameImpl(Node node, XmlKey nodeKey)
    {
        String ret = XmlMetadataMethods.getLongDisplayName(_evaluator, nodeKey, node);
        if (ret == null)
        {
            // If no long name could be found then compute one from the
            // node's name and favorite property, or fall back to the
            // medium display name.
            if (node != null)
            {
                // Real nodes get a name combined with their favorite value. Key-only lookups fall
                // back down the chain long, then medium, then short.
                ret = _getNameAndFavoriteProperty(node, false);
            }
            else
            {
                ret = getMediumDisplayName(nodeKey);
            }
        }
        return ret;
    }

    protected String getMediumDisplayNameImpl(Node node, XmlKey nodeKey)
    {
        String ret = XmlMetadataMethods.getMediumDisplayName(_evaluator, nodeKey, node);
        if (ret == null)
        {
            // If no medium name could be found then compute one from the
            // node's name and truncated favorite property, or fall back to
            // the short display name.
            if (node != null)
            {
                // The medium name truncates the favorite value to 25 characters; the long name
                // keeps it whole.
                ret = _getNameAndFavoriteProperty(node,true);
            }
            else
            {
                ret = getShortDisplayName(nodeKey);
            }
        }
        return ret;
    }

    
    protected boolean isPreferredImpl(Node node, XmlKey key)
    {
        return _booleanValue(XmlMetadataMethods.isPreferred(_evaluator, key, node), false);
    }

    /**
     * Fetch a List of preferred children names for a given parent node.
     * Preferred children show up in a separate menu later used for the
     * creation.
     *
     * @param key the XmlKey for the node.
     * @return a List of preferredChildren
     */
    protected List getPreferredChildrenImpl(Node node, XmlKey key)
    {
        return XmlMetadataMethods.getPreferredChildren(_evaluator, key, node);
    }

    /**
     * Get the preferred prefix used for the given node.
     * This is the prefix to use for a namepsace represented by the given node key in new documents
     * @return the prefix to use for a namespace represented by the given node key
     */
    protected String getPreferredPrefixImpl(Node node, XmlKey key)
    {
        String ret = XmlMetadataMethods.getPreferredPrefix(_evaluator, key, node);

        // Check for the XML namespace.
        if (ret == null &&
            "http://www.w3.org/XML/1998/namespace".equals(key.getNamespace()))
        {
            ret = "xml";
        }
        return ret;
    }

    /**
     * @param node the node used to query this method.
     * @return the property editor for the given node.
     */
    protected String getPropertyEditorImpl(Node node, XmlKey key)
    {
        return XmlMetadataMethods.getPropertyEditor(_evaluator, key, node);        
    }

    /**
     * Get a tool tip like short description of the element represented by the node key
     *
     * @param key the XmlKey for the node.
     * @return the tool tip like short description of the element represented by the node key.
     */
    protected String getShortDescriptionImpl(Node node, XmlKey key)
    {
        String ret = XmlMetadataMethods.getShortDescription(_evaluator, key, node);
        if (ret == null)
        {
            switch (key.getNodeType())
            {
            case Node.TEXT_NODE:
                // Each description is translated once, on first use, and then kept in its field.
                if (_textNodeDescription == null)
                    _textNodeDescription = _model.getTranslatedString("RESOLVER.TEXT_NODE_DESCRIPTION");
                ret = _textNodeDescription;
                break;
            case Node.COMMENT_NODE:
                if (_commentDescription == null)
                    _commentDescription = _model.getTranslatedString("RESOLVER.COMMENT_DESCRIPTION");
                ret = _commentDescription;
                break;
            case Node.CDATA_SECTION_NODE:
                if (_cdataDescription == null)
                    _cdataDescription = _model.getTranslatedString("RESOLVER.CDATA_SECTION_DESCRIPTION");
                ret = _cdataDescription;
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                if (_processingInstructionDescription == null)
                    _processingInstructionDescription = _model.getTranslatedString("RESOLVER.PROCESSING_INSTRUCTION_DESCRIPTION");
                ret = _processingInstructionDescription;
                break;
            }
        }
        return ret;
    }

    protected String getShortDisplayNameImpl(Node node, XmlKey key)
    {
        String ret = XmlMetadataMethods.getShortDisplayName(_evaluator, key, node);
        if (ret == null)
        {
            switch (key.getNodeType())
            {
            // Node type 0 is a namespace key. It uses the grammar's name, or the namespace URI
            // when the name is null or empty.
            case 0:
                {
                    // Namespace key: use the grammar's name, or the namespace itself.
                    GrammarComponent grammarComponent = getGrammarComponent(key);
                    if (grammarComponent != null)
                    {
                        ret = grammarComponent.getName();
                    }
                    if (ret == null || ret.equals(""))
                    {
                        ret = key.getTargetNamespace();
                    }
                }
                break;
            case Node.ELEMENT_NODE:
                // The cast allows a null node; the display name is built from the key.
                ret = _getDefaultShortDisplayName((Element) node, key);
                break;
            case Node.ATTRIBUTE_NODE:
                ret = key.getLocalName();
                break;
            case Node.CDATA_SECTION_NODE:
                ret =  "#cdata-section";
                break;
            case Node.COMMENT_NODE:
                ret =  "#comment";
                break;
            case Node.DOCUMENT_NODE:
                ret =  "#document";
                break;
            case Node.NOTATION_NODE:
                ret =  "#notation";
                break;
            case Node.DOCUMENT_FRAGMENT_NODE:
                ret =  "#document-fragment";
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                ret =  "#processing-instruction";
                break;
            case Node.ENTITY_NODE:
                ret =  "#entity";
                break;
            case Node.ENTITY_REFERENCE_NODE:
                ret =  "#entity-reference";
                break;
            case Node.TEXT_NODE:
                ret =  "#text";
                break;
            case Node.DOCUMENT_TYPE_NODE:
                ret =  "#document-type";
                break;
            default:
                break;
            }
            // The short display name is never null; unknown types get "".
            if (ret == null)
                ret = "";
        }
        return ret;
    }

    protected String getSmallIconLocationImpl(Node node, XmlKey key)
    {
        String ret = XmlMetadataMethods.getSmallIcon(_evaluator, key, node);            
        if (ret == null)
        {
            switch (key.getNodeType())
            {
            case Node.TEXT_NODE:
                ret = _DEFAULT_TEXT_ICON_LOCATION;
                break;
            case Node.COMMENT_NODE:
                ret = _DEFAULT_COMMENT_ICON_LOCATION;
                break;
            default:
                ret = _DEFAULT_NODE_ICON_LOCATION;
                break;
            }
        }

        return ret;
    }

    protected Icon getSmallIconImpl(Node node, XmlKey key)
    {
        String imageLocation = getSmallIconLocationImpl(node, key);
        if (imageLocation == null)
            return null;

        Image image;
        // This cache is static and keyed by location string, so it is shared by every resolver and
        // model. A failed load is cached as _UNSET_VALUE, so a bad location is not retried.
        Object cachedIcon = _sUrlIconMap.get(imageLocation);
        if (cachedIcon != null)
        {
            if (cachedIcon == _UNSET_VALUE)
            {
                return null;
            }            
            return (Icon) cachedIcon;
        }
        image = null;
        URL url = null;
        try
        {
            // Try fetching the image as a URL.
            url = new java.net.URL(imageLocation);
            Toolkit t = Toolkit.getDefaultToolkit();
            // getImage is asynchronous and returns a non-null Image for any well-formed URL. That
            // means a reachable but broken URL still takes this branch and never falls back to the
            // classpath.
            image = t.getImage(url);
        }
        catch (java.net.MalformedURLException murle)
        {
        }
        if (image == null)
        {
            // Try classpath fetch, relative to the grammar's class if there is one.
            String namespace = key.getTargetNamespace();
            XmlContext context = getModel().getContext();
            GrammarProvider provider = context.getGrammarProvider();
            Grammar grammar = provider.getGrammarForNamespace(namespace);
            Class resourceClass;
            // Resources are resolved against the grammar's class, so a grammar can ship icons next
            // to its own classes. Without a grammar, this resolver's class is used.
            if (grammar != null)
            {
                resourceClass = grammar.getClass();
            }
            else
            {
                resourceClass = this.getClass();
            }
            image = ImageUtils.getImageResource(resourceClass, imageLocation);

            // ImageUtils signals a failed load with its shared "not loaded" image rather than
            // null. The identity check catches that case and retries with the default element
            // icon.
            if (image == ImageUtils.getNotLoadedImage())
            {
                image = ImageUtils.getImageResource(resourceClass, _DEFAULT_NODE_ICON_LOCATION);
            }            
        }

        ImageIcon outIcon;
        Object iconToCache;
        if (image != null)
        {
            outIcon = new ImageIcon(image);
            iconToCache = outIcon;
        }
        else
        {
            outIcon = null;
            iconToCache = _UNSET_VALUE;
        }
        // The cache entry is written after the load, without locking. Two threads can load the
        // same location concurrently, and the last put wins.
        _sUrlIconMap.put(imageLocation, iconToCache);
        return outIcon;
    }
    
    protected List getTechnologyKeysImpl(Node node, XmlKey key)
    {
        return XmlMetadataMethods.getTechnologyKeys(_evaluator, key, node);
    }

    protected boolean isTranslatableImpl(Node node, XmlKey key)
    {
        return _booleanValue(XmlMetadataMethods.isTranslatable(_evaluator, key, node), false);
    }

    protected boolean isWarnIfNotSpecifiedImpl(Node node, XmlKey key)
    {
        return _booleanValue(XmlMetadataMethods.isWarnIfNotSpecified(_evaluator, key, node), false);
    }

    protected boolean isTextDisplayedAsAttributeImpl(Node node, XmlKey key)
    {
        Boolean ret = XmlMetadataMethods.isTextDisplayedAsAttribute(_evaluator, key, node);            
        if (ret == null)
        {
            // Caution: this method does not verify a key's validity, it 
            // assumes the caller knows what he's doing.
            GrammarComponent gc = getGrammarComponent(key);
            if (gc != null)
            {
                // With a grammar definition, only the grammar's type decides. The node's actual
                // children are not looked at in that case.
                return TypeUtils.isSimpleTypeOrComplexTextOnlyElement(gc);
            }
            // Without a grammar, an element with text and no child elements qualifies.
            if (node != null)
            {
                if (node.getNodeType() == Node.ELEMENT_NODE)
                {                        
                    NodeList children = node.getChildNodes();
                    boolean foundText = false;
                    // Any child element ends the check at once with false. Otherwise at least one
                    // text node must be present, so an empty element or one holding only comments
                    // gives false.
                    for (int i = 0; i < children.getLength(); i++)
                    {
                        Node n = children.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE)
                        {
                            return false;
                        }
                        else if (n.getNodeType() == Node.TEXT_NODE)
                        {                        
                            foundText = true;
                        }
                    }
                    ret = foundText;
                }
            }
        }
        // A null result, for example a key with no grammar and no node, or a non-element node,
        // resolves to false.
        return _booleanValue(ret, false);      
    }

    protected VetoableChangeListener getValidatorImpl(Node node, XmlKey key)
    {
        return (VetoableChangeListener) XmlMetadataMethods.getValidator(_evaluator, key, node);
    }

    protected TranslationsProvider getTranslationsProviderImpl(Attr attr, XmlKey key)
    {
        return (TranslationsProvider) XmlMetadataMethods.getTranslationsProvider(_evaluator, key, attr);
    }
    
    protected ValidatorCallback getValidatorCallbackImpl(Node n, XmlKey key)
    {
        return (ValidatorCallback) XmlMetadataMethods.getValidatorCallback(_evaluator, key, n);
    }

    protected String getVirtualAttributeDataSourceImpl(Node n, XmlKey key)
    {
        return XmlMetadataMethods.getVirtualAttributeDataSource(_evaluator, key, n);        
    }

    protected boolean isWritableImpl(Node node, XmlKey key)
    {
        // Nodes are writable unless metadata says otherwise.
        return _booleanValue(XmlMetadataMethods.isWritable(_evaluator, key, node), true);
    }

    /**
     * Whether any namespace declarations generated by this resolver are preferred
     * to others.  This is an advanced API that only callers in the core understand
     * how to interpret.  Non-core client this resolver should not user this property directly. 
     */
    protected boolean isPreferNamespaceDeclarationsImpl(Node node, XmlKey key)
    {
        return _booleanValue(XmlMetadataMethods.isPreferNamespaceDeclarations(_evaluator, key, node), false);
    }

    protected Comparator getInsertionComparatorImpl(Node node, XmlKey key)
    {
        return (Comparator) XmlMetadataMethods.getInsertionComparator(_evaluator, key, node);
    }

    protected RefInfo getRefInfoImpl(Node node, XmlKey key)
    {
        return (RefInfo) XmlModelMetadataMethods.getRefInfo(_evaluator, key, node);
    }

    /**
     * Whether the node represented by the key has a non-empty deprecation message.
     */
    public final boolean isDeprecated(XmlKey key)
    {
        String deprecatedString = getDeprecated(key);
        return deprecatedString != null && deprecatedString.length() > 0;
    }

    public boolean isXmlKeyCreatableInPalette(XmlKey key)
    {
        return key.getAttributeQName() == null && !isDeprecated(key) && !isHidden(key);
    }

    public boolean isXmlKeyCreatableInMenu(Node parent, XmlKey parentKey, XmlKey childKey)
    {
        boolean creatable = isXmlKeyCreatableInPalette(childKey);
        if (creatable)
        {
            boolean showExpert = Boolean.TRUE.equals(getContext().getPreferenceValue(XmlPreferences.SHOW_EXPERT_ITEMS));
            boolean isExpert = isExpert(childKey);
            // When expert items are shown, everything passes. When they are not, expert keys are
            // removed.
            creatable &= showExpert || !showExpert && !isExpert;
        }
        if (creatable)
        {
            // Only offer keys whose technologies are all currently enabled.
            Set currentTechKeys = getContext().getCurrentTechnologyKeys();
            // A null or empty set of current technologies disables the technology filter entirely.
            // A key that lists no technologies (null) is always allowed.
            if (currentTechKeys != null && !currentTechKeys.isEmpty())
            {
                List grammarKeys = getTechnologyKeys(childKey);
                if (grammarKeys != null)
                {
                    // containsAll means every technology the key depends on must be enabled. For
                    // example, a key with [A, B] is hidden when only A is current.
                    creatable &= currentTechKeys.containsAll(grammarKeys);
                }
            }
        }
        return creatable;
    }

    public final DatabindingHandler getDatabindingHandler(Node node)
    {
        return getDatabindingHandlerImpl(node, getNodeXmlKey(node));
    }

    public final DatabindingHandler getDatabindingHandler(XmlKey key)
    {
        return getDatabindingHandlerImpl(null, key);
    }

    public final boolean getSupportsDatabinding(Node node)
    {
        return getSupportsDatabindingImpl(node, getNodeXmlKey(node));
    }

    public final boolean getSupportsDatabinding(XmlKey key)
    {
        return getSupportsDatabindingImpl(null, key);
    }

    public final boolean isDatabindingSupported()
    {
        return isDatabindingSupportedImpl();
    }

    public final boolean allowsChildren(Node node)
    {
        return allowsChildrenImpl(getNodeXmlKey(node), node);
    }

    public final boolean allowsChildren(XmlKey key)
    {
        return allowsChildrenImpl(key, null);
    }

    public final boolean isImmutable(Node node)
    {
        return isImmutableImpl(getNodeXmlKey(node), node);
    }

    public final boolean isImmutable(XmlKey key)
    {
        return isImmutableImpl(key, null);
    }

    public final boolean canAddChild(Node node)
    {
        return canAddChildImpl(node);
    }

    public final boolean canAddChild(DomPosition position)
    {
        return canAddChildImpl(position);
    }

    public final boolean isValueModifable(Node node)
    {
        // For an attribute the owner is its element; for any other node it is the node itself.
        return isValueModifableImpl(node,
                                    getNodeXmlKey(node),
                                    node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node);
    }

    public final boolean isValueModifable(XmlKey key, Node ownerNode)
    {
        return isValueModifableImpl(null, key, ownerNode, getNodeXmlKey(ownerNode));
    }

    public final boolean isValueModifable(XmlKey key, Node node, Node ownerNode, XmlKey ownerKey)
    {
        return isValueModifableImpl(node, key, ownerNode, ownerKey);
    }

    public final String getPropertyName(XmlKey nodeKey)
    {
        return getPropertyNameImpl(null, nodeKey);
    }

    public final String getPropertyName(Node node)
    {
        return getPropertyNameImpl(node, getNodeXmlKey(node));
    }
    
    public static final void registerAttributeValueProvider(XmlKey key,
                                                            Class c)
    {
        // Only PropertyEditor classes are accepted, because getGlobalAttributeValueProvider
        // instantiates them and casts the result.
        if (!PropertyEditor.class.isAssignableFrom(c))
        {
            throw new IllegalArgumentException("class " + c + " must be a PropertyEditor");
        }
        // The registry is static and shared by all resolvers. It is created lazily and is not
        // synchronized.
        if (_sAttributeValueProviders == null)
            _sAttributeValueProviders = new HashMap();
        _sAttributeValueProviders.put(key, c);
    }

    public static final void unregisterAttributeValueProvider(XmlKey key)
    {
        if (_sAttributeValueProviders != null)
            _sAttributeValueProviders.remove(key);
    }

    public static final PropertyEditor getGlobalAttributeValueProvider(XmlKey key)
    {
        if (_sAttributeValueProviders == null)
            return null;
        Class c = (Class) _sAttributeValueProviders.get(key);
        if (c == null)
            return null;
        try
        {
            // A new editor is created on each call. Classes without an accessible no-argument
            // constructor give null.
            return (PropertyEditor) c.newInstance();
        }
        catch (IllegalAccessException iae)
        {
        }
        catch (InstantiationException ie)
        {
        }
        return null;
    }

    /**
     * Returns the java type of a node's value,
     * based on the node's Java type and/or its SimpleType
     * @param xmlKey the XmlKey of the node
     * @param value the node's value
     * @return the Java Class of the node's possible values
     */
    public final Class getJavaType(XmlKey xmlKey, Object value)
    {
        return getJavaTypeImpl(null, xmlKey, value);
    }

    /** transferable is a term from Swing.  If something is transferable,
     then cut/copy/paste is enabled.
     
     The semantics are like this: if the selection is empty, then no.
     If the selection has one thing in it, and that one thing is transferable,
     then yes.  If the selection has more than one thing, and all of them are
     transferable, then yes.  Otherwise no.

     <p>Immutable nodes are transferable, but not deletable.
     **/
    public boolean isSelectionTransferable()
    {
        return _isSelectionTransferableOrDeletable(true);
    }

    /** Whether the selection can be deleted.
     
     The semantics are like this: if the selection is empty, then no.
     If the selection has one thing in it, and that one thing is deletable,
     then yes.  If the selection has more than one thing, and all of them are
     deletable, then yes.  Otherwise no.

     <p>Immutable nodes are not deletable.
     **/
    public boolean isSelectionDeletable()
    {
        return _isSelectionTransferableOrDeletable(false);
    }
    
    /**
     * Returns a namespace URI given the specified prefix.
     */
    public String getNamespaceURIFromPrefix(String prefix)
    {
        DefaultNamespaceLookup nsLookup =
            getModel().getBaseModel().getDefaultNamespaceLookup();
        if (nsLookup != null)
            return nsLookup.getDefaultNamespace(prefix);
        else 
        {
            return null;
        }
    }
    
    /**
     * Fetch a List of XmlKeys which correspond to attributes that are
     * relevant for this type of child.  The returned list must not be
     * modified by the caller.  Returns an empty List if no
     * attributes are relevant for the element.
     *
     * <p>This method calls createAttributeKeys(XmlKey) to construct
     * the list.  The results for each node are retained for use later.
     *
     * @param element the element.
     * @return the list of attribute keys.
     */
    public final List getAttributeKeys(Element element)
    {
        return getAttributeKeys(getNodeXmlKey(element));
    }

    /**
     * Fetch a List of XmlKeys which correspond to all attributes that are
     * relevant for this type of child.  The returned list must not be
     * modified by the caller.  Returns an empty List if no
     * attributes are relevant for the element.
     *
     * <p>This method calls createAttributeKeys(XmlKey) to construct
     * the list.  The results for each node are retained for use later.
     *
     * @param key the XmlKey for the element.
     * @return the list of attribute keys.
     */
    public final List getAttributeKeys(XmlKey key)
    {
        List attributeKeys = (List) _availableAttributeKeys.get(key);
        if (attributeKeys == null)
        {
            attributeKeys = createAttributeKeys(key);

            // Cache an unmodifiable List so that the cached List can be
            // returned directly on later calls.
            if (attributeKeys != Collections.EMPTY_LIST)
            {
                // EMPTY_LIST is already immutable and shared, so it is cached without wrapping.
                attributeKeys = Collections.unmodifiableList(attributeKeys);
            }
            _availableAttributeKeys.put(key, attributeKeys);
        }            
        return attributeKeys;
    }

    public final Set getVirtualAttributeKeys(XmlKey elementKey)
    {
        // Virtual attribute keys are cached per element key. An empty result is cached as the
        // shared EMPTY_SET.
        Set virtualAttrKeys = (Set) _cachedVirtualAttrKeys.get(elementKey);
        if (virtualAttrKeys == null)
        {
            virtualAttrKeys = createVirtualAttributeKeys(elementKey);

            // Cache an unmodifiable Set, as in getAttributeKeys(XmlKey).
            if (virtualAttrKeys != Collections.EMPTY_SET)
            {
                virtualAttrKeys = Collections.unmodifiableSet(virtualAttrKeys);
            }
            _cachedVirtualAttrKeys.put(elementKey, virtualAttrKeys);
        }
        return virtualAttrKeys;
    }
    
    /** Giver grammar providers an opportunity to refine the list
        of properties for a given node.  Default implementation simply
        returns the inPropertyRows collection.
    */
    public List filterProperties(XmlKey targetNodeKey, List inPropertyRows, Map qNameIndexMap)
    {
        return inPropertyRows;
    }

    /**
     * Tell whether the insertion of the given child node under the
     * given parent key by itself is valid.
     */
    public boolean isValidInsertion(XmlKey parentKey, Node child)
    {
        return isValidInsertionImpl(null, parentKey, child, getNodeXmlKey(child), 0);
    }

    /**
     * Tell whether the insertion of the given Nodes is appropriate
     * at the insertion point.
     *
     * @returns Whether the child node will be allowed by the resolver in the position.
     */
    public boolean isValidInsertion(DomPosition insertionPosition, NodeList potentialChildren)
    {
        int potentialChildCount = potentialChildren.getLength();
        if (potentialChildCount == 0)
        {
            return false;
        }
        // The parent is the position's container node, not its target node. For before and after
        // positions these are different nodes.
        XmlKey parentKey = getPotentialParentXmlKey(insertionPosition, potentialChildren, null);
        if (parentKey == null)
            return false;

        GrammarComponent parentGrammar = getGrammarComponent(parentKey);

        boolean textOK = true;
        boolean elementsOK = true;
        Node containerNode = insertionPosition.getContainerNode();

        // Without a grammar component for the parent, skip the type checks.
        if (parentGrammar != null)
        {
            // A grammar component that is not an element definition (for example an attribute
            // definition) can never take children.
            if (!(parentGrammar instanceof ElementDef))
                return false;

            ElementDef parentDef = (ElementDef) parentGrammar;
            Type parentType = parentDef.getType();
            // The parent type's variety decides which child kinds are allowed. Simple types take no
            // children; element-only refuses text, text-only refuses elements, and empty refuses
            // both. All other varieties allow both.
            switch(parentType.getVariety())
            {
                case Type.VARIETY_ATOMIC:
                case Type.VARIETY_LIST:
                case Type.VARIETY_UNION:
                    // Can't add any children to these nodes
                    return false;
                case Type.VARIETY_ELEMENT_ONLY:
                    textOK = false;
                    break;
                case Type.VARIETY_TEXT_ONLY:
                    elementsOK = false;
                    break;
                case Type.VARIETY_EMPTY:
                    textOK = false;
                    elementsOK = false;
                    break;
            }
        }
        int relativePosition = insertionPosition.getRelativePosition();
        for (int i=0; i<potentialChildCount; i++)
        {
            Node potentialChild = (Node)potentialChildren.item(i);

            boolean isElement = false;
            switch (potentialChild.getNodeType())
            {
                case Node.ELEMENT_NODE:
                    isElement = true;
                    if (!elementsOK)
                        return false;
                    break;
                // CDATA counts as text here, so a parent that refuses text also refuses CDATA
                // sections.
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    if (!textOK)
                        return false;
                    break;
            }

            // Every child must pass individually, and the first failure rejects the whole list. An
            // empty list was already rejected above.
            if (!isValidInsertionImpl(containerNode, parentKey, potentialChild,
                                      getNodeXmlKey(potentialChild),
                                      relativePosition))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the insertion of the given XmlKeys at the
     * given insertion point is appropriate.
     */
    public boolean isValidInsertion(DomPosition insertionPosition, List potentialChildren)
    {
        // No key can be placed before or after the document node itself. Only an inside position
        // on the document is checked further.
        if (insertionPosition.getTargetNode() == getModel().getDocument()
            && !insertionPosition.isInside())
        {
            return false;
        }
        int potentialChildCount = potentialChildren.size();
        if (potentialChildCount == 0)
        {
            return false;
        }
        Node containerNode = insertionPosition.getContainerNode();
        int relativePosition = insertionPosition.getRelativePosition();

        XmlKey parentKey = getPotentialParentXmlKey(insertionPosition, null, potentialChildren);
        if (parentKey == null)
            return false;

        boolean textOK = true;
        boolean elementsOK = true;
        GrammarComponent parentGrammar = getGrammarComponent(parentKey);

        // Without a grammar component for the parent, skip the type checks.
        if (parentGrammar != null)
        {
            if (!(parentGrammar instanceof ElementDef))
                return false;

            ElementDef parentDef = (ElementDef) parentGrammar;
            Type parentType = parentDef.getType();
            int typeVariety = parentType.getVariety();
            switch(typeVariety)
            {
                case Type.VARIETY_ATOMIC:
                case Type.VARIETY_LIST:
                case Type.VARIETY_UNION:
                    // Can't add any children to these nodes
                    return false;
                case Type.VARIETY_ELEMENT_ONLY:
                    textOK = false;
                    break;
                case Type.VARIETY_TEXT_ONLY:
                    elementsOK = false;
                    break;
                case Type.VARIETY_EMPTY:
                    textOK = false;
                    elementsOK = false;
                    break;
            }
        }

        for (Iterator iter = potentialChildren.iterator(); iter.hasNext();)
        {
            Object child = iter.next();
            // A null entry rejects the whole list rather than being skipped.
            if (child == null)
            {
                return false;
            }
            XmlKey childKey = (XmlKey) child;

            boolean isElement = false;
            switch (childKey.getNodeType())
            {
                case Node.ELEMENT_NODE:
                    isElement = true;
                    if (!elementsOK)
                        return false;
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    if (!textOK)
                        return false;
                    break;
            }
            // No node is passed here, so isValidInsertionImpl works from the key alone and skips
            // the self and descendant checks.
            if (!isValidInsertionImpl(containerNode, parentKey, null, childKey, relativePosition))
            {
                return false;
            }
        }
        return true;
    }

    public boolean isConvertible(Node nodeToConvert)
    {
        if (nodeToConvert != null)
        {
            if (isImmutable(nodeToConvert))
            {
                return false;
            }

            Collection targets = XmlMetadataUtils.getPotentialConversionTargetKeys(getModel(), nodeToConvert,false);
            return !targets.isEmpty();
        }
        return false;
    }

    /* Checks that the nodes share a parent, are deletable, and that some
     * creatable element can validly contain all of them.
     */
    public boolean isSurroundable(Node[] nodesToSurround)
    {
        if (nodesToSurround == null || nodesToSurround.length <= 0)
            return false;

        // All nodes must share the first node's parent. A null parent (for example a detached node
        // or the document) rules out surrounding.
        Node parent = nodesToSurround[0].getParentNode();
        if (parent == null)
            return false;
        // The loop starts at index 1, so only the later nodes are checked for being deletable. The
        // first node is only used for its parent.
        for (int i = 1; i < nodesToSurround.length; i++)
        {
            if (parent != nodesToSurround[i].getParentNode())
            {
                return false;
            }
            
            if (!isDeletable(nodesToSurround[i]))
            {
                return false;
            }
        }

        if (!canAddChild(parent))
        {
            return false;
        }

        XmlKey parentKey = getNodeXmlKey(parent);
        // Passing no position returns every creatable child key of the parent, unfiltered.
        Iterator iter = getCreateableChildrenXmlKeys(null, parentKey).iterator();
        while (iter.hasNext())
        {
            XmlKey potentialSurroundingKey = (XmlKey) iter.next();
            // Only element keys can wrap other nodes. A candidate qualifies when every node may
            // validly be inserted under it, and the first such candidate is enough.
            if (potentialSurroundingKey.getNodeType() == Node.ELEMENT_NODE)
            {
                boolean foundSurroundingKey = true;

                for (int i=0; i < nodesToSurround.length && foundSurroundingKey; i++)
                {
                    foundSurroundingKey =
                        foundSurroundingKey &&
                        isValidInsertion(potentialSurroundingKey, nodesToSurround[i]);
                }
                if (foundSurroundingKey)
                    return true;
            }
        }
        return false;
    }

    public XmlKey getPotentialParentXmlKey(DomPosition insertionPosition, NodeList nodes, List keys)
    {
        Node containerNode = insertionPosition.getContainerNode();
        return getNodeXmlKey(containerNode);
    }
    
    public Collection getPotentialInsertionPositions(DomPosition position)
    {
        Node targetNode = position.getTargetNode();
        // A root element, whose parent is the document, keeps only the position passed in. No
        // before, after or inside alternatives are offered for it.
        boolean isRoot = targetNode.getParentNode() == targetNode.getOwnerDocument();
        if (!isRoot)
        {
            Node parent = getModel().getTreeTraversal().getParentNode(targetNode);
            // Before and after both need a parent that accepts children. Inside needs the target
            // itself to accept children.
            boolean beforeAfterOK = (parent != null) && (canAddChild(parent));
            boolean insideOK = canAddChild(targetNode);
            List list;
            int size = 0;
            if (beforeAfterOK)
            {
                // The size counts the before and after slots (2) plus 1 for inside, so the list
                // never grows past 3.
                size = 2;
            }
            if (insideOK)
            {
                size ++;
            }
            if (size == 0)
            {
                list = Collections.EMPTY_LIST;
            }
            else
            {
                list = new ArrayList(size);
                if (beforeAfterOK)
                {
                    list.add(DomPositionFactory.createDomPosition(targetNode, DomPosition.BEFORE));
                }
                if (insideOK)
                {
                    list.add(DomPositionFactory.createDomPosition(targetNode, DomPosition.INSIDE));
                }
                if (beforeAfterOK)
                {
                    list.add(DomPositionFactory.createDomPosition(targetNode, DomPosition.AFTER));
                }
            }
            return list;
        }
        else
        {
            return Collections.singleton(position);
        }
    }

    /**
     * Gets a ref to one of the SimpleType xml objects, modified by any
     * restrictions applied.
     *
     * @param attrNode the attribute node
     * @return SimpleType the attribute's SimpleType, with any restriction
     * facets applied
     */
    public final SimpleType getModifiedSimpleType(Attr attrNode)
    {
        return getModifiedSimpleType(attrNode,
                                     getNodeXmlKey(attrNode),
                                     attrNode.getValue());
    }
    
    /**
     * Returns a SimpleType with the intersecting restrictions applied
     * @return SimpleType the attribute's SimpleType, with any restriction
     * facets applied
     */
    public final SimpleType getModifiedSimpleType(XmlKey attrKey,
                                                  Object attributeValue)
    {
        return getModifiedSimpleType(null, attrKey, attributeValue);
    }

    /**@internal Performs the actual work of getModifiedSimpleType
    */
    public SimpleType getModifiedSimpleType(Node node, XmlKey attrKey, Object attributeValue)
    {
        GrammarComponent gc = getGrammarComponent(attrKey);
        if (gc != null)
        {
            if (gc instanceof AttributeDef)
            {
                return ((AttributeDef) gc).getType();
            }
            else
            {
                if (gc instanceof ElementDef)
                {
                    if (TypeUtils.isSimpleTypeOrComplexTextOnlyElement(gc))
                    {
                        Type t = ((ElementDef) gc).getType();
                        return TypeUtils.getSimpleTypeAncestor(t);
                    }                        
                }
            }
        }
        return null;
    }

    public final void setNodeToDefault(Node n)
    {
        setNodeToDefaultImpl(n);
    }

    /**
     * Set the given nodes default value (assuming there is a default
     * to be had).  Will boomerang the work out to the attribute
     * setter if necessary.  Calls getAttributeSetter(key) to allow the native
     * UI to boomerang the removal of attributes through native APIs
     * (if need be).
     *
     * @param key the key for the node to operate on
     * @param ownerNode the actual owner node
     */
    public final void setNodeToDefault(XmlKey key, Node ownerNode)
    {
        setNodeToDefaultImpl(key, ownerNode);
    }

    public final boolean setAttributeEmptyString(Attr attribute,
                                                 Object newValue)
    {
        return setAttributeEmptyStringImpl(attribute, newValue);
    }

    public final boolean setNodeEmptyString(Node node, Object newValue)
    {
        return setNodeEmptyStringImpl(node, newValue);
    }

    /**
     * Validate that the given new attribute value is a valid
     * value for the attribute.
     * @param node the attribute or element to validate the value for.
     * @param newValue the new value for the attribute.
     * @throws Exception on failure (for example: the value is not allowed for the property).
     */
    public final void validateValue(Node node, Object newValue) throws Exception
    {
        validateValueImpl(node, getNodeXmlKey(node), node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node, newValue);
    }

    /**
     * Validate that the given new attribute value is a valid
     * value for the attribute.
     * @param nodeKey the nodeKey for the attribute or element to validate the value for.
     * @param ownerNode the actual owner node
     * @param newValue the new value for the attribute.
     * @throws Exception on failure (for example: the value is not allowed for the property).
     */
    public final void validateValue(XmlKey nodeKey, Node ownerNode, Object newValue) throws Exception
    {
        validateValueImpl(null, nodeKey, ownerNode, newValue);
    }
    
    /**
     * Check whether a node has its value set/specified.
     * @param node the node to check; may be null.
     * @param key the key of the node; computed from the node if null.
     * @param ownerNode the owner of the node.
     * @return a boolean value indicating whether the node is set/specified.
     */
    public final boolean isSet(Node node, XmlKey key, Node ownerNode)
    {
        // A missing key is computed from the node. When both are null, the key stays null.
        if (key == null)
            key = node == null ? null : getNodeXmlKey(node);
          
        return isSetImpl(node, key, ownerNode);
    }
    
    public final Object getDisplayValue(Node node, Object value, boolean isDefault)
    {
        XmlKey key = getNodeXmlKey(node);
        // Display values for attributes use the owning element as owner. Other nodes use their
        // parent.
        return getDisplayValueImpl(node,
                                   key,
                                   node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node.getParentNode(),
                                   value,
                                   isDefault);
    }

    public final Object getDisplayValue(XmlKey nodeKey, Node ownerNode, Object value, boolean isDefault)
    {
        return getDisplayValueImpl(null, nodeKey, ownerNode, value, isDefault);
    }

    /**
     * Gets a String representation of the favorite property for the
     * specified node.
     * @param node Node the node containing a user-favorite attribute or
     * subelement, e.g. name, id, etc.
     * @return a String representation the node
     */
    public final String getFavoritePropertyValue(Node node)
    {
        return getFavoritePropertyValueImpl(node, getNodeXmlKey(node));
    }

    /**
     * Whether the specified accessor denotes the favorite property
     * of the owner element
     * @param attrNode the attribute node
     * @return a boolean value whether the node is favorite
     */
    public final boolean isFavoriteProperty(Attr attrNode)
    {
        Element attrOwner = attrNode.getOwnerElement();
        return isFavoritePropertyImpl(attrNode, getNodeXmlKey(attrOwner), getNodeXmlKey(attrNode));
    }

    public final boolean isFavoriteProperty(Element ownerElement, XmlKey attrKey)
    {
        return isFavoritePropertyImpl(null, getNodeXmlKey(ownerElement), attrKey);        
    }
    
    public final boolean isFavoriteProperty(XmlKey ownerKey, XmlKey attrKey)
    {
        return isFavoritePropertyImpl(null, ownerKey, attrKey);        
    }

    /**
     *
     * Warning: calling this method may result in calls to getNodeXmlKey.
     * @param ownerKey the owning element's key
     * @param ownerNode the actual element node represented by the key (if available).
     */
    public final boolean isFavoriteProperty(Element ownerNode, XmlKey ownerKey, Node propertyNode, XmlKey propertyKey)
    {
        if (ownerKey == null)
        {
            // One of key or node must be given for the owner and for the property. A node-only
            // property gets a key derived under the owner's key.
            if (ownerNode == null)
                throw new IllegalArgumentException("null ownerKey & null ownerNode");
            else
                ownerKey = getNodeXmlKey(ownerNode);
        }

        if (propertyKey == null)
        {
            if (propertyNode == null)
                throw new IllegalArgumentException("null key & node for property");
            QualifiedName propertyName = DomUtils.getQualifiedName(propertyNode);
            if (DomUtils.isAttribute(propertyNode))
            {
                propertyKey = DerivedXmlKey.createAttributeKey(getContext().getGrammarResolver(), ownerKey, propertyName);
            }
            else if (DomUtils.isElement(propertyNode))            
            {
                propertyKey = DerivedXmlKey.createElementKey(getContext().getGrammarResolver(), ownerKey, propertyName);
            }
            else
            {
                propertyKey = getNodeXmlKey(propertyNode);
            }
        }
        Attr attrNode = propertyNode instanceof Attr ? (Attr) propertyNode : null;
        return isFavoritePropertyImpl(attrNode, ownerKey, propertyKey);
    }

    /**
     * Whether the fixed attribute of the given element key is also
     * considered its favorite property.
     * @param key the xml key for the element
     * @return true if the fixed attribute is the favorite property
     */
    public final boolean isFavoritePropertyFixedAttribute(XmlKey key)
    {
        return isFavoritePropertyFixedAttributeImpl(key);
    }

    
    public final boolean isFavoritePropertyFixedAttribute(Node node)
    {
        return isFavoritePropertyFixedAttributeImpl(getNodeXmlKey(node));
    }

    /**
     * Gets the name to display for a property, including its prefix
     * where needed and a marker if it is required.
     */
	public final String getPropertyDisplayName(Node node, 
	                                           XmlKey key, 
	                                           Node ownerNode, 
	                                           XmlKey ownerKey)
	{
	    return getPropertyDisplayNameImpl(node, key, ownerNode, ownerKey);        
	}

    public final String getPropertyDisplayName(XmlKey xmlKey, Node ownerNode, XmlKey ownerKey)
    {
	    return getPropertyDisplayNameImpl(null, xmlKey, ownerNode, ownerKey);        
    }

   /**
     * Fetch a Collection of XmlKeys which correspond to elements which
     * may be created at the insertion position.  All XmlKeys in this
     * collection may be inserted legally at the insertion position.
     *
     * <p>You must not modify the collection returned by this method!
     *
     * @param position the insertion position.
     * @return the list of child keys available for creating.
     */
    public final Collection getCreateableChildrenXmlKeys(DomPosition position)
    {
        return getCreateableChildrenXmlKeysImpl(position, getNodeXmlKey(position.getContainerNode()));        
    }

    /**
     * Overloaded form of {@link #getCreateableChildrenXmlKeys(DomPosition)}
     * taking the parent key.  The position may be null.
     * @param parentKey the xmlKey for the parent.
     * @return the list of child keys available for creating.
     */
    public final Collection getCreateableChildrenXmlKeys(DomPosition position, XmlKey parentKey)
    {
        return getCreateableChildrenXmlKeysImpl(position, parentKey);
    }

 
    /**
     * Fetches a List of preferred XmlKeys which correspond to elements which
     * may be created at the insertion position.  Elements
     * here may be treated differently by the UI, e.g. these elements might
     * appear at the top of a navigational menu with other child elements
     * being shown lower.  Otherwise, this method works similarly to
     * getCreateableChildrenXmlKeys.
     * @param position the insertion position.
     * @param parentKey the key of the parent.
     * @return the List of available creatable preferred children xmlKeys
     */
    public final List getCreatablePreferredXmlKeys(DomPosition position, XmlKey parentKey)
    {
        return getCreatablePreferredXmlKeysImpl(position, parentKey);
    }

    /**
     * An alternate form which uses the key of the position's container node.
     * @param position the insertion position.
     * @return the List of available creatable preferred children xmlKeys     
     */
    public final List getCreatablePreferredXmlKeys(DomPosition position)
    {
        return getCreatablePreferredXmlKeysImpl(position, getNodeXmlKey(position.getContainerNode()));
    }
    /**
     * Fetch a List of preferred children XmlKeys for a given parent node.
     * @param parentNode the parent node
     * @returns the list of preferred children keys
     */	    
    public final List getPreferredChildrenXmlKeys(Node parentNode)
    {
        return getPreferredChildrenXmlKeysImpl(parentNode, null);
    }    


    /**
     * Fetch a List of preferred children XmlKeys for a given parent key.
     * This is an overloaded form.
     * @param parentKey the parent key
     * @returns the list of preferred children keys
     */
    public final List getPreferredChildrenXmlKeys(XmlKey parentKey)
    {
        return getPreferredChildrenXmlKeysImpl(null, parentKey);
    }

   /**
     * Tell whether the given grammar should be displayed in the Palette.
     * Return true by default.
     * @param g a grammar.
     * @return true if the given grammar should be displayed  in the palette
     */
    public final boolean isPaletteDisplayedForGrammar(Grammar g)
    {
        return isPaletteDisplayedForGrammarImpl(g);
    }
   
    /**
     * Tell whether the Palette should contain an "All" page for the
     * given grammar. Return true by default.
     * @param g a grammar.
     * @return true if the palette's "All" page should be displayed
     *        for the given grammar; false otherwise.
     */
    public final boolean isAllPalettePageDisplayedForGrammar(Grammar g)
    {
        return isAllPalettePageDisplayedForGrammarImpl(g);
    }

     /**
     * Tell whether the Palette should contain a "Preferred" page.
     * Return true by default
     * @return true if the Palette's "Preferred" page is enabled.
     */
    public final boolean isPreferredPalettePageEnabled()
    {
        return isPreferredPalettePageEnabledImpl();
    }
    public final boolean isTransferable(Node n)
    {
        return isTransferableImpl(getNodeXmlKey(n), n);
    }
    
    /**
     * Returns whether a node is deleteable.
     */
    public final boolean isDeletable(Node n)
    {
        return isDeletableImpl(getNodeXmlKey(n), n);
    }

    // Synchronizes the content of the old node with the new node.
    public final void syncNode(Node oldNode, Node newNode, XmlKey key, XmlKey hint)
    {
        syncNodeImpl(oldNode, newNode, key, hint);
    }
    
    /**
     * Create an instance of the XmlMetadataResolver class.
     * @param provider the metadata evaluator
     * @param model the model
     * @return a new XmlMetadataResolver.
     */
    protected  XmlMetadataResolver createResolver(MetadataEvaluator provider,
                                                  AbstractModel model)
    {
        return new XmlMetadataResolver(provider, model);
    }

    /**
     * Creates the default callback used by the Validator class.
     */
    protected DefaultValidatorCallback createDefaultValidatorCallback()
    {
        return new DefaultValidatorCallback();
    }

    protected boolean isTransferableImpl(XmlKey xmlKey, Node node)
    {
        // The document and its doctype can't be transferred; every other node kind can.
        switch(xmlKey.getNodeType())
        {
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_TYPE_NODE:
                return false;
            default:
                return true;
        }        
    }

    protected boolean isDeletableImpl(XmlKey xmlKey, Node node)
    {
        // Immutable nodes are never deletable. When the model must stay valid, its document
        // element can't be deleted either.
        boolean noDelete = isImmutableImpl(xmlKey, node);
        if (!noDelete && node != null)
        {
            AbstractModel model = getModel();
            // A model that must stay valid may not lose its document element.
            if (model.requiresValidModel())
            {
                noDelete = (node == model.getDocument().getDocumentElement());
            }
        }
        return !noDelete;
    }
  
    /**
     * Whether the insertion of the given child into the given parent is
     * valid.
     *
     * @return boolean Whether it's valid to insert the given child into the specified parent.
     */
    protected boolean isValidInsertionImpl(Node containerNode,
                                           XmlKey parentKey,
                                           Node child,
                                           XmlKey childKey,
                                           int relativePosition)
    {
        // An actual node's type takes priority over the key's type. Short.MAX_VALUE comes back
        // when both are null, and it falls through to the rejecting defaults below.
        short childType = getNodeType(childKey, child);
        // check document node : only allow the document to be the parent
        // for element node and PI node and comment node
        Document doc = getModel().getDocument();
        // A document can take at most one document element, plus any number of PIs and comments.
        // Text and other kinds can never be direct children of the document.
        if (containerNode == doc)
        {
            switch (childType)
            {
            case Node.ELEMENT_NODE:
                if (doc.getDocumentElement() != null)
                    return false;
                
                // check for document element
                if (doc.getDocumentElement() != null && childType == Node.ELEMENT_NODE)
                    return false;                    
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
                return true;

            default:
                // other type of elements are not allow to be the direct
                // child of document node.
                return false;
            }            
        }
        else
        {
            // With neither a container nor a parent key, or neither a child nor a child key,
            // nothing can be checked, so the insertion is allowed.
            if (containerNode == null && parentKey == null || child == null && childKey == null)
                return true;
        }

        if (child != null && containerNode != null)
        {
            // A node cannot be inserted into itself or under one of its own descendants. Doing so
            // would create a cycle in the DOM.
            if (child == containerNode)
                return false;
            if (DomUtils.isDescendant(containerNode, child))
                return false;        
        }

        GrammarComponent parentComponent =
            (parentKey != null ?
             (getGrammarComponent(parentKey)) :
             (getGrammarComponent(containerNode)));
        // A parent without a grammar definition accepts any child.
        if (parentComponent == null)
            return true;

        if (parentComponent instanceof ElementDef)
        {
            ElementDef parentElement = (ElementDef) parentComponent;

            switch (childType)
            {
            case Node.ELEMENT_NODE:
                // The child key's QName is preferred. The DOM node's name is used only when
                // inserting a node without a key.
                QualifiedName childQName = childKey != null ? (childKey.getElementQName()) : DomUtils.getQualifiedName(child);
                String currNamespace = (String) childQName.getNamespace();
                String currLocalName = (String) childQName.getName();
                // 0 means no matching wildcard processing applies
                int childProcessingRule = 0;
                ElementDef currDef = parentElement.getElementDefByName(childQName);
                // A child not named in the parent's model can still be accepted through a wildcard
                // that matches its namespace.
                if (currDef == null) 
                {
                    // If no def with that name was found, check if there's a
                    // wildcard matching the namespace.
                    List wildcards = TypeUtils.getElementWildcards(parentElement);
                    Wildcard matchingWildcard = TypeUtils.getMatchingWildcard(wildcards, currNamespace);
                    if (matchingWildcard != null)
                    {
                        childProcessingRule = matchingWildcard.getProcessingRule();
                        GrammarProvider provider = getContext().getGrammarProvider();
                        Grammar g = provider.getGrammarForNamespace(currNamespace);

                        if (g != null)
                        {
                            currDef = g.getElementDefByName(currLocalName);
                        }
                    }
                }

                // A processing rule of 0 means no wildcard matched, so the child needs a
                // definition. Any other wildcard rule accepts the child even if its grammar has no
                // definition for it.
                if (childProcessingRule == 0)
                {
                    // return true if we can have an element def 
                    return currDef != null;
                }
                else
                {
                    // A wildcard with another processing rule allows the child.
                    return true;
                }
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:                
            case Node.COMMENT_NODE:
                return true;

            default:
                // Can't handle other Node types yet, so return false
                return false;
            }
        }
        return false;
    }

    protected boolean isImmutableImpl(XmlKey key, Node node)
    {
        // Document type nodes are always immutable. Everything else follows the model's read-only
        // flag.
        if (key.getNodeType() == Node.DOCUMENT_TYPE_NODE)
            return true;

        return getModel().isReadOnly();
    }
    
    protected boolean canAddChildImpl(Node node)
    {
        // Simple heuristic : an element is considered as adding child
        // only if it's not immutable and if it can be a parent node
        return !isImmutable(node) && allowsChildren(node);
    }

    protected boolean canAddChildImpl(DomPosition position)
    {
        if (position.hasTextOffset())
        {
            // If the position has a text offset, we consider that we
            // can add a child if we can insert a node after the text node.
            Node textNode = position.getTargetNode();
            DomPosition afterTextNode = DomPositionFactory.after(textNode);
            return canAddChild(afterTextNode);
        }
        else
        {
            // Check that we can add a child to the position's container node
            Node container = position.getContainerNode(getModel().getTreeTraversal());
            return canAddChildImpl(container);
        }
    }
    
    protected boolean isValueModifableImpl(Node node, XmlKey key, Node ownerNode)
    {
        return isValueModifableImpl(node, key, ownerNode, getNodeXmlKey(ownerNode));
    }

    protected boolean isValueModifableImpl(Node node,
                                           XmlKey nodeKey,
                                           Node ownerNode,
                                           XmlKey ownerKey)
    {
        // Immutable nodes are never modifiable, whatever their type.
        if (isImmutableImpl(nodeKey, node))
            return false;

        int nodeType = nodeKey.getNodeType();
        switch (nodeType)
        {
            case Node.ELEMENT_NODE:
                // An element has no editable value of its own; its content is edited through its
                // children.
                return false; // element's value can't be modified
                
            case Node.ATTRIBUTE_NODE:
                // A required attribute with a fixed value is only editable while it is absent or
                // still differs from the fixed value. Once it equals the fixed value, it is
                // locked.
                if (isRequiredImpl(node, nodeKey, ownerNode, ownerKey))
                {
                    GrammarComponent gc = getGrammarComponent(nodeKey);
                    if (gc instanceof AttributeDef)
                    {
                        String fixedValue =
                            ((AttributeDef) gc).getFixedValue();
                        if (fixedValue != null)
                        {
                            if (node == null)
                            {
                                // first user input, not set yet. now it can be modified
                                return true; 
                            }
                            else
                            {
                                Object value = node.getNodeValue();
                                return !(fixedValue.equals(value));
                            }
                        }
                    }
                }
                return isWritable(nodeKey);

            default:
                return true;
        }
    }

    protected Class getJavaTypeImpl(Node nodeToUse,
                                    XmlKey nodeKey,
                                    Object value)
    {
        // Metadata takes priority. The type is then derived from the grammar's simple type, and
        // String is used last, so the result is never null.
        Class type = getJavaTypeImpl(nodeToUse,nodeKey);
        if (type != null) return type;

        try
        {
            SimpleType simpleType =
                getModifiedSimpleType(nodeToUse, nodeKey, value);
            // A GrammarException from the type mapping is swallowed, and the method falls back to
            // String.class.
            type = JavaTypeManager.getInstance().getJavaClass(simpleType);
        }
        catch(GrammarException ge)
        {
        }
        if (type == null)
            type = String.class;
        return type;
    }

    protected void setNodeToDefaultImpl(Node n)
    {
        if (n.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            Attr attr = (Attr) n;
            Element owner = attr.getOwnerElement();
            XmlKey key = getNodeXmlKey(n);
            AttributeSetter as = getAttributeSetter(key);
            if (as != null)
            {
                // A null value asks the setter to reset the attribute, so that removal can go
                // through the setter's own API.
                as.setAttribute(getContext(), key, attr, owner, null);
            }
            else
            {
                owner.removeAttributeNode(attr);
            }            
        }
        else if (n.getNodeType() == Node.ELEMENT_NODE)
        {
            if (n.getParentNode() != null)
            {
                n.getParentNode().removeChild(n);
            }
        }
        else // text comment cdata pi
        {
            // Text, CDATA and comments are removed. A processing instruction is only emptied, and
            // other node types are left alone.
            _tryRemoveGlobalNodeTypeImpl(n);
        }
    }

    /**
     * Set the given nodes default value (assuming there is a default
     * to be had).  Will boomerang the work out to the attribute
     * setter if necessary.
     *
     * @param key the key for the node to operate on
     * @param ownerNode the actual owner node
     */
    protected void setNodeToDefaultImpl(XmlKey key, Node ownerNode)
    {
        if (key.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            AttributeSetter as = getAttributeSetter(key);
            if (as != null)
            {
                as.setAttribute(getContext(), key, null, ownerNode, null);
            }
            else if (ownerNode.getNodeType() == Node.ELEMENT_NODE)
            {
               Element owner = (Element) ownerNode;
               if (owner.hasAttributeNS(key.getNamespace(), key.getLocalName()))
                   (owner).removeAttributeNS(key.getNamespace(), key.getLocalName());
            }
        }
        // For other modeled nodes, do nothing.
    }

    private void _tryRemoveGlobalNodeTypeImpl(Node n)
    {
        switch(n.getNodeType())
        {
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
        case Node.COMMENT_NODE:
            // This assumes the node is attached. A node with no parent makes getParentNode()
            // return null here.
            n.getParentNode().removeChild(n);
            break;
        case Node.PROCESSING_INSTRUCTION_NODE:
            // Processing instructions are cleared rather than removed.
            n.setNodeValue("");
            break;
        }
    }

    protected DatabindingHandler getDatabindingHandlerImpl(Node node, XmlKey key)
    {
        return (DatabindingHandler) XmlMetadataMethods.getDatabindingHandler(_evaluator, key, node);
    }

    protected boolean getSupportsDatabindingImpl(Node node, XmlKey key)
    {
        Boolean ret = XmlMetadataMethods.isSupportsDatabinding(_evaluator, key, node);
        if (ret == null)
        {
            // Databinding is inferred only for attributes, and only when the client supports
            // databinding. The inference checks whether a handler is registered for the
            // attribute's namespace key.
            if (key.getNodeType() == Node.ATTRIBUTE_NODE && isDatabindingSupported())
            {
                // Look for a databinding handler registered for the
                // attribute's namespace.
                if (key.getTargetNamespace() != null)
                {
                    key = ImmutableXmlKey.createNamespaceKey(key.getTargetNamespace());
                    Object handler = getDatabindingHandler(key);
                    ret = handler != null;
                }
            }
        }
        return _booleanValue(ret, false);
    }

    /**
     * Indicates whether this clients supports databinding
     */    
    protected boolean isDatabindingSupportedImpl()
    {
        return false;
    }

    protected String getPropertyNameImpl(Node node, XmlKey nodeKey)
    {
        // An attribute key reports its qualified name, prefix included. An element key reports
        // only its local name.
        QualifiedName attrQName = nodeKey.getAttributeQName();
        if (attrQName != null)
        {
            return attrQName.getQualifiedName();
        }
        else
        {
            switch (nodeKey.getNodeType())
            {
                case Node.ELEMENT_NODE:
                    return nodeKey.getElementQName().getName();

                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                case Node.PROCESSING_INSTRUCTION_NODE:
                case Node.COMMENT_NODE:                
                    return "data";
                    
                default:
                    return null;
            }            
        }
    }
    
    protected boolean isSetImpl(Node node, XmlKey key, Node ownerNode)
    {
        // "Set" here means the node exists and has a non-null value. A null node always counts as
        // not set.
        String value = node == null ? null : node.getNodeValue();
        return value != null;
    }
    
    protected Object getDisplayValueImpl(Node node,
                                         XmlKey key,
                                         Node ownerNode,
                                         Object value,
                                         boolean isDefault)
    {
        return value;
    }
        
    protected String getFavoritePropertyValueImpl(Node node, XmlKey key)
    {
        if (node == null)
        {
            return null;
        }
        String ret;
        
        int type = key.getNodeType();
        switch (type)
        {
        case Node.ELEMENT_NODE:
            XmlKey favoriteProperty = getFavoritePropertyImpl(node, key);
            if (favoriteProperty != null)
            {
                if (favoriteProperty.getNodeType() ==
                    Node.ATTRIBUTE_NODE)
                {
                    // An attribute favorite is read from the element. An element favorite is
                    // looked up as a child in the parent's own namespace and reads its text.
                    ret = DomUtils.getAttributeNS(node, favoriteProperty.getNamespace(),  favoriteProperty.getLocalName());
                }
                else if (favoriteProperty.getNodeType() ==
                         Node.ELEMENT_NODE)
                {
                    Node n = DomUtils.getNamedChild(node,
                                                    node.getNamespaceURI(),
                                                    favoriteProperty.getLocalName());
                    if (n == null)
                    {
                        ret = null;
                    }
                    else
                    {
                        ret = DomUtils.getTextNodeValue(n);
                    }
                }
                else
                {
                    ret = null;
                }
            }
            else
            {
                ret = null;
            }
            break;
        case Node.DOCUMENT_TYPE_NODE:
            ret = null;
            break;
        default:
            // Non-element nodes show their own value, which matches getFavoritePropertyImpl
            // returning the node's own key for them.
            ret = node.getNodeValue();
            break;
        }
        return ret;
    }


	protected String getPropertyDisplayNameImpl(Node node, XmlKey key, Node ownerNode, XmlKey ownerKey)
	{
	    String ret;
        short nodeType = key.getNodeType();
        switch (nodeType)
        {
            case Node.ATTRIBUTE_NODE:
            case Node.ELEMENT_NODE:
                ret = getShortDisplayNameImpl(node, key);
                // Show the node's prefix, if defined, or the
                // namespace if the node's namespace is different
                // than the owner's.
                String prefix = null;
                if (node != null && node.getPrefix() != null)
                    prefix = node.getPrefix();
                // A prefix already on the node wins. Otherwise a prefix is derived only when the
                // property's namespace differs from its owner's. The xmlns namespace is always
                // left bare.
                if (prefix == null && key.getNamespace() != null)
                {
                    if (ownerNode != null &&
                        !key.getNamespace().equals(ownerNode.getNamespaceURI()))
                    {
                        String ns = key.getNamespace();
                        if (!"http://www.w3.org/2000/xmlns/".equals(ns))
                        {
                            XmlKey grammarKey = ImmutableXmlKey.createNamespaceKey(ns);
                            prefix = getPreferredPrefix(grammarKey);
                            if (prefix == null)
                            {
                                // The namespace is unknown.  Display the
                                // namespace so that the user can at least
                                // differentiate between the two namespaces.
                                prefix = key.getNamespace();
                            }
                        }
                    }
                }
                if (prefix != null)
                    ret = prefix + ":" + ret;
                // Mark required properties.
                boolean required = isRequiredImpl(node, key, ownerNode, ownerKey);
                // Required properties are shown with a trailing " *". For example, a required
                // attribute "id" in a foreign namespace with prefix "p" shows as "p:id *".
                if (required)
                    ret = ret + " *";
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                ret = _textPropertyName;
                break;
            case Node.COMMENT_NODE:
                ret = _commentPropertyName;
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                ret = _dataPropertyName;
                break;
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.DOCUMENT_TYPE_NODE:
            case Node.ENTITY_REFERENCE_NODE:
            case Node.ENTITY_NODE:
            case Node.NOTATION_NODE:                
                ret = null;
                break;
            default:
                // Types outside the DOM's twelve node types are refused, so that an unknown kind
                // never shows up with a null name.
                throw new IllegalArgumentException("Unknown node type for: " + node);
        }
        return ret;
    }
    
    protected boolean isFavoritePropertyImpl(Attr attrNode,
                                             XmlKey ownerKey,
                                             XmlKey attrKey)
    {
        Element ownerElement = attrNode == null ? null : attrNode.getOwnerElement();
        // Equality is tested on the attribute key. The owner element is passed only so that the
        // favorite can be resolved for that node.
        return attrKey.equals(getFavoritePropertyImpl(ownerElement, ownerKey));
    }

    protected List getCreatablePreferredXmlKeysImpl(DomPosition position, XmlKey parentKey)
    {
        List preferredChildren = getPreferredChildrenXmlKeys(parentKey);
        int preferredCount = preferredChildren.size();
        if (preferredCount > 0)
        {
            Iterator preferredKeys = preferredChildren.iterator();
            ArrayList creatableKeys = new ArrayList(preferredCount);
      
            while (preferredKeys.hasNext())
            {
                XmlKey preferredChildKey = (XmlKey) preferredKeys.next();
                // Each preferred key is checked alone, so one invalid key does not hide the
                // others.
                List preferredChildKeyList = Collections.singletonList(preferredChildKey);
                if (isValidInsertion(position, preferredChildKeyList))
                {
                    creatableKeys.add(preferredChildKey);
                }             
            }
            return creatableKeys;
        }
        else
        {
            return Collections.EMPTY_LIST;
        }
    }

    protected Collection getCreateableChildrenXmlKeysImpl(final DomPosition position, XmlKey parentKey)
    {
        // Without a position no insertion check is possible, so the full cached collection for the
        // parent is returned as is.
        Collection list = _getCreatableChildrenXmlKeys(parentKey);
        if (position == null)
        {
            return list;
        }
        else
        {
            // The cached collection is wrapped, not copied. Each element is checked against the
            // position lazily through isValidInsertion with a one-element list.
            return new ImmutableFilteredCollection(list, new ImmutableFilteredCollection.Filter()
            {
                public boolean accept(Object o)
                {
                    return isValidInsertion(position, Collections.singletonList(o));
                }                
            });
        }
    }

    private Collection _getCreatableChildrenXmlKeys(XmlKey parentKey)
    {
        // The cache lookup is by parent key. A miss computes the collection once and stores it;
        // nothing else writes to _creatableKeys.
        Collection creatableKeys = (Collection) _creatableKeys.get(parentKey);
        if (creatableKeys == null)
        {
            // 0: namespace key
            if (parentKey.getNodeType() == 0)
            {
                String ns = parentKey.getNamespace();
                creatableKeys = _getTopLevelNonAbstractElementKeys(ns);
            }
            else
            {
                GrammarComponent component = getGrammarComponent(parentKey);
                if (component instanceof ElementDef)
                {
                    ElementDef grammarElement = (ElementDef) component;

                    // Collect the creatable top-level keys of each grammar
                    // allowed by the element's wildcards, by namespace.
                    Map wildcardNsToKeys;                    
                    List wildcards = TypeUtils.getElementWildcards(grammarElement);
                    List grammars = TypeUtils.getAllowableGrammars(getContext().getGrammarProvider(), wildcards);
                    if (!grammars.isEmpty())
                    {
                        wildcardNsToKeys = new LinkedHashMap();
                        for (Iterator itor = grammars.iterator(); itor.hasNext(); )
                        {
                            Grammar g = (Grammar) itor.next();
                            String namespace = g.getTargetNamespace();
                            XmlKey namespaceKey = ImmutableXmlKey.createNamespaceKey(namespace);
                            // This recurses through the public entry point with a namespace key,
                            // so it reaches the node-type-0 branch and reuses the per-namespace
                            // cache.
                            Collection keysForNamespace = getCreateableChildrenXmlKeys(null, namespaceKey);
                            if (!keysForNamespace.isEmpty())
                            {
                                wildcardNsToKeys.put(namespace, keysForNamespace);
                            }
                        }
                    }
                    else
                    {
                        wildcardNsToKeys = Collections.EMPTY_MAP;
                    }
                    Collection keysDirectlyUnderED = _getCreatableKeys(parentKey, grammarElement.getElementDefs());

                    // Remove items from the direct list if the same items
                    // show up in the wildcard list, so they aren't listed twice.
                    if (!wildcardNsToKeys.isEmpty() && !keysDirectlyUnderED.isEmpty())
                    {
                        for (Iterator directItor = keysDirectlyUnderED.iterator(); directItor.hasNext(); )
                        {
                            XmlKey directKey = (XmlKey) directItor.next();
                            Collection wildcardListForNS =
                                (Collection) wildcardNsToKeys.get(directKey.getElementQName().getNamespace());
                            if (wildcardListForNS != null)
                            {
                                if (wildcardListForNS.contains(directKey))
                                {
                                    // Removing through the iterator is needed here because
                                    // keysDirectlyUnderED is being walked. It is safe to mutate
                                    // because _getCreatableKeys returns a fresh ArrayList on each
                                    // call.
                                    directItor.remove();
                                }
                            }
                        }
                    }

                    Collection globalKeys;
                    // Some content varieties of the parent's type narrow the global node keys to
                    // comments and processing instructions only. Every other variety offers CDATA,
                    // comment, PI and text keys.
                    switch (grammarElement.getType().getVariety())
                    {
                    case Type.VARIETY_ELEMENT_ONLY:
                    case Type.VARIETY_EMPTY:
                        globalKeys = _sCommentAndPiKeys;
                        break;
                    default:
                        globalKeys = _sCreatableGlobalKeys;
                        break;
                    }
                    

                    // 1 for global keys; 1 for the ED directly below us; wildcard sets are remaining count
                    int numCollections = 1 + (keysDirectlyUnderED.isEmpty() ? 0 : 1) + wildcardNsToKeys.size();

                    // The array holds one slot per wildcard namespace, then one for the direct
                    // child keys if there are any, and the global keys always go in the last slot.
                    // For example, two wildcard namespaces plus direct keys gives 1 + 1 + 2 = 4
                    // slots, indexed 0..3.
                    Collection cols[] = new Collection[numCollections];
                    
                    int i = 0;
                    if (!wildcardNsToKeys.isEmpty())
                    {
                        // The counter advances once per wildcard namespace, in the map's insertion
                        // order. The LinkedHashMap keeps the wildcard groups in the order the
                        // grammars were returned.
                        for (Iterator wcListItor = wildcardNsToKeys.values().iterator(); wcListItor.hasNext(); ++i)
                        {
                            cols[i] = (Collection) wcListItor.next();
                        }
                    }
                    if (!keysDirectlyUnderED.isEmpty())
                    {
                        cols[i++] = keysDirectlyUnderED;
                    }
                    // After the wildcard and direct slots are filled, exactly one slot must remain
                    // for the global keys. If numCollections is computed differently, this fails
                    // with assertions on, and with them off the global keys land in the wrong
                    // slot.
                    assert i == numCollections - 1;
                    
                    cols[i] = globalKeys;

                    creatableKeys = new MultiCollection(cols);
                }
                else
                {
                    // A parent with no element definition, including an unknown grammar, still
                    // offers the four global node kinds.
                    creatableKeys = _sCreatableGlobalKeys;
                }
            }
            // The result is cached per parent key, including the shared static lists. Anything
            // returned from this cache must never be modified by callers. The cache is cleared
            // only when the grammar resolver invalidates.
            _creatableKeys.put(parentKey, creatableKeys);
        }
        return creatableKeys;
    }

    private List _getCreatableKeys(XmlKey parentKey, Collection allowedElements)
    {
        GrammarResolver grammarResolver = getContext().getGrammarResolver();
        
        ArrayList creatableKeys = new ArrayList(allowedElements.size());
        for (Iterator allowableIterator = allowedElements.iterator(); allowableIterator.hasNext();)
        {
            ElementDef childElement = (ElementDef) allowableIterator.next();
            
            // Keys are interned so that equal keys from different lookups share one instance. The
            // caches and the duplicate removal in _getCreatableChildrenXmlKeys compare these keys.
            XmlKey elementKey =
                DerivedXmlKey.createElementKey(getContext().getGrammarResolver(), parentKey, childElement)
                .intern();
            
            // Abstract definitions still get a key, because their fixed-attribute variants and
            // pseudo keys below are derived from it. Only the abstract key itself is left out of
            // the list.
            if (!childElement.isAbstract())
            {
                creatableKeys.add(elementKey);
            }

            // Add an entry in the list for each fixed attribute element def.
            Collection fixedDefs =  grammarResolver.getFixedAttributeElementDefs(childElement);
            if (!fixedDefs.isEmpty())
            {
                Iterator iter = fixedDefs.iterator();
                while (iter.hasNext())
                {
                    FixedAttributeElementDef fe = (FixedAttributeElementDef) iter.next();
                    QualifiedName feName = fe.getQualifiedName();
                    // The fixed-attribute variant replaces only the last step of the element path.
                    // For example, the path [a, b] with variant b' becomes [a, b'], so the parent
                    // chain is kept.
                    ArrayList elementQNamePath = new ArrayList(elementKey.getElementQNamePath());
                    elementQNamePath.set(elementQNamePath.size() - 1, feName);
                    XmlKey feKey = ImmutableXmlKey.createElementKey(elementQNamePath);
                    if (isXmlKeyCreatableInMenu(null, parentKey, feKey))
                    {
                        creatableKeys.add(feKey);
                    }
                }
            }              
            // Pseudo keys supplied by the evaluator are added for every child definition, abstract
            // or not.
            Iterator pseudoKeys = _evaluator.getPseudoXmlKeys(elementKey).iterator();
            while (pseudoKeys.hasNext())
            {
                XmlKey pseudoKey = (XmlKey) pseudoKeys.next();
                if (isXmlKeyCreatableInMenu(null, parentKey, pseudoKey))
                {
                    creatableKeys.add(pseudoKey);
                }
            }        
        }
        // The list was sized for one key per definition, but fixed-attribute and pseudo keys can
        // make it grow, and abstract definitions can leave it shorter. Trimming keeps the cached
        // list compact.
        creatableKeys.trimToSize();
        return creatableKeys;
    }

    /**
     * @param parentKey - the parent
     * @param parentDef - the childElement's parent
     * @param qname - the prefixed string representation of the element
     * @return  - an XmlKey for the childElement
     */
    protected XmlKey createXmlKeyFromString(XmlKey parentKey, ElementDef parentDef, String qname)
    {
        GrammarResolver grammarResolver = getContext().getGrammarResolver();
        
        int indexOfColon = qname.indexOf(':');
        // This assumes the name is prefixed. With no colon, indexOf gives -1 and substring(0, -1)
        // throws.
        String prefix = qname.substring(0, indexOfColon);
        
        String namespaceURI = getNamespaceURIFromPrefix(prefix);

        String localName = qname.substring(indexOfColon + 1);

        QualifiedName elementQName = QualifiedName.getQualifiedName(namespaceURI, localName);
        ElementDef currChildDef = parentDef.getElementDefByName(elementQName);
        
        XmlKey elementKey;
        // A child defined by the parent gets a key derived under the parent key. An unknown child
        // gets a standalone key holding just its QName.
        if (currChildDef != null)
           elementKey = DerivedXmlKey.createElementKey(grammarResolver, parentKey, elementQName);
        else                    
           elementKey = ImmutableXmlKey.createElementKey(elementQName);
        elementKey = elementKey.intern();
        return elementKey;
    }

    protected List getPreferredChildrenXmlKeysImpl(Node parentNode, XmlKey parentKey)
    {
        if (parentKey == null)
            parentKey = getNodeXmlKey(parentNode);

        // Attribute keys cannot have preferred children.
        if (parentKey == null || parentKey.getAttributeQName() != null)
        {
            return Collections.EMPTY_LIST; 
        }
                        
        List preferredChildrenNames = getPreferredChildrenImpl(parentNode, parentKey);
        if (preferredChildrenNames != null && !preferredChildrenNames.isEmpty())
        {
            List preferredChildrenKeys = new ArrayList(preferredChildrenNames.size());

            // This cast requires the parent key to resolve to an element definition whenever
            // preferred children are listed.
            ElementDef parentDef = (ElementDef) getGrammarComponent(parentKey);
                    
            GrammarResolver grammarResolver = getContext().getGrammarResolver();
                
            for (Iterator iter = preferredChildrenNames.iterator(); iter.hasNext();)
            {           
                String preferredChildName = (String) iter.next();
                // Blank names in the metadata list are skipped.
                if (preferredChildName.equals(""))
                    continue; // Skip blank names.

                int indexOfColon = preferredChildName.indexOf(':');
                // As in createXmlKeyFromString, every name is taken to be "prefix:local".
                String prefix = preferredChildName.substring(0, indexOfColon);
                
                String namespaceURI = getNamespaceURIFromPrefix(prefix);

                String localName = preferredChildName.substring(indexOfColon + 1);

                QualifiedName elementQName = QualifiedName.getQualifiedName(namespaceURI, localName);
                ElementDef currChildDef = parentDef.getElementDefByName(elementQName);
                
                XmlKey elementKey;
                if (currChildDef != null)
                   elementKey = DerivedXmlKey.createElementKey(grammarResolver, parentKey, elementQName);
                else                    
                   elementKey = ImmutableXmlKey.createElementKey(elementQName);
                elementKey = elementKey.intern();

               preferredChildrenKeys.add(elementKey);
            }

            return preferredChildrenKeys;
        }
        else
        {
           preferredChildrenNames = Collections.EMPTY_LIST;
        }

        return preferredChildrenNames;
    }

    protected void validateValueImpl(Node node, XmlKey nodeKey, Node ownerNode, Object newValue) throws Exception
    {
        String stringValue = newValue == null ? "" : newValue.toString();
        // An empty or null value on a required node is refused before any type check. null is
        // treated as "" for every later step.
        if ("".equals(stringValue) && isRequired(nodeKey, ownerNode))
        {
            throw new IllegalArgumentException("Required attributes cannot be set to null.");
        }
        SimpleType simpleType = getModifiedSimpleType(node, nodeKey, newValue);
        if (simpleType != null)
        {
            simpleType.validateValue(stringValue);
        }
        RefInfo ri = getRefInfo(nodeKey);
        // Reference checking runs only for error level 0.
        if (ri != null && ri.getErrorLevel() == 0)
        {
            ri.validate(getContext(), node, newValue);
        }
        VetoableChangeListener vcl = getValidator(nodeKey);
        if (vcl != null)
        {
            String propertyName = getPropertyNameImpl(node, nodeKey);
            // The veto event carries both the raw value and its string form, with the owner node
            // as the source. Validators see the property under the same name that getPropertyName
            // reports.
            PropertyChangeEvent e = new ContextualPropertyChangeEvent(ownerNode,
                                                                      propertyName,
                                                                      newValue,
                                                                      stringValue,
                                                                      getContext());
            vcl.vetoableChange(e);
        }
    }

    protected boolean setAttributeEmptyStringImpl(Attr attribute, Object newValue)
    {
        // The required check runs first, so a required attribute is never removed or blanked.
        if (isRequired(attribute, attribute.getOwnerElement()))
        {
            throw new IllegalArgumentException(getContext().getTranslatedString("RESOLVER.REQUIRED_ERROR"));
        }
        XmlKey key = getNodeXmlKey(attribute);
        Element owner = attribute.getOwnerElement();
        AttributeSetter as = getAttributeSetter(key);
        if (as != null)
        {
            // The attribute setter decides how to store an empty string. Without a setter the
            // attribute is removed, not set to "".
            return as.setAttribute(getContext(), key, attribute, owner, "");
        }
        owner.removeAttributeNS(attribute.getNamespaceURI(), DomUtils.getLocalName(attribute));
        return true;
    }

    protected boolean setNodeEmptyStringImpl(Node node, Object newValue)
    {
        Node parent = node.getParentNode();
        if (isRequired(node, parent))
        {
            throw new IllegalArgumentException(getContext().getTranslatedString("RESOLVER.REQUIRED_ERROR"));
        }
        parent.removeChild(node);
        return true;
    }

    // Synchronizes oldNode with newNode through DomUtils.syncNode; the
    // keys are not used here.
    protected void syncNodeImpl(Node oldNode, Node newNode, XmlKey key, XmlKey hint)
    {
         try
         {
            DomUtils.syncNode(oldNode, newNode);
         }
         catch (Exception e)
         {
            getModel().getLogger().log(Level.SEVERE, "Error calling syncNode", e);
         }
    }

    protected void handleModelInvalidateEvent(XmlModelEvent event)
    {
    }


    protected void handleModelChangeEvent(XmlModelEvent event)
    {
    }

    /**
     * Tell whether the given grammar should be displayed in the Palette.
     * Return true by default.
     * @return true if the given grammar should be displayed  in the palette
     */
    protected boolean isPaletteDisplayedForGrammarImpl(Grammar g)
    {
        return true;
    }

    /**
     * Tell whether the Palette should contain an "All" page for the
     * given grammar. Return true by default.
     * @return true if the palette's "All" page should be displayed
     *        for the given grammar; false otherwise.
     */
    protected boolean isAllPalettePageDisplayedForGrammarImpl(Grammar g)
    {
        return true;
    }

    /**
     * Tell whether the Palette should contain a "Preferred" page.
     * Return true by default
     * @return true if the Palette's "Preferred" page is enabled.
     */
    protected boolean isPreferredPalettePageEnabledImpl()
    {
        return true;
    }

    /**
     * Whether nodes of the key's type can have children: elements,
     * documents and document fragments.
     * @param key the XmlKey for the node.
     * @return true if the node can have children.
     */
    protected boolean allowsChildrenImpl(XmlKey key, Node node)
    {
        short nodeType = key.getNodeType();
        // Only elements, documents and fragments can hold children.
        return
            nodeType == Node.ELEMENT_NODE ||
            nodeType == Node.DOCUMENT_NODE ||
            nodeType == Node.DOCUMENT_FRAGMENT_NODE
            ;
    }


    /**
     * @param xmlKey the key of the element whose attributes are in question
     * @return the list of non-deprecated attribute keys of the element
     */
    protected List createAttributeKeys(XmlKey xmlKey)
    {
        List attributeKeys = Collections.EMPTY_LIST;

        // This cast assumes the key resolves to an element definition or to nothing.
        ElementDef schemaElement = (ElementDef) getGrammarComponent(xmlKey);
        if (schemaElement != null)
        {
            Collection attributeDefs = (Collection)
                schemaElement.getAttributeDefs();
            int attrCount = attributeDefs.size();
            if (attrCount > 0)
            {
                attributeKeys =
                    new ArrayList(attrCount);

                GrammarResolver grammarSource = getContext().getGrammarResolver();

                for(Iterator attrDefs = attributeDefs.iterator(); attrDefs.hasNext(); )
                {
                    AttributeDef currDef = (AttributeDef) attrDefs.next();
                    XmlKey attrKey;
                    attrKey = DerivedXmlKey.createAttributeKey(grammarSource, 
                                                               xmlKey, 
                                                               currDef.getQualifiedName()).
                        intern();
                    
                    // Deprecated attributes are left out of the attribute list.
                    if (!isDeprecated(attrKey))
                        attributeKeys.add(attrKey);
                }
                return attributeKeys;
            }
        }
        return attributeKeys;
    }

    /**
     * Creates a set of virtual attributes: the single simple-type child
     * elements found in the grammar, adjusted by the metadata (see
     * _addVirtualAttrKeysFromMetadata).  The implementation
     * of this method may be subclassed if needed.
     */
    protected Set createVirtualAttributeKeys(XmlKey elementKey)
    {
        Set virtualAttrKeys = Collections.EMPTY_SET;
        GrammarComponent grammarComponent = getGrammarComponent(elementKey);
        if (grammarComponent instanceof ElementDef)
        {
            ElementDef parentDef = (ElementDef) grammarComponent;
            Type type = parentDef.getType();
            if (type instanceof ComplexType)
            {
                ComplexType complexType = (ComplexType) type;
                ContentGroup group = complexType.getContentGroup();                
                if (group != null)
                {
                    // A fresh HashSet is made here because the metadata pass below both adds and
                    // removes keys. The shared EMPTY_SET can't be changed.
                    virtualAttrKeys = new HashSet();
                    
                    // fill the map with single child elemets
                    LinkedHashMap virtualAttrDefMap = new LinkedHashMap();
                    _addVirtualAttributesInGroup(group, virtualAttrDefMap);

                    // pull the single child elements up to the top level
                    for (Iterator iter = virtualAttrDefMap.values().iterator(); iter.hasNext();)
                    {
                        List list = (List) iter.next();
                        // A QName that appears more than once in the content model is ambiguous,
                        // so it is not promoted to a virtual attribute.
                        if (list.size() == 1)
                        {
                            ElementDef vaDef = (ElementDef) list.get(0);
                            XmlKey vaKey = DerivedXmlKey.createElementKey(getContext().getGrammarResolver(),
                                                                          elementKey,
                                                                          vaDef);                                    
                            virtualAttrKeys.add(vaKey);
                        }
                    }

                    // Look in the metadata for additional virtual
                    // attributes that cant be derived from the grammar.
                    _addVirtualAttrKeysFromMetadata(elementKey, parentDef, virtualAttrKeys);          
                    return virtualAttrKeys;
                }
            }
        }
        return virtualAttrKeys;
    }

    /**
     * For each single-occurrence simple-type element def without a
     * substitution group found in the group tree, add it to the
     * passed-in map.  Indexing is by QName; each value is a List of the
     * defs using that qname.  This method calls itself in the
     * depth-first search.
     */
    private void _addVirtualAttributesInGroup(ContentGroup group, LinkedHashMap virtualAttrDefMap)
    {
        // Choice groups are not searched.
        if (group != null && group.getMaxOccurs() == 1 && group.getVariety() != ContentGroup.CHOICE)
        {
            Collection particles = group.getComponents();
            Iterator iter = particles.iterator();
            while (iter.hasNext())
            {
                Object p = iter.next();
                if (p instanceof ElementDef)
                {
                    ElementDef pDef = (ElementDef) p;
                    // Only single, simple-typed elements qualify. Elements with a non-empty
                    // substitution group are skipped, because the actual element name may vary.
                    if (TypeUtils.isSimpleTypeElement(pDef) && pDef.getMaxOccurs() == 1)
                    {
                            
                        SubstitutionGroup substGroup = pDef.getSubstitutionGroup();
                        if (substGroup != null && !substGroup.isEmpty())
                        {
                            continue;
                        }
                        QualifiedName qName = pDef.getQualifiedName();
                        List list = (List) virtualAttrDefMap.get(qName);
                        if (list == null)
                        {
                            list = new ArrayList(1);
                            virtualAttrDefMap.put(qName, list);
                        }
                        list.add(pDef);
                    }
                }
                else if (p instanceof ContentGroup)
                {
                    _addVirtualAttributesInGroup((ContentGroup) p, virtualAttrDefMap);
                }
        
            }
        }
    }

    
    /**
     * Adds or removes virtual attributes according to the metadata
     * @param virtualAttrKeys a non null set of virtual attribute keys to update
     */
    private void _addVirtualAttrKeysFromMetadata(XmlKey elementKey, ElementDef elementDef, Set virtualAttrKeys)
    {
        Collection possibleChildDefs = elementDef.getElementDefs();
        Iterator iter = possibleChildDefs.iterator();
        while (iter.hasNext())
        {
            ElementDef childDef = (ElementDef) iter.next();
            XmlKey childKey = DerivedXmlKey.createElementKey(getContext().getGrammarResolver(),
                                                             elementKey,
                                                             childDef);                        
            _checkKeyForVirtualAttrMetadata(childKey, virtualAttrKeys);
            _checkFixedAttrsForVirtualAttrMetadata(childKey, childDef, virtualAttrKeys);
        }
    }
    
    private void _checkKeyForVirtualAttrMetadata(XmlKey childKey,
                                                 Set virtualAttrKeys)
    {
        Boolean ret = XmlMetadataMethods.isTextTreatedAsVirtualAttribute(_evaluator, childKey, null);
        // An explicit metadata flag can add or remove a grammar-derived key. Without that flag,
        // having a data source is enough to add the key.
        if (ret != null)
        {
            if (ret.booleanValue())
            {
                virtualAttrKeys.add(childKey);
            }
            else
            {
                virtualAttrKeys.remove(childKey);
            }
        }
        else
        {
            String vaSource = XmlMetadataMethods.getVirtualAttributeDataSource(_evaluator, childKey, null);
            if (vaSource != null)
            {
                virtualAttrKeys.add(childKey);
            }
        }
    }
    
    private void _checkFixedAttrsForVirtualAttrMetadata(XmlKey childKey, ElementDef childDef, Set virtualAttrKeys)
    {
        GrammarResolver resolver = getContext().getGrammarResolver();
        if (resolver.hasFixedAttributeElementDefs(childDef))
        {
            Collection c = resolver.getFixedAttributeElementDefs(childDef);
            Iterator iter = c.iterator();
            while (iter.hasNext())
            {
                FixedAttributeElementDef faed = (FixedAttributeElementDef) iter.next();
                QualifiedName feName = faed.getQualifiedName();
                // Each fixed-attribute variant of the child is checked under its own key. The last
                // step of the child's path is swapped for the variant name.
                ArrayList elementQNamePath = new ArrayList(childKey.getElementQNamePath());
                elementQNamePath.set(elementQNamePath.size() - 1, feName);
                XmlKey faXmlKey = ImmutableXmlKey.createElementKey(elementQNamePath);
                _checkKeyForVirtualAttrMetadata(faXmlKey, virtualAttrKeys);
            }
        }
    }

    protected class DefaultValidatorCallback
        extends BaseValidatorCallback
    {
        private static final int _WARNING_MD_NODE_DEPRECATED = 120;
        private static final int _WARNING_MD_NODE_UNTRANSLATED = 121;
        private static final int _WARNING_MD_MISSING_ATTRIBUTE = 122;

        protected DefaultValidatorCallback()
        {
            _keyToWarnableAttrKeys = new HashMap();    
        }

        public final void validateDocument(Document d, ErrorHandler eh)
        {
            ValidatorCallback vc = _getValidatorCallback(d);
            if (vc != null)
            {
                vc.validateDocument(d, eh);
            }
            validateDocumentHook(d, eh);
        }

        public final void validateElement(Element e, ErrorHandler eh)
        {
            _checkDeprecation(e, eh);
            XmlKey key = XmlMetadataResolver.this.getNodeXmlKey(e);
            Collection attrKeysToCheck = (Collection) _keyToWarnableAttrKeys.get(key);
            if (attrKeysToCheck == null)
            {
                List checkKeys = null;
                List l = XmlMetadataResolver.this.getAttributeKeys(key);                
                for (Iterator attrKeys = l.iterator(); attrKeys.hasNext(); )
                {
                    XmlKey attrKey = (XmlKey) attrKeys.next();
                    if (XmlMetadataResolver.this.isWarnIfNotSpecified(attrKey))
                    {
                        if (checkKeys == null)
                        {
                            checkKeys = new ArrayList();
                        }
                        checkKeys.add(attrKey);
                    }
                }
                // The per-key cache stores EMPTY_LIST for elements with no warnable attributes.
                // The scan of attributes therefore runs at most once per key until the callback is
                // replaced.
                attrKeysToCheck = checkKeys == null ? Collections.EMPTY_LIST : checkKeys;
                _keyToWarnableAttrKeys.put(key, attrKeysToCheck);
            }
            
            for (Iterator checkableKeys = attrKeysToCheck.iterator();
                 checkableKeys.hasNext(); )
            {
                XmlKey attrKey = (XmlKey) checkableKeys.next();
                QualifiedName attrQName = attrKey.getAttributeQName();
                // The presence test is namespace-aware and uses the local name, so a prefixed
                // attribute still matches.
                if (!e.hasAttributeNS(attrQName.getNamespace(), attrQName.getName()))
                {
                    warning(eh,
                            _WARNING_MD_MISSING_ATTRIBUTE,
                            "Attribute " + attrQName.getName() + " is missing.",
                            e);
                }
            }
            
            ValidatorCallback vc = _getValidatorCallback(e);
            if (vc != null)
            {
                vc.validateElement(e, eh);
            }
            validateElementHook(e, eh);
        }

        public final void validateAttribute(Attr a, ErrorHandler eh)
        {
            _checkDeprecation(a, eh);
            if (XmlMetadataResolver.this.isTranslatable(a))
            {
                TranslationsProvider trProv = XmlMetadataResolver.this.getTranslationsProvider(a);
                if (trProv != null)
                {
                    // Providers of the base type get the resolver's context attached before use,
                    // since isTranslated may depend on it.
                    if (trProv instanceof BaseTranslationsProvider)
                    {
                        ((BaseTranslationsProvider) trProv).__ensureContextAttached(XmlMetadataResolver.this.getContext());
                    }
                    XmlKey key = XmlMetadataResolver.this.getNodeXmlKey(a);
                    if (!trProv.isTranslated(a, key))
                    {
                        warning(eh,
                                _WARNING_MD_NODE_UNTRANSLATED,
                                "Attribute is not from a translatable resource.",
                                a
                                );
                    }
                }
            }
            ValidatorCallback vc = _getValidatorCallback(a);
            if (vc != null)
            {
                vc.validateAttribute(a, eh);
            }
            validateAttributeHook(a, eh);
        }

        protected void validateDocumentHook(Document d, ErrorHandler eh) {}
        protected void validateElementHook(Element e, ErrorHandler eh) {}
        protected void validateAttributeHook(Attr a, ErrorHandler eh) {}

        private void _checkDeprecation(Node n, ErrorHandler eh)
        {
            // Deprecation means a non-empty message, and that message becomes the warning text.
            if (XmlMetadataResolver.this.isDeprecated(
                XmlMetadataResolver.this.getNodeXmlKey(n)))
            {
                warning(eh,
                        _WARNING_MD_NODE_DEPRECATED,
                        XmlMetadataResolver.this.getDeprecated(XmlMetadataResolver.this.getNodeXmlKey(n)),
                        n);
            }
        }

        private ValidatorCallback _getValidatorCallback(Node n)
        {
            ValidatorCallback vc = XmlMetadataResolver.this.getValidatorCallback(n);
            // Delegate callbacks of the base type get the context attached on every lookup before
            // they are used.
            if (vc != null && vc instanceof BaseValidatorCallback)
            {
                ((BaseValidatorCallback) vc).__ensureContextIsAttached(XmlMetadataResolver.this.getContext());
            }
            return vc;
        }

        private HashMap _keyToWarnableAttrKeys;
    }
    

    //Two listeners----------------------------------------------------------------------
    private class Listener extends XmlModelAdapter
    {
        public void invalidate(XmlModelEvent event)
        {
            handleModelInvalidateEvent(event);
        }

        public void modelChanged(XmlModelEvent e)
        {
            handleModelChangeEvent(e);            
        }
    }

    private class GramListener extends GrammarResolverAdapter
    {
        public void invalidate(GrammarResolverEvent e)
        {
            _clearCache();
        }
        
    }
  
    private void _clearCache()
    {
        // The grammar invalidated, so every key-derived cache is dropped. The static icon cache
        // and the per-callback warnable-attribute cache are not cleared here.
        _favoriteProperties.clear();
        _availableAttributeKeys.clear();
        _cachedVirtualAttrKeys.clear();
        _creatableKeys.clear();
        _nsToTopLevelKeyList.clear();
    }

    /**
     * Gets the node type from the node if given, else from the key;
     * Short.MAX_VALUE if neither is given.
     */
    protected final short getNodeType(XmlKey key, Node node)
    {
        if (node != null)
            return node.getNodeType();
        if (key != null)
            return key.getNodeType();
        // This equals Short.MAX_VALUE, a value outside every DOM node type. Switch statements on
        // it fall to their default branches.
        return 32767;
    }

    private int _intValue(Number obj, int defaultValue)
    {
        if (obj == null)
            return defaultValue;
        return obj.intValue();
    }

    private boolean _booleanValue(Boolean obj, boolean defaultValue)
    {
        if (obj == null)
            return defaultValue;
        return obj.booleanValue();
    }

    // The local name, followed by the fixed attribute value if there is one.
    private String _getDefaultShortDisplayName(Element element, XmlKey key)
    {
        String local = key.getLocalName();
        QualifiedName lastQName = key.getElementQName();
        String fixedAttrValue = lastQName.getAttributeValue();
        if (fixedAttrValue != null)
        {
            // A fixed-attribute element shows as "local - value". For example, an element "input"
            // fixed to "text" shows as "input - text".
            return _formatADashB(local, fixedAttrValue);
        }
        return local;
    }

    /**
     * Builds a display name of the form "name - favorite value", with the
     * favorite property's whitespace collapsed and, if truncate is set,
     * shortened to _FAV_PROP_MAX_LENGTH characters.
     */
    private String _getNameAndFavoriteProperty(Node node, boolean truncate)
    {
        String displayName;
        switch (node.getNodeType())
        {
        case Node.TEXT_NODE:
        case Node.COMMENT_NODE:
            displayName = "";
            break;
        case Node.DOCUMENT_TYPE_NODE:
            {
                DocumentType docType = (DocumentType) node;
                if (docType.getPublicId() != null)
                {
                    displayName = docType.getPublicId();
                }
                else if (docType.getSystemId() != null)
                {
                    displayName = docType.getSystemId();
                }
                else
                {
                    displayName = docType.getName();
                }
            }
            break;
        default:
            displayName = getShortDisplayName(node);
            break;
        }

        XmlKey nodeKey = getNodeXmlKey(node);
        String favoritePropertyValue = null;
        XmlKey favoriteProperty = getFavoriteProperty(nodeKey);
        // A fixed attribute favorite is already part of the display name.
        if (favoriteProperty != null && !favoriteProperty.equals(_getFixedAttribute(nodeKey)))
        {
            favoritePropertyValue = getFavoritePropertyValue(node);
            if (favoritePropertyValue != null)
            {
                // Runs of whitespace, including newlines, collapse to one space, so a value spread
                // over lines fits on one display line.
                Matcher matcher = _WHITESPACE_PATTERN.matcher(favoritePropertyValue);
                favoritePropertyValue = matcher.replaceAll(" ");
                favoritePropertyValue = favoritePropertyValue.trim();
                // Truncation keeps 22 characters and appends "...", so the result is exactly 25.
                // For example, a 30-character value becomes its first 22 characters plus "...".
                if (truncate && favoritePropertyValue.length() > _FAV_PROP_MAX_LENGTH)
                {
                    StringBuffer newFav = new StringBuffer(_FAV_PROP_MAX_LENGTH);
                    newFav.append(favoritePropertyValue.substring(0, _FAV_PROP_MAX_LENGTH - 3));
                    newFav.append("...");
                    favoritePropertyValue = newFav.toString();
                }
            }
        }

        boolean hasFavoriteProperty = favoritePropertyValue != null && favoritePropertyValue.length() > 0;
        boolean hasDisplayName = displayName != null && displayName.length() > 0;
        // With no display name, the favorite value is returned alone, and it may be null.
        if (!hasDisplayName)
        {
            return favoritePropertyValue;
        }
        if (hasFavoriteProperty)
        {
            return _formatADashB(displayName, favoritePropertyValue);
        }
        return displayName;
    }

    protected final boolean isFavoritePropertyFixedAttributeImpl(XmlKey key)
    {
        XmlKey fixedAttribute = _getFixedAttribute(key);
        if (fixedAttribute != null && fixedAttribute.equals(getFavoriteProperty(key)))
        {
            return true;
        }
        return false;
    }

    // The key of the element's fixed attribute, or null if it has none.
    private XmlKey _getFixedAttribute(XmlKey key)
    {
        if (key.getNodeType() != Node.ELEMENT_NODE)
        {
            return null;
        }
        QualifiedName qName = key.getElementQName();
        if (qName.getAttributeValue() != null)
        {
            // The attribute key shares the element's full path and is named by the fixed attribute
            // on its last step.
            return ImmutableXmlKey.createAttributeKey(key.getElementQNamePath(), qName.getAttributeName());
        }
        return null;
    }

    private List _getTopLevelNonAbstractElementKeys(String namespace)
    {
        List keys = (List) _nsToTopLevelKeyList.get(namespace);
        if (keys == null)
        {
            Grammar grammar = getContext().getGrammarProvider().getGrammarForNamespace(namespace);
            if (grammar == null)
            {
                keys = Collections.EMPTY_LIST;
            }
            else
            {
                // The list is stored unmodifiable because it is cached per namespace and shared by
                // every caller. A namespace with no grammar caches the empty list, so the lookup
                // is not repeated until the cache is cleared.
                keys = CollectionUtils.createUnmodifiableList(
                           _getCreatableKeys(ImmutableXmlKey.createNamespaceKey(namespace),
                                             grammar.getElementDefs()));
            }
            _nsToTopLevelKeyList.put(namespace, keys);
        }
        return keys;
    }

    private static String _formatADashB(String first, String second)
    {
        return FastMessageFormat.formatMessage("{0} - {1}", first, second);
    }

    private boolean _isValidAllInsertion(Node containerNode, NodeList insertNodes, List insertKeys)
    {
        ElementDef containerDef = (ElementDef) getGrammarComponent(containerNode);
        Set allowedContents = new HashSet(containerDef.getElementDefs());
        NodeList currentChildren = containerNode.getChildNodes();
        boolean isValid = _isValidAllInsertionNodes(allowedContents, currentChildren);
        if (isValid)
        {
            isValid = insertKeys != null ?
                      _isValidAllInsertionKeys(allowedContents, insertKeys) :
                      _isValidAllInsertionNodes(allowedContents, insertNodes);
        }
        return isValid;
    }

    private boolean _isValidAllInsertionNodes(Set availableElementDefs, NodeList insertNodes)
    {
        int childCount = insertNodes.getLength();
        for (int i = 0; i < childCount; i++)
        {
            Node currentChild = insertNodes.item(i);
            GrammarComponent childGrammar = getGrammarComponent(currentChild);
            // Removing from the set means each allowed definition can be used once. A second child
            // with the same definition fails.
            if (!availableElementDefs.remove(childGrammar))
            {
                return false;
            }
        }
        return true;
    }

    private boolean _isValidAllInsertionKeys(Set availableElementDefs, List insertKeys)
    {
        int keyCount = insertKeys.size();
        for (int i = 0; i < keyCount; i++)
        {
            XmlKey currentKey = (XmlKey) insertKeys.get(i);
            GrammarComponent childGrammar = getGrammarComponent(currentKey);
            if (childGrammar == null)
            {
                childGrammar = getGrammarComponent(currentKey);
            }
            if (!availableElementDefs.remove(childGrammar))
            {
                return false;
            }
        }
        return true;
    }

    private static ContentGroup _getRealContentGroup(ContentGroup group)
    {
        // Wrapper groups that occur exactly once and hold one or two components are unwrapped down
        // to the inner group. With two components, the second one is followed.
        if (group != null && group.getMaxOccurs() == 1 && group.getMinOccurs() == 1)
        {
            group.getVariety();
            Collection contents = group.getComponents();
            if (contents.size() <= 2)
            {
                Iterator contentsIterator = contents.iterator();
                Object onlyChild = contentsIterator.next();
                if (contents.size() == 2)
                {
                    onlyChild = contentsIterator.next();
                }
                if (onlyChild instanceof ContentGroup)
                {
                    return _getRealContentGroup((ContentGroup) onlyChild);
                }
            }
        }
        return group;
    }

    /**
      * @param node the possibly required node
      * @param ownerNode the owner of the node, may be null
      * @return boolean whether the node is required
      */
    public final boolean isRequired(Node node, Node ownerNode)
    {
        XmlKey ownerKey = ownerNode == null ? null : getNodeXmlKey(ownerNode);
        return isRequiredImpl(node, getNodeXmlKey(node), ownerNode, ownerKey);
    }

   /**
      * @param attrKey the key of the possibly required value
      * @param ownerNode the owner node, may be null
      * @return boolean whether the value is isRequired
      */
    public final boolean isRequired(XmlKey attrKey, Node ownerNode)
    {
        XmlKey ownerKey = ownerNode == null ? null : getNodeXmlKey(ownerNode);
        return isRequiredImpl(null, attrKey, ownerNode, ownerKey);
    }

    /**
      * @param attrKey the key of the possibly required value
      * @param ownerKey the XmlKey for the owner of the node.
      * @return boolean whether the value is isRequired
      */
    public final boolean isRequired(XmlKey attrKey, XmlKey ownerKey)
    {
        return isRequiredImpl(null, attrKey, null, ownerKey);
    }

    protected boolean isRequiredImpl(Node node, XmlKey nodeKey, Node ownerNode, XmlKey ownerKey)
    {
        boolean required = false;
        GrammarComponent gc = getGrammarComponent(nodeKey);
        if (gc != null)
        {
            if (gc instanceof AttributeDef)
            {
                // For attributes, the attribute definition's own required flag decides.
                return ((AttributeDef) gc).isRequired();
            }
            else if (gc instanceof ElementDef)
            {
                ElementDef ed = (ElementDef) gc;

                // An element is required if it appears in the owner's
                // content model with a positive minOccurs.
                GrammarComponent ownerGrammar = getGrammarComponent(ownerKey);
                if (ownerGrammar instanceof ElementDef)
                {
                    ElementDef ownerDef = (ElementDef) ownerGrammar;
                    
                    if (ownerDef.getType() instanceof ComplexType)
                    {
                        ComplexType ct = (ComplexType) ownerDef.getType();
                        // An element is required only if it appears directly or nested in the
                        // owner's content group with a minOccurs above 0. The owner's grammar must
                        // be known for this.
                        if (_findDef(ct.getContentGroup(), ed))
                        {
                            required = ed.getMinOccurs() > 0;
                        }
                    }
                }
            }
            else
            {
                required = false;
            }
        }
        return required;
    }

    private boolean _findDef(ContentGroup group, ElementDef def)
    {
        
        // Choice groups are not searched.
        if (group == null || group.getVariety() == ContentGroup.CHOICE)
        {
            return false;
        }
        
        Collection c = group.getComponents();
        for (Iterator iter = c.iterator(); iter.hasNext();)
        {
            Object o = iter.next();
            // Definitions are compared by identity, so only the very same definition instance
            // counts as found.
            if (def == o)
            {
                return true;
            }
            else if (o instanceof ContentGroup && _findDef((ContentGroup) o, def))
            {
                return true;
            }
        }
        return false;
    }

    
    //***********************************
    // INSTANCE VARIABLES
    //***********************************    
    // The constructor guarantees that _evaluator is never null
    private MetadataEvaluator _evaluator;
    private AbstractModel _model;
    private HashMap _favoriteProperties = new HashMap();
    private HashMap _nsToTopLevelKeyList = new HashMap();

    //Stores list of attribute keys stored for an xmlKey
    private OptimisticHashMap _availableAttributeKeys = new OptimisticHashMap();
    private OptimisticHashMap _cachedVirtualAttrKeys = new OptimisticHashMap();
    private OptimisticHashMap _creatableKeys = new OptimisticHashMap();
    private String _dataPropertyName;
    private String _commentPropertyName;
    private String _textPropertyName;
    private String _generalGroupName;
    private String _xmlLangName;
    private String _cdataDescription;
    private String _commentDescription;
    private String _processingInstructionDescription;
    private String _textNodeDescription;

    private static Map _sAttributeValueProviders;

    private DefaultValidatorCallback _defaultValidatorCallback;

    private static List _sCreatableGlobalKeys =
        new UnmodifiableArrayList(new XmlKey[]
                         {
                             GlobalNodeTypeKey.CDATA_SECTION_KEY,
                             GlobalNodeTypeKey.COMMENT_KEY,
                             GlobalNodeTypeKey.PROCESSING_INSTRUCTION_KEY,
                             GlobalNodeTypeKey.TEXT_KEY
                         });
    private static List _sCommentAndPiKeys =
        new UnmodifiableArrayList(
            new XmlKey [] {
                GlobalNodeTypeKey.COMMENT_KEY,
                GlobalNodeTypeKey.PROCESSING_INSTRUCTION_KEY });
    
    /**
     * _UNSET_VALUE is a sentinel object. Use for identity comparison.
     */
    private static final Object _UNSET_VALUE = new Object();
    private static final OptimisticHashMap _sUrlIconMap = new OptimisticHashMap(101);

    private static final Pattern _WHITESPACE_PATTERN = Pattern.compile("[\\s]+");
    private static final int _FAV_PROP_MAX_LENGTH = 25;    
    private static final String _DEFAULT_NODE_ICON_LOCATION = "/oracle/bali/xml/metadata/icons/element.png";
    private static final String _DEFAULT_TEXT_ICON_LOCATION = "/oracle/bali/xml/metadata/icons/text.png";
    private static final String _DEFAULT_COMMENT_ICON_LOCATION = "/oracle/bali/xml/metadata/icons/comment.png";

    private boolean _isSelectionTransferableOrDeletable(boolean isTransfer)
    {
        Selection sel = getModel().getSelection();
        // An empty selection can be neither transferred nor deleted. Otherwise every selected node
        // must qualify.
        if (sel.isEmpty())
            return false;

        for (Iterator itor = sel.getSelectedNodes(); itor.hasNext(); )
        {
            Node curNode = (Node) itor.next();
            if (isTransfer)
            {
                if (!isTransferable(curNode))
                {
                    return false;
                }
            }
            else // delete
            {
                if (!isDeletable(curNode))
                {
                    return false;
                }
            }
        }

        return true;
    }
}
