package oracle.bali.xml.tools;

import oracle.bali.xml.model.XmlModel;

/**
 * Changes the model of a file loaded by StandaloneXmlContext.updateFile, which then saves the
 * file.
 */
public interface StandaloneXmlUpdater
{
  /**
   * Changes the model, in transactions of its own.
   */
  public void updateModel(XmlModel model) throws Exception;
}
