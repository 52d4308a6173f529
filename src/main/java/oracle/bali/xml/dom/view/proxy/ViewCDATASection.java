package oracle.bali.xml.dom.view.proxy;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Node;

/**
 * A read-only CDATASection view on a model CDATASection.
 */
public class ViewCDATASection extends ViewText implements CDATASection
{
  ViewCDATASection(Node proxiedNode)
  {
    // Reading and the refusal of edits all come from ViewText; only the CDATASection type is
    // added.
    super(proxiedNode);
  }
}
