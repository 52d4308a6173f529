/*
 * A read-only ProcessingInstruction view on a model instruction: the target and data are read from
 * the proxied node on each call, so they follow later changes in the model. setData throws the
 * no-modification exception, as setNodeValue does in the base class.
 */
package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * A read-only ProcessingInstruction view on a model ProcessingInstruction.
 */
public class ViewProcessingInstruction extends ViewNode
  implements ProcessingInstruction
{
  ViewProcessingInstruction(Node proxiedNode)
  {
    super(proxiedNode);
  }

  public String getTarget()
  {
    return _getProxiedInstruction().getTarget();
  }

  public String getData()
  {
    return _getProxiedInstruction().getData();
  }

  public void setData(String data) throws DOMException
  {
    throw getNoModificationException();
  }

  private ProcessingInstruction _getProxiedInstruction()
  {
    return (ProcessingInstruction)getProxiedNode();
  }
}
