package oracle.bali.xml.util;

import java.text.Collator;
import java.util.Comparator;

import oracle.bali.xml.metadata.XmlKey;

/**
 * A Comparator for sorting XmlKeys. This implementation will sort as follows:
 * <br>
 * <ul>
 * <li>node type</li>
 * <li>namespace</li>
 * <li>local name</li>
 * </ul>
 * <br>
 * Prefixes are not taken into account.
 */
public class XmlKeyComparator implements Comparator
{  
   /**
    * Constructs an XmlKeyComparator. This XmlKeyComparator will use a Collator
    * retrieved from <code>Collator.getInstance()</code> (i.e. the default 
    * Locale). Use <code>XmlKeyComparator(Collator)</code> to use a custom 
    * Collator.
    */
   public XmlKeyComparator()
   {
     this(null);
   }

   /**
    * Constructs an XmlKeyComparator with a user-supplied Collator.
    */
   public XmlKeyComparator(Collator collator)
   {
     if (collator ==  null)
     {
       collator = Collator.getInstance();
     }

     _collator = collator;
   }

   /**
    * Compares key1 with key2. Objects that are not of type XmlKey
    * will be placed after the XmlKeys, and all non-XmlKey objects compare
    * as equal to each other. Nodes that have the same local name but different
    * namespace or vice versa are sorted according to node type and namespace.
    */
   public int compare(Object key1, Object key2)
   {
     if ((key1 instanceof XmlKey) && (key2 instanceof XmlKey))
     {
       XmlKey xmlKey1 = ((XmlKey)key1);
       XmlKey xmlKey2 = ((XmlKey)key2);

       // Keys of different node types never compare by name; only their type numbers are used.
       if (xmlKey1.getNodeType() == xmlKey2.getNodeType())
       {
         String namespace1 = xmlKey1.getNamespace();
         String namespace2 = xmlKey2.getNamespace();
                  
         // The namespaces do not have to be equal in order to be sorted 
         // by name. Here we consider only the object identity of the 
         // namespace variables. This means that namespace1 and namespace2
         // will compare equal to each other only when they both point to
         // null or point to the same String.
         if (namespace1 == namespace2)
         {
           return _collator.compare(xmlKey1.getLocalName(),
                                    xmlKey2.getLocalName());
         }
         // One of the namespaces is null, and the other is not
         // null namespaces sort lower than non-null namespaces
         else if (namespace1 == null || namespace2 == null)
         {
           if (namespace1 != null)
           {
             // A non-null namespace sorts after a null one, so keys without a namespace come
             // first.
             return 1;
           }
           else
           {
             return -1;
           }
         }
         else
         {
           // Locale-sensitive collation, not String.compareTo, decides both namespace and
           // local-name order.
           int namespaceComparisonResult = _collator.compare(namespace1, 
                                                             namespace2);
           if (namespaceComparisonResult == 0)
           {
             return _collator.compare(xmlKey1.getLocalName(),
                                      xmlKey2.getLocalName());
           }
           else
           {
             return namespaceComparisonResult;
           }           
         }
       }

       // Subtracting node types is safe from overflow because node types are small short values.
       return (xmlKey1.getNodeType() - xmlKey2.getNodeType());
     }

     // A mix of key and non-key sorts the XmlKey first; two non-keys compare equal.
     if (key1 instanceof XmlKey)
     {
       return -1;
     }

     if (key2 instanceof XmlKey)
     {
       return 1;
     }

     return 0;
   }

   public boolean equals(Object obj)
   {
     // Any two instances count as equal regardless of their collator, even though their sort order
     // may differ.
     return (obj instanceof XmlKeyComparator);
   }

   private Collator _collator;
}
