/*
 * Renames legacy elements in the metadata namespace in XML files, streams or whole directory
 * trees. Each input is loaded into a StandaloneXmlContext, rewritten by _doUpgrade inside one
 * model transaction, and then saved. Each element whose local name is a key of the mapping is
 * replaced by a new element named by the mapped value, and its text becomes a getTranslatedString
 * expression. The mapping is built once into an unmodifiable map that getMappings also exposes.
 */
package oracle.bali.xml.tools;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.util.DefaultPrefixLookup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Upgrades a metadata model to the latest model. This tool uses the 
 * {@link StandaloneXmlContext} class to perform upgrades on a
 * metadata model.
 */
public class MetadataUpgrader
{
  public static void main(String[] args) 
    throws Exception
  {
    File file = new File(args[0]);
    // A directory argument upgrades every file beneath it.
    upgradeFile(file);
  }
  
  public static void upgradeFile(File file) throws Exception
  {
    System.out.println("Upgrading file " + file.getName());
    // allow directory traversal for upgrades
    if (file.isDirectory())
    {
      // Each entry is upgraded in turn, recursing into subdirectories; the first exception
      // propagates and stops the rest of the walk.
      File[] files = file.listFiles();
      for (int i = 0; i < files.length; i++)
      {
        upgradeFile(files[i]);
      }
      return;
    }
    // assume all files are metadata
    URL url = file.toURL();
    upgradeURL(url);
  }
    
  public static void upgradeURL(URL url) throws Exception
  {
    // The context reads the whole file into its buffer and closes the stream it opened, so the
    // save below can overwrite the same URL.
    StandaloneXmlContext context = new StandaloneXmlContext(url);
    _doUpgrade(context);
    context.save(url);
  }

  /**
   * @param in The source metadata
   * @param out The destination (upgraded) metadata
   */
  public static void upgrade(InputStream in, OutputStream out)
    throws Exception
  {
    // The constructor reads the caller's stream but does not close it, so the caller still owns
    // both streams.
    StandaloneXmlContext context = new StandaloneXmlContext(in);
    _doUpgrade(context);    
    context.save(out);
  }

  /**
   * @return a map between the current metadata element name and the
   * new metadata name
   */
  public static Map getMappings()
  {
    // The map is unmodifiable, so callers can read the renames but not change them.
    return _MAPPINGS;
  }

  private static void _doUpgrade(XmlContext context) 
    throws Exception
  {
    // do the upgrade
    XmlModel model = context.getSourceModel();
    Map metadataChanges = getMappings();
    boolean success = false;
    // All replacements form one transaction: either every rename is committed, or the finally
    // block rolls all of them back.
    model.startTransaction("upgrade metadata");
    try
    {
      Document doc = model.getDocument();
      DocumentTraversal t = (DocumentTraversal) doc;
      // Only element nodes are visited, starting at the document element, and entity references
      // are not expanded.
      NodeIterator iter = 
        t.createNodeIterator(doc.getDocumentElement(),
                             NodeFilter.SHOW_ELEMENT,
                             null,
                             false);
      Node next;
      while ((next = iter.nextNode()) != null)
      {
        // use a two-step replacement process to avoid
        // replacing as we are traversing the tree.
        Collection nodesToReplace = new LinkedList();
        if (_MD_NS.equals(next.getNamespaceURI()))
        {
          String replacement =
            (String)metadataChanges.get(next.getLocalName());
          if (replacement != null)
          {
            nodesToReplace.add(next);
          }
        }
        Iterator replaceIter = nodesToReplace.iterator();
        while (replaceIter.hasNext())
        {
          Node nodeToReplace = (Node)replaceIter.next();
          String replacement = 
            (String) metadataChanges.get(nodeToReplace.getLocalName());
          Node parent = nodeToReplace.getParentNode();
          Element replacementElement =
            doc.createElementNS(_MD_NS, replacement);
          // Only the trimmed text of the old element's first child is kept. For example, an
          // element displayNameKey holding " FOO " becomes shortDisplayName in the metadata
          // namespace, holding ${md:getTranslatedString("FOO")}. Its attributes and any other
          // children are not copied.
          String oldValue = nodeToReplace.getFirstChild().getNodeValue().trim();
          Node newValue = doc.createTextNode("${md:getTranslatedString(\"" +
                                             oldValue + "\")}");
          replacementElement.appendChild(newValue);
          // Prefixes are resolved against the parent, with MdPrefixLookup offering md for the
          // metadata namespace.
          model.fixPrefixes(parent, replacementElement, new MdPrefixLookup());
          System.out.println("replacing " + nodeToReplace.getLocalName() +
                             " with " + replacementElement.getLocalName());
          parent.replaceChild(replacementElement, nodeToReplace);
        }
      }
      model.commitTransaction(true);
      success = true;
    }
    finally
    {
      // success is set only after the commit, so any exception before it leads to a rollback.
      if (!success)
      {
        model.rollbackTransaction();
      }
    }
  }

  /**
   * Can be modified to upgrade the document
   */
  private static Map _createMappings()
  {
    // change the following map to change the names of the upgraded metadata
    Map metadataChanges = new HashMap();
    // Both palettePageKey and groupKey map to group.
    metadataChanges.put("shortDescriptionKey", "shortDescription");
    metadataChanges.put("palettePageKey", "group");
    metadataChanges.put("displayNameKey", "shortDisplayName");
    metadataChanges.put("groupKey", "group");
    return metadataChanges;
  }

  /**
   * Supplies md as the preferred prefix for the metadata namespace, and null for any other
   * namespace.
   */
  private static class MdPrefixLookup implements DefaultPrefixLookup
  {
    public String getDefaultPrefix(String ns)
    {
      if (_MD_NS.equals(ns))
      {
        return "md";
      }
      return null;
    }
  }
  
  private static final String _MD_NS =
    "http://xmlns.oracle.com/bali/xml/metadata";
  /**
   * The map is built once, when the class is loaded.
   */
  private static final Map _MAPPINGS =
    Collections.unmodifiableMap(_createMappings());  
}
