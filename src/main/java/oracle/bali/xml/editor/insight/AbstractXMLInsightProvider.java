/*
 * Classifies where the caret sits inside the XML being edited, so that subclasses can decide which
 * completion insight to offer. getContextType takes the last element declaration from an
 * InsightLocation and narrows the context through a chain of caret tests. These tests cover the
 * element name in a start tag, attribute names, attribute values and the end tag, and fall back to
 * text. Each provider holds an XmlContext, a ParserConfiguration and an InsightParser built from
 * that configuration at construction, and grammar lookups are passed on to the context. The
 * feedback helpers route messages through the FeedbackManager of the pane returned by
 * getEditorPane.
 */
package oracle.bali.xml.editor.insight;

import java.util.List;

import oracle.bali.xml.dom.buffer.DefaultParserConfiguration;
import oracle.bali.xml.dom.buffer.ParserConfiguration;
import oracle.bali.xml.dom.buffer.locator.AttributeLocator;
import oracle.bali.xml.dom.buffer.locator.ElementLocator;
import oracle.bali.xml.dom.buffer.locator.Locator;
import oracle.bali.xml.dom.buffer.locator.TextLocator;
import oracle.bali.xml.dom.buffer.parser.AttributeDeclarations;
import oracle.bali.xml.dom.buffer.parser.ElementDeclaration;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.editor.insight.parser.InsightLocation;
import oracle.bali.xml.editor.insight.parser.InsightParser;
import oracle.bali.xml.editor.insight.parser.TextInfo;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.model.XmlContext;
import oracle.javatools.buffer.ReadTextBuffer;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.FeedbackManager;
import oracle.javatools.editor.insight.AbstractInsight;
import oracle.javatools.editor.insight.InsightProvider;

/**
 * Abstract superclass of XML insight providers.
 * This uses a FeedbackManager to display feedback with the showFeedback()
 * method.
 */
public abstract class AbstractXMLInsightProvider extends AbstractInsight
  implements InsightProvider
{
  // context types:
  protected static final int IN_UNKNOWN = 0;
  /**
   * Context codes returned by getContextType; the LOCAL_NAME variants mean the caret follows a ':'
   * inside the name, so only the part after the namespace prefix is being completed.
   */
  protected static final int ELEMENT_NAME = 1;
  protected static final int ELEMENT_LOCAL_NAME = 2;
  protected static final int ATTRIBUTE_NAME = 3;
  protected static final int ATTRIBUTE_LOCAL_NAME = 4;
  protected static final int ATTRIBUTE_VALUE = 5;
  protected static final int ELEMENT_END_TAG = 6;
  protected static final int TEXT = 7;

  protected AbstractXMLInsightProvider(
    XmlContext xmlContext)
  {
    // With no configuration given, the provider parses with a DefaultParserConfiguration.
    this(xmlContext, new DefaultParserConfiguration());
  }

  protected AbstractXMLInsightProvider(
    XmlContext xmlContext,
    ParserConfiguration parserConfiguration)
  {
    super();
    _xmlContext = xmlContext;
    _parserConfiguration = parserConfiguration;
    // The parser is built once from the same configuration the provider exposes, and
    // getInsightParser hands out this single instance for the provider's lifetime.
    _insightParser = new InsightParser(_parserConfiguration);
  }
  
  /**
   * Creates a new InsightProvider for this Insight.  This may return
   * a new instance of the InsightProvider, or it could return itself.
   * @return new InsightProvider for this Insight,
   */
  protected InsightProvider createInsightProvider()
  {
    // Returning this makes one object act as both the insight and its provider; subclasses may
    // override to supply a separate provider.
    return this;
  }
  
  public void install(BasicEditorPane editor)
  {
    // install and deinstall add nothing to the superclass behaviour; they exist as points
    // subclasses can override while still calling super.
    super.install(editor);
  }
  
  public void deinstall(BasicEditorPane editor)
  {
    super.deinstall(editor);
  }

  public XmlContext getXmlContext()
  {
    return _xmlContext;
  }
  
  public ParserConfiguration getParserConfiguration()
  {
    return _parserConfiguration;
  }
  
  public GrammarProvider getGrammarProvider()
  {
    // Looked up from the XmlContext on every call rather than cached, so a provider swapped inside
    // the context is picked up.
    return _xmlContext.getGrammarProvider();
  }
  
  public GrammarResolver getGrammarResolver()
  {
    return _xmlContext.getGrammarResolver();
  }
  
  public InsightParser getInsightParser()
  {
    return _insightParser;
  }
  
  /**
   * Shows the given feedback message.
   * @see FeedbackManager#showFeedback(Component, String)
   */     
  protected void showFeedback(
    String feedbackMessage)
  {
    BasicEditorPane editorPane = getEditorPane();
    
    // When the pane has no FeedbackManager, the message is dropped without any error.
    FeedbackManager feedbackManager = editorPane.getFeedbackManager();
    if (feedbackManager != null)
      feedbackManager.showFeedback(editorPane, feedbackMessage);
  }
  
  /**
   * Shows the given feedback message.  It will be automatically
   * hidden after the delay (in milliseconds).
   * @see FeedbackManager#showFeedback(Component, String, int)
   */     
  protected void showFeedback(
    String feedbackMessage,
    int    hideDelay)
  {
    BasicEditorPane editorPane = getEditorPane();
    
    // hideDelay is in milliseconds; FEEDBACK_MESSAGE_DELAY (5000) is the value provided for it.
    FeedbackManager feedbackManager = editorPane.getFeedbackManager();
    if (feedbackManager != null)
      feedbackManager.showFeedback(editorPane, feedbackMessage, hideDelay);
  }
   
 /**
  * Hides the feedback message.
  * @see FeedbackManager#hideFeedback(Component)
  */
  protected void hideFeedback()
  {
    BasicEditorPane editorPane = getEditorPane();

    // Hiding is likewise a no-op when the pane has no FeedbackManager.
    FeedbackManager feedbackManager = editorPane.getFeedbackManager();
    if (feedbackManager != null)
      feedbackManager.hideFeedback(editorPane);
  }   

  
  protected int getContextType(
    InsightLocation insightLocation)
  {
    // Only the last declaration in the list is examined; an empty list leaves this null, so all
    // tag tests are skipped and only the text check runs.
    ElementDeclaration elementDecl = null;
    
    List elementDecls = insightLocation.getElementDeclarations();
    int size = elementDecls.size();
    
    if (size > 0)
      elementDecl = (ElementDeclaration) elementDecls.get(size - 1);
    
    if (elementDecl != null)
    {
      int caretPosition = getCaretPosition();
      
      ElementLocator elementLocator = elementDecl.getElementLocator();
      
      // First gate: the caret must lie inside the element's tag span, and the upper bound depends
      // on whether the start tag is complete.
      if (_caretInsideElement(
        elementLocator, 
        elementLocator.isStartTagComplete(),
        caretPosition))
      {
        ReadTextBuffer buffer = getTextBuffer();
        
        if (elementDecl.isStartTag()) 
        {
          // The element-name test wins over the attribute tests: if no whitespace or '/' lies
          // between the tag start and the caret, the caret is still on the tag name.
          if (_caretInElementInsightPosition(
            buffer,
            elementDecl,
            elementLocator,
            caretPosition))
          {
            // Example: a start tag at offset 10 holding "ab:cd" from offset 11, with the caret at
            // 15, finds ':' at 13 while scanning back to 11, so the result is ELEMENT_LOCAL_NAME.
            if (_caretAfterElementNamespacePrefix(
              buffer,
              elementDecl,
              elementLocator,
              caretPosition))
            {
              return ELEMENT_LOCAL_NAME;
            }
            else
            {
              return ELEMENT_NAME;
            }
          }
          else
          {
            ResolvedName attrName = null;
            AttributeLocator attrLocator = null;
            
            AttributeDeclarations attributes =
              elementDecl.getAttributeDeclarations();
            
            // A result of -1 means no attribute is under the caret; attrName and attrLocator stay
            // null. The name test below can then still succeed, so whitespace between attributes
            // yields ATTRIBUTE_NAME.
            int attrIndex = InsightUtils.getAttributeAtCaretPosition(
              attributes, caretPosition);
            
            if (attrIndex != -1)
            {
              attrName = attributes.getResolvedName(attrIndex);

              attrLocator = attributes.getLocator(attrIndex);
            }
            
            // The attribute-name test runs before the value test; it turns false once the caret
            // reaches the end of the '=', which lets the value test take over.
            if (_caretInAttributeInsightPosition(
              buffer,
              elementDecl,
              elementLocator,
              attrName,
              attrLocator,
              caretPosition))
            {
              if (_caretAfterAttrNamespacePrefix(
                buffer,
                attrName,
                attrLocator,
                caretPosition))
              {
                return ATTRIBUTE_LOCAL_NAME;
              }
              else
              {
                return ATTRIBUTE_NAME;
              }
            }
            else if (_caretInAttributeValueInsightPosition(
              buffer,
              elementDecl,
              elementLocator,
              attrName,
              attrLocator,
              caretPosition))
            {
              return ATTRIBUTE_VALUE;
            }
          }
        }
        else if (elementDecl.isEndTag())
        {
          // In an end tag only the name can be completed, so the only possible result here is
          // ELEMENT_END_TAG.
          if (_caretInElementEndTagInsightPosition(
            buffer,
            elementDecl,
            elementLocator,
            caretPosition))
          {
            return ELEMENT_END_TAG;
          }
        }
      }
    }
    
    // finally check to see if the caret is inside text
    TextInfo textInfo = insightLocation.getCurrentTextInfo();
    if (textInfo != null)
    {
      return TEXT;
    }
    
    // No element, tag or text context was found at the caret.
    return IN_UNKNOWN;
  }
  
  private boolean _caretInElementInsightPosition(
    ReadTextBuffer buffer,
    ElementDeclaration elementDecl,
    ElementLocator locator,
    int caretPosition)
  {
    boolean inPosition = false;
    
    int startOffset = locator.getStartOffset();
    int endOffset = locator.getEndOffset();

    // The caret must be strictly after the start offset and at most the end offset. The backward
    // scan also checks the character at startOffset itself.
    if ((caretPosition > startOffset) && (caretPosition <= endOffset))
    {
      inPosition = true;
      // search in reverse for whitespace or / since that would end the 
      // element name
      for (int currentPosition = caretPosition - 1;
           currentPosition >= startOffset;
           currentPosition--)
      {
        char c = buffer.getChar(currentPosition);
        switch (c)
        {
        case ' ':
        case '\t':
        case '\n':
        case '\f':
        case '\r':
        case '/':
          // Example: with the caret at 17 and a space at 16, the first character read ends the
          // name, so the caret is past the element name.
          inPosition = false;
          break;
        }
        
        if (!inPosition)
          break;
      }
    } 
    
    return inPosition;
  }
  
  private boolean _caretInElementEndTagInsightPosition(
    ReadTextBuffer buffer,
    ElementDeclaration elementDecl,
    ElementLocator locator,
    int caretPosition)
  {
    boolean inPosition = false;
    
    int startOffset = locator.getStartOffset();
    int endOffset = locator.getEndOffset();

    // The caret must be at least two positions past the start offset. Unlike the start-tag test,
    // '/' does not end the name here; only whitespace does.
    if ((caretPosition > startOffset + 1) && (caretPosition <= endOffset))
    {
      inPosition = true;
      // search in reverse for whitespace since that would end the 
      // element name
      for (int currentPosition = caretPosition - 1;
           currentPosition >= startOffset;
           currentPosition--)
      {
        char c = buffer.getChar(currentPosition);
        switch (c)
        {
        case ' ':
        case '\t':
        case '\n':
        case '\f':
        case '\r':
          inPosition = false;
          break;
        }
        
        if (!inPosition)
          break;
      }
    } 
    
    return inPosition;
  }
  
  private boolean _caretInAttributeInsightPosition(
    ReadTextBuffer buffer,
    ElementDeclaration elementDecl,
    ElementLocator locator,
    ResolvedName attributeName,
    AttributeLocator attrLocator,
    int caretPosition)
  {
    boolean inPosition = false;
    
    int startOffset = locator.getStartOffset();
    int endOffset = locator.getEndOffset();
    
    // Any caret inside the tag span counts, whether it rests on an existing attribute name or on
    // whitespace where a new one could start.
    if ((caretPosition > startOffset) && (caretPosition <= endOffset))
    {
      inPosition = true;
      
      // past the '=' the caret is no longer on the attribute name
      if (attrLocator != null)
      {
        Locator equalsLocator = attrLocator.getEqualsLocator();
        if (equalsLocator != null)
        {
          // Example: if the '=' occupies offset 20 with end offset 21, a caret at 20 is still on
          // the name, while 21 or later is not.
          if (caretPosition >= equalsLocator.getEndOffset())
            inPosition = false;  
        }
      }
    }
    
    return inPosition;
  }
  
  private boolean _caretInAttributeValueInsightPosition(
    ReadTextBuffer buffer,
    ElementDeclaration elementDecl,
    ElementLocator locator,
    ResolvedName attributeName,
    AttributeLocator attrLocator,
    int caretPosition)
  {
    boolean inPosition = false;
    
    if (attrLocator != null)
    {
      // With no value locator (for example an attribute typed without a value yet), the caret is
      // never in a value position.
      TextLocator valueLocator = attrLocator.getValueLocator();
      if (valueLocator != null) 
      {
        // Both ends are inclusive, so a caret just before or just after the value's text still
        // counts as inside the value.
        if (caretPosition >= valueLocator.getStartOffset() &&
            caretPosition <= valueLocator.getEndOffset())
        {
          inPosition = true;
        }
      }
    }
    
    return inPosition;
  }
  
  private boolean _caretAfterElementNamespacePrefix(
    ReadTextBuffer buffer,
    ElementDeclaration elementDecl,
    ElementLocator locator,
    int caretPosition)
  {
    boolean afterPrefix = false;

    // With no name locator, there is nowhere to search, and the caret is treated as not after a
    // prefix.
    Locator nameLocator = locator.getNameLocator();
    if (nameLocator != null) 
    {        
      // search backward for the : ... if we go to the start of the name
      // without encountering a : then the caret is not after a namespace
      // prefix
      int startOffset = nameLocator.getStartOffset();

      // The scan runs from the character left of the caret back to the first name character.
      // Characters to the right of the caret are ignored, so in "ab:cd" a caret at the start of
      // 'a' sees no prefix.
      for (int currentPosition = caretPosition - 1;
           currentPosition >= startOffset;
           currentPosition--)
      {
        char c = buffer.getChar(currentPosition);
        if (c == ':')
        {
          afterPrefix = true;
          break;
        }
      }
    }
    
    return afterPrefix;
  }
  
  private boolean _caretAfterAttrNamespacePrefix(
    ReadTextBuffer buffer,
    ResolvedName attributeName,
    AttributeLocator attrLocator,
    int caretPosition)
  {
    boolean afterPrefix = false;

    // A null locator (no attribute under the caret) always yields false, so the result is
    // ATTRIBUTE_NAME rather than ATTRIBUTE_LOCAL_NAME.
    if (attrLocator != null) 
    {        
      Locator nameLocator = attrLocator.getNameLocator();
      if (nameLocator != null) 
      {
        // search backward for the : ... if we go to the start of the name
        // without encountering a : then the caret is not after a namespace
        // prefix
        int startOffset = nameLocator.getStartOffset();

        // Same backward scan as for element names, bounded by the attribute name's start offset.
        for (int currentPosition = caretPosition - 1;
           currentPosition >= startOffset;
           currentPosition--)
        {
          char c = buffer.getChar(currentPosition);
          if (c == ':')
          {
            afterPrefix = true;
            break;
          }
        }
      }
    }
    
    return afterPrefix;
  }
  
  
  private boolean _caretInsideElement(
    Locator locator, 
    boolean complete,
    int caretPosition)
  {
    // A caret exactly at the start offset is outside, because insight applies only after the tag's
    // first character.
    if (caretPosition > locator.getStartOffset())
    {
      int endOffset = locator.getEndOffset();
      
      // a complete start tag excludes its end offset, an incomplete one
      // includes it
      if (complete)
      {
        // Example: a complete tag spanning offsets 10 to 15 accepts carets 11 through 14; an
        // incomplete tag with the same offsets also accepts 15.
        if (caretPosition < endOffset)
        {
          return true;
        }
      }
      else
      {
        if (caretPosition <= endOffset)
        {
          return true;
        }
      }
    }
    
    return false;
  }

  /** show this feedback message for this amount of time, unless another
      event overwrites it first */
  protected static final int FEEDBACK_MESSAGE_DELAY = 5 * 1000;
  
  /**
   * Source of the grammar provider and resolver; set once in the constructor.
   */
  private XmlContext _xmlContext;
    
  /**
   * Kept so the configuration the InsightParser was built with can be read back through
   * getParserConfiguration.
   */
  private ParserConfiguration _parserConfiguration;
  
  /**
   * Created in the constructor and never replaced afterwards.
   */
  private InsightParser _insightParser;
}
