/*
 * A read-only Notation view on a model Notation: the public and system identifiers are read from
 * the proxied node on each call, cast to Notation when read.
 */
package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.Node;
import org.w3c.dom.Notation;

/**
 * A read-only Notation view on a model Notation.
 */
public class ViewNotation extends ViewNode implements Notation
{
  ViewNotation(Node proxiedNode)
  {
    super(proxiedNode);
  }

  public String getPublicId()
  {
    return ((Notation)getProxiedNode()).getPublicId();
  }

  public String getSystemId()
  {
    return ((Notation)getProxiedNode()).getSystemId();
  }
}
