package oracle.bali.xml.share;

import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;

/**
 * Used for getting a data flavor for transferring a local JVM reference.
 */
public final class BogusSerializableData implements Serializable
{
  public final static DataFlavor FLAVOR = 
    getFlavor(BogusSerializableData.class);
  
  private static DataFlavor getFlavor(Class clazz)
  {
    try
    {
      // The MIME type names this class so the flavor transfers object references within one JVM.
      return new DataFlavor(
        "application/x-java-jvm-local-objectref; class=" + clazz.getName());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Failure is rethrown so class initialisation fails rather than leaving FLAVOR null.
      throw new RuntimeException(e);
    }
  }
}
