package oracle.bali.xml.editor.insight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.parser.AttributeDeclarations;
import oracle.bali.xml.dom.buffer.parser.ElementDeclaration;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclaration;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclarations;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.editor.insight.data.TextItem;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.util.AttributeValueUtils;
import oracle.javatools.buffer.ReadTextBuffer;

/**
 * Insight utility methods.
 */
public final class InsightUtils 
{
    public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
    public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
    /**
     * Determines the ElementDef based on the current point in the hierarchy
     * data passed in.
     * 
     * @param provider The grammar provider.
     * @param elements The list of element declarations.
     * @param endIndex The last index to consider in the element declaration list.
     *
     * @return The element definition.
     */
    public static ElementDef getElementDef(GrammarProvider provider, 
                                           List elements, int endIndex) 
    {
        // Walks the ancestor chain from the root down to endIndex, resolving each element against
        // its parent's definition first and falling back to the grammar registered for its
        // namespace.
        ElementDef currElementDef = null;
        ElementDef prevElementDef = null;
        // endIndex is inclusive and must be less than elements.size(). If endIndex is negative the
        // loop is skipped and null is returned.
        for (int ii = 0; ii <= endIndex; ii++)
        {
          // Reset each pass so a level that cannot be resolved yields null, and that null is
          // carried into the next level as its parent.
          currElementDef = null;
          ElementDeclaration decl = (ElementDeclaration)elements.get(ii);
          ResolvedName resolvedName = decl.getResolvedName();
          if (resolvedName != null)
          {
            String uri = resolvedName.getNamespace();
            String localName = resolvedName.getLocalName();
            if (localName != null)
            {
             // search the previous element definition for the element name
             if (prevElementDef != null)
             {
              currElementDef = prevElementDef.getElementDefByName(uri, 
                                                                   localName);
             }
             if ( currElementDef == null )
             {
                Grammar g = provider.getGrammarForNamespace( uri );
                if ( g != null )
                {
                   currElementDef = g.getElementDefByName( localName );
                }
             }

            }
          }
          // Once a level is null, every deeper level can be found only through its namespace
          // grammar, because there is no parent definition to search.
          prevElementDef = currElementDef;
        }
        return prevElementDef;
    }


    /**
     * Gets the prefix string for the namespace.
     * 
     * @param nsData The namespace data.
     * @param namespace The namespace uri string.
     * @return The qualified name prefix.
     */
    public static String getPrefix(NamespaceDeclarations nsData, String namespace)
    {
        // Null namespace gives a null prefix. When several declarations share the namespace, the
        // first one the collection's iterator yields wins.
        String prefix = null;
        if (namespace != null)
        {
            Collection currDecls = nsData.getPrefixDeclarations();
            Iterator iter = currDecls.iterator();
            //go through the namespace declarations to match the namespace
            while (iter.hasNext())
            {
                NamespaceDeclaration decl = (NamespaceDeclaration) iter.next();
                if (namespace.equals(decl.getNamespace()))
                {
                    prefix = decl.getPrefix();
                    break;
                }
            }
        }
        return prefix;
    }


    /**
     * Determines the attribute index position from the caret 
     * position. 
     * 
     * @param attrDecls The attribute declarations.
     * @param caretPos The caret position.
     * @return The attribute index position, -1 if not found.
     */
    public static int getAttributeAtCaretPosition(
                      AttributeDeclarations attrDecls, 
                      int caretPos)
    {
      // Offsets are compared inclusively at both ends, so a caret sitting right after an
      // attribute's last character still counts as inside it. If two attributes touch, the lower
      // index wins.
      int index = -1;
      AttributeLocator attrLoc = null;
      int numAttrs = attrDecls.getLength();
      for (int ii = 0; ii < numAttrs; ii++)
      {
        attrLoc = attrDecls.getLocator(ii);
        if (caretPos >= attrLoc.getStartOffset() && 
            caretPos <= attrLoc.getEndOffset())
        {
          index = ii;
          break;
        }
      }

      return index;
    }
    

    /**
     * Finds all existing attributes for the element declaration.
     * 
     * @param elemDecl The element declaration.
     * @param caretPos The caret position in the text buffer.
     * @return An attribute set.
     */
    public static Set getExistingAttributes(ElementDeclaration elemDecl,
                                            int caretPos)
    {
      Set attributes = new HashSet( 11 );
      // walk through the existing attributes in the document     
      AttributeDeclarations attrDecls = elemDecl.getAttributeDeclarations();

      int numAttrs = attrDecls.getLength();
      for (int ii = 0; ii < numAttrs; ii++)
      {
        AttributeLocator attrLoc = attrDecls.getLocator(ii); 
        // Skips the attribute under the caret, presumably the one being typed, so it is not
        // reported as already present.
        if (caretPos < attrLoc.getStartOffset() || 
            caretPos > attrLoc.getEndOffset())
        {
          ResolvedName attrName = attrDecls.getResolvedName(ii); 
          if (attrName != null)
          {
            String uri = attrName.getNamespace();
            String localName = attrName.getLocalName();
            // Attributes with a null or empty local name are left out of the set.
            if (localName != null && localName.length() > 0)
            {
              attributes.add(QualifiedName.getQualifiedName(uri, localName));
            }
          }
        }
      }
      
      return attributes;
    }


    /**
     * From the given collection of attribute definitions, get the
     * list of required AttributeDefs.
     * 
     * @param attributeDefs The collection of attribute definitions.
     * 
     * @return The list of required attribute definitions.
     */
    public static ArrayList getRequiredAttributeDefs(
    	                Collection attributeDefs) 
	{
    
	  // Always returns a list, never null; it is empty when attributeDefs is null.
	  ArrayList requiredAttributeDefs = new ArrayList(1);
      if (attributeDefs != null)
      {   
		  // Copied into a list so the definitions can be read by index; order follows the
		  // collection's iterator.
		  ArrayList attArray = new ArrayList(attributeDefs);
          for (int i = 0; i < attArray.size(); i++)
          {
            AttributeDef anAttributeDef = (AttributeDef)attArray.get(i);
            if (anAttributeDef.isRequired())
            {
              requiredAttributeDefs.add(anAttributeDef);
            }
            
          }
          return requiredAttributeDefs;
      }     
      return requiredAttributeDefs;            
    }

    /**
     * Returns the common text, or the prefix text between two strings. 
     * 
     * <p>For instance: "adam" and "ashe" will return "a", "adam" and "advert" 
     * return "ad". If there is no common text between the two
     * strings the empty string "" is returned. 
     * 
     * @param text1 The first string.
     * @param text2 The second string.
     * 
     * @return The common prefix string.
     */
    public static String getCommonPrefix(String text1, 
                                         String text2)
    {
      String commonStr = null;
      // Both arguments must be non-null. If one string is a prefix of the other, the shorter
      // string is returned whole, e.g. "ab" and "abc" give "ab".
      int minLength = Math.min(text1.length(), text2.length());

      for (int ii = 0; ii < minLength; ii++)
      {
        if (text1.charAt(ii) != text2.charAt(ii))
        {
          commonStr = text1.substring(0, ii);
          break;
        }
      }
    
      if (commonStr == null)
      {
        commonStr = text1.substring(0, minLength);
      }
      return commonStr;
    }


    /**
     * Gets the text from the text buffer at the given offsets. 
     * 
     * <p>If the characters are null at the offsets an empty string
     * is returned. 
     * 
     * @param textBuffer The text buffer to use.
     * @param startOffset The starting offset to get characters.
     * @param endOffset The ending offset to get characters.
     * 
     * @return The String value of the characters from the text 
     * buffer.
     */
    public static String getBufferText( ReadTextBuffer textBuffer, int startOffset, int endOffset )
    {
      String bufferText = ""; // empty string

      // endOffset is exclusive; for example, offsets 4 and 9 read 5 characters.
      int length = endOffset - startOffset;

      char[] chars = textBuffer.getChars( startOffset, length );
      
      // A null or zero-length result from the buffer yields "", never null.
      if( (chars != null) && (chars.length > 0) ) 
      {
        bufferText = new String( chars );
      }
      
      return( bufferText );
    }
    
    /**
     * Gets all the attribute enumerations values and puts them in
     * the given set.
     * 
     * @param attrDef The attribute definition.
     * @param map The set to add values to.
     */
    public static void getAttributeValues(AttributeDef attrDef, 
                                          TreeSet map)
    {
      // Items go into a TreeSet, so duplicate values collapse and the result is kept in the set's
      // sort order.
      Set values = AttributeValueUtils.getAttributeValues(attrDef);
      Iterator iter = values.iterator();
      while (iter.hasNext())
      {
        String nextValue = (String)iter.next();
        TextItem valueItem = new TextItem(nextValue);
        map.add(valueItem);
      }
    }


    private InsightUtils()
    {
    }
    
}
