/*
 * Strips empty metadata elements from a single file and writes the result back to that same path.
 * The file is loaded into a StandaloneXmlContext, and a transaction task runs _checkElement from
 * the document element. _checkElement removes whitespace-only text and any nested grammarMetadata,
 * elementMetadata or attributeMetadata element that ends up with no children.
 */
package oracle.bali.xml.tools;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.task.FixedNameTransactionTask;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StandaloneMetadataCleanupTool
{
  public static final void main(String[] args)
  {
    if (args.length < 1)
    {
      System.out.println("usage:  StandaloneMetadataCleanupTool metadataInput");
      System.exit(1);
    }

    String metadataFile = args[0];
    
    FileInputStream fis = null;
    
    try
    {
      fis = new FileInputStream(metadataFile);
    }
    catch (FileNotFoundException fnfe)
    {
      System.out.println("file not found " + metadataFile);
      System.exit(1);
    }
    
    try
    {
      // A context built from a stream does not close it, so the stream is closed explicitly below.
      StandaloneXmlContext context = new StandaloneXmlContext(fis);

      FixedNameTransactionTask cleanup = 
        new FixedNameTransactionTask("Cleanup metadata file")
        {
          protected void performTask(AbstractModel model)
            throws XmlCommitException
          {
            try
            {
              // Exceptions are only printed, so the task still finishes and the file is still
              // saved.
              _checkElement(model.getDocument().getDocumentElement());
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        };

      cleanup.run(context.getModel());

      // Closed before the same path is reopened for writing, which truncates the file; the content
      // already sits in the context's buffer.
      fis.close();
      
      FileOutputStream fos = new FileOutputStream(metadataFile);
      
      context.save(fos);
      
      fos.close();
      
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      System.exit(1);
    }
    
  }
  
  /**
   * Returns true when e is one of the three metadata elements and is left with no children. For
   * example, in elementMetadata > whitespace, attributeMetadata with nothing inside, whitespace:
   * the inner element and both whitespace nodes are removed, so elementMetadata returns true.
   */
  private static boolean _checkElement(Element e)
  {
    if (e != null &&
        ("grammarMetadata".equals(e.getLocalName()) ||
         "elementMetadata".equals(e.getLocalName()) ||
         "attributeMetadata".equals(e.getLocalName())))
    {
      NodeList children = e.getChildNodes();
      
      // Walking backward keeps removals from shifting the indexes of children not yet visited.
      for (int i = children.getLength() - 1; i >= 0; i--)
      {
        Node n = children.item(i);
        
        if (n.getNodeType() == Node.ELEMENT_NODE)
        {
          if (_checkElement((Element) n))
          {
            e.removeChild(n);
          }
        }
        else if (n.getNodeType() == Node.TEXT_NODE &&
                 _isEmpty(n.getNodeValue()))
        {
          e.removeChild(n);
        }
      }
      
      // Comments and other kept node types leave the element non-empty.
      return e.getChildNodes().getLength() <= 0;
    }
    
    // Other elements are never removed, and their subtrees are left untouched.
    return false;
  }
  
  private static boolean _isEmpty(String s)
  {
    return "".equals(s.trim());
  }
}
