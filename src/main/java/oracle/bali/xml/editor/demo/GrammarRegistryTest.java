/*
 * Command-line check that loads each schema path given as an argument into one
 * SchemaGrammarProvider and prints the target namespace and element definitions of every grammar
 * it yields. Paths are first turned into file URLs; a path that fails is reported and skipped, and
 * a GrammarException is printed without stopping the loop. Afterwards it fetches the grammar for a
 * fixed namespace and prints the child elements and attributes of pageLayout and of its contents
 * child, so some argument must define that namespace.
 */
package oracle.bali.xml.editor.demo;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;

import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.schema.SchemaGrammarProvider;

/*
 * Checks whether globally-declared ElementDefs can be retrieved from the
 * Grammars built from the given schemas.
 */
public final class GrammarRegistryTest
{
  public static void main(String[] args)
  {
    if (args.length < 1)
    {
      System.out.println("usage:  GrammarRegistryTest [path to schema]");
      System.exit(1);
    }

    SchemaGrammarProvider grammarProvider = new SchemaGrammarProvider(); 

    for (int i = 0; i < args.length; i++)
    {
      URL currentURL = null;
      
      try
      {
        String filename = args[i];
        File aFile = new File(filename);
        // The canonical path has relative segments resolved; a path starting with "/" gets
        // "file:", anything else, such as "C:\s.xsd", becomes "file:/C:\s.xsd".
        filename = aFile.getCanonicalPath();
        if (filename.charAt(0) == '/')
        {
          filename = "file:" + filename;
        }
        else
        {
          filename = "file:/" + filename;
        }

        currentURL = new URL(filename);
      }
      catch (Exception e)
      {
        System.err.println("Could not find file " + args[i]);
      }

      if (currentURL != null)
      {
        try
        {
          // All schemas go into the same provider, so the namespace lookup after the loop can find
          // a grammar loaded from any argument.
          Set grammars = grammarProvider.addSchema(currentURL); 
          for (Iterator iter = grammars.iterator(); iter.hasNext();)
          {
            Grammar g = (Grammar)iter.next();            
            System.out.println(g.getTargetNamespace());
            System.out.println(g.getElementDefs());
          }
        }
        catch (GrammarException ex)
        {
          ex.printStackTrace();
        }
      } 
    }    

    Grammar uiGrammar = grammarProvider.getGrammarForNamespace("http://xmlns.oracle.com/uix/ui");
    ElementDef element = uiGrammar.getElementDefByName("pageLayout");
    System.out.println(element.getElementDefs());
    System.out.println(element.getAttributeDefs());
    ElementDef inside = element.getElementDefByName("contents");
    System.out.println(inside.getElementDefs());
    System.out.println(inside.getAttributeDefs());    
  }
}
