package oracle.bali.xml.util;

import java.text.Collator;
import java.util.Comparator;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlMetadataResolver;

/**
 * A Comparator for sorting XmlKeys. This implementation will use the
 * result of <code>XmlMetadataResolver.getDisplayOrder</code>, or
 * <code>XmlMetadataResolver.getShortDisplayName()</code>
 * if the result of <code>getDisplayOrder</code> is -1 for both keys.
 * Keys for which <code>getDisplayOrder</code> returns -1 are placed after
 * those for which it does not.
 */
public class XmlKeyDisplayNameComparator implements Comparator
{
   /**
    * Constructs an XmlKeyDisplayNameComparator. This XmlKeyDisplayNameComparator will use a Collator
    * retrieved from <code>Collator.getInstance(resolver.getContext().getLocale())</code>.
    * The resolver parameter may not be null.
    */
   public XmlKeyDisplayNameComparator(XmlMetadataResolver resolver)
   {
     this(resolver, null);
   }

   /**
    * Constructs an XmlKeyDisplayNameComparator with a user-supplied Collator and metadata resolver.
    * The resolver may not be null.
    * @param resolver the resolver to use for XmlKey ordering information
    * @param collator the collator to use to sort elements with the same order. May be null
    * @throws IllegalArgumentException if resolver is null.
    */
   public XmlKeyDisplayNameComparator(XmlMetadataResolver resolver, Collator collator)
   {
     if( resolver == null )
     {
        throw new IllegalArgumentException("resolver must not be null");
     }

     _resolver = resolver;

     if( collator == null )
     {
       // The default collator follows the resolver context's locale, not the JVM default.
       collator = Collator.getInstance(resolver.getContext().getLocale());
     }
  
     _collator = collator;
   }

   /**
    * Compares key1 with key2. Objects that are not of type XmlKey
    * will be placed after the XmlKeys, and all non-XmlKey objects compare
    * as equal to each other.
    */
   public int compare(Object key1, Object key2)
   {
     if ((key1 instanceof XmlKey) && (key2 instanceof XmlKey))
     {
       XmlKey xmlKey1 = ((XmlKey)key1);
       XmlKey xmlKey2 = ((XmlKey)key2);

       int key1Order = _resolver.getDisplayOrder(xmlKey1);
       int key2Order = _resolver.getDisplayOrder(xmlKey2);
       
       // Keys without a display order are sorted by short display name
       if( key1Order == -1 && key2Order == -1 )
       {
         return _collator.compare(_resolver.getShortDisplayName(xmlKey1),
           _resolver.getShortDisplayName(xmlKey2));
       }
       else if( key1Order == -1 )
       {
         // A key without a display order sorts after every key that has one.
         return 1;
       }
       else if( key2Order == -1 )
       {
         return -1;
       }

       // Ordered keys sort ascending by display order, e.g. 2 before 5; equal orders compare equal
       // and are not broken by name.
       return ( key1Order - key2Order );

     }

     // XmlKeys come before any other object, and non-keys all compare equal.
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
     // Equality ignores both resolver and collator, so two comparators that order differently
     // still report equal.
     return (obj instanceof XmlKeyDisplayNameComparator );
   }

   private Collator _collator;
   private XmlMetadataResolver _resolver;
}
