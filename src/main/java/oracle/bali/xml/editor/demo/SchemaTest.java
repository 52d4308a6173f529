/*
 * Command-line check that builds each schema path given as an argument with an XSDBuilder and
 * reports the outcome. Paths become file URLs as in the grammar test, and a path that fails is
 * reported and skipped. Each schema gets its own XmlErrorLog, so messages never carry over between
 * arguments.
 */
package oracle.bali.xml.editor.demo;

import java.io.File;
import java.net.URL;

import oracle.bali.xml.grammar.schema.error.XmlErrorLog;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.XMLError;

public final class SchemaTest
{
  public static void main(String[] args)
  {
    if (args.length < 1)
    {
      System.out.println("usage:  SchemaTest [path to schema]");
      System.exit(1);
    }

    for (int i = 0; i < args.length; i++)
    {
      URL currentURL = null;
      
      try
      {
        String filename = args[i];
        File aFile = new File(filename);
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
        // Created per schema so the report below covers only this argument.
        XmlErrorLog errorHandler = new XmlErrorLog();

        boolean exceptionEncountered = false;

        try
        {
          validateSchema(currentURL, errorHandler);
        }
        catch (Exception e)
        {
          exceptionEncountered = true;

          System.out.println();
          System.out.println("Exception thrown parsing " + args[i] + ":");
          System.out.println(e.getMessage());
        }
        
        // Logged problems are printed even when an exception also occurred; the success line
        // appears only when the log is empty and no exception was thrown, so an exception alone
        // prints just its message.
        if (errorHandler.hasWarnings() || errorHandler.hasErrors() ||
            errorHandler.hasFatalErrors())
        {
          System.out.println();
          System.out.println("Errors were encountered parsing " + args[i] + ":");
          System.out.println(errorHandler);
        }
        else if ( ! exceptionEncountered )
        {
          System.out.println();
          System.out.println("There were no errors parsing " + args[i] + ":");
        }
      } 
    }
  }


  /**
   * A null URL does nothing; a null handler leaves the builder's own error reporting in place, and
   * any exception from build reaches the caller.
   */
  public static void validateSchema(URL schemaURL, XMLError errorHandler) throws Exception
  {
    if (schemaURL != null)
    {
      XSDBuilder builder = new XSDBuilder();
      builder.setDebugMode(true);
      if (errorHandler != null)
      {      
        builder.setError(errorHandler);
      }
      builder.build(schemaURL);      
    }
  }
}
