/*
 * Adds a reference-info check to each element and attribute the default validation context visits.
 * For each node, the model's metadata resolver may supply a RefInfo; any found is recorded in a
 * list exposed through getRefInfos and is then validated against the model's context. Validation
 * failures become errors or warnings, and other exceptions are only logged.
 */
package oracle.bali.xml.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.model.metadata.refinfo.RefInfo;
import oracle.bali.xml.validator.DefaultValidationContext;
import oracle.bali.xml.validator.PerValidationState;
import oracle.bali.xml.validator.ValidationException;
import oracle.bali.xml.validator.ValidatorCallback;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;

/**
 * Model specific ValidatorContext
 *
 *
 */
public class ModelValidationContext extends DefaultValidationContext
{
  public ModelValidationContext(
    GrammarResolver     resolver,
    ErrorHandler        errorHandler,
    ValidatorCallback   validatorCallback,
    XmlModel            model
    )
  {
    super(resolver, errorHandler, validatorCallback);
    
    _model = model;
  }
  /**
   * Provides access to the validation context to allow access
   * to dependancy related info
   *  @return List of RefInfos
   */
  public List getRefInfos()
  {
    return Collections.unmodifiableList(_list);
  }

  public void performAdditionalValidation(
          PerValidationState pvs,
          Element element,
          ElementDef def,
          int errorLevel,
          boolean inDTD)
  {
    super.performAdditionalValidation( pvs, element, def, errorLevel, inDTD);
    // Runs after the superclass's own checks, so the RefInfo check comes last for each element.
    _checkRefInfo(element); 
  }

  public void performAdditionalValidation(
          PerValidationState pvs,
          Attr attribute,
          AttributeDef def,
          int errorLevel
          )
  {
    super.performAdditionalValidation( pvs, attribute, def, errorLevel);
    // As for elements, the attribute's RefInfo check follows the superclass's checks.
    _checkRefInfo(attribute);
  }


  // ================== Pvt Methods ================================      
  private void  _checkRefInfo(Node node)
  {
    RefInfo ri = _model.getXmlMetadataResolver().getRefInfo(node);
    if(ri != null)
    {
     // The shared empty list marks that nothing is collected yet; the identity test swaps in a
     // growable list on the first RefInfo found.
     if ( _list == Collections.EMPTY_LIST )
        _list = new ArrayList();
        // Recorded before validate runs, so a RefInfo is listed even when its validation throws.
        _list.add(ri);
      // An error level other than 0 or 1 means a ValidationException is dropped without being
      // reported.
      try
      {
        ri.validate(_model.getContext(), node);
      }
      catch(ValidationException ve)
      {
        // error level 0 reports an error, 1 a warning
        if(ri.getErrorLevel() == 0 )
            reportErrorImpl(ve);
        else if(ri.getErrorLevel() == 1)
            reportWarningImpl(ve);
      }
      catch(Exception e)
      {
        // Other exceptions are logged at FINEST and do not stop validation of the rest of the
        // document.
        _model.getContext().getLogger().log(Level.FINEST, "RefInfo "+ri+" threw exception ", e);
      }

    }

 }
  // ================== Member Variables ===========================
  private List _list = Collections.EMPTY_LIST;
  private XmlModel _model;
}
