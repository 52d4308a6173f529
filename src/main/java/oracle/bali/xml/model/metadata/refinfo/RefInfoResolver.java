package oracle.bali.xml.model.metadata.refinfo;

import java.util.List;

import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * Resolves the items referenced by refInfos: it checks whether classes,
 * methods, properties and URIs exist, and takes the user to the
 * declaration of a referenced item.
 */
public abstract class RefInfoResolver
{
  /**
   * Constant for property type.  Indicates that the property of interest
   * needs a get method.
   */
  public static final int PROPERTY_TYPE_GET = 0x1;

  /**
   * Constant for property type.  Indicates that the property of interest
   * needs a set method.
   */
  public static final int PROPERTY_TYPE_SET = 0x2;

  /**
   * Constant for property type.  Indicates that the property of interest
   * needs both a get and a set method.
   *
   * @see #PROPERTY_TYPE_GET
   * @see #PROPERTY_TYPE_SET
   */
  public static final int PROPERTY_TYPE_GETSET = PROPERTY_TYPE_GET | PROPERTY_TYPE_SET;

  /**
   * Invoked when the user requests the declaration of the item referenced
   * by the refInfo value.
   *
   * @param context the XML context
   * @param node the node
   * @param refInfo the refInfo for the node
   */
  public abstract void goToDeclaration(XmlContext context,
                                       Node node,
                                       RefInfo refInfo);

  /**
   * Disposes of any items this RefInfoResolver uses for this XML context.
   *
   * @param context the XML context
   */
  public abstract void dispose(XmlContext context);

  /**
   * Returns true if the class exists in the context's project.
   *
   * @param context the XML context
   * @param className the name of the class of interest
   * @return true if the class exists in the context's project
   */
  public abstract boolean classExists(XmlContext context, String className);

  /**
   * Returns true if the class exists in the context's project and
   * its type is assignable to the specified type.
   *
   * @param context the XML context
   * @param className the name of the class
   * @param type the type
   * @return whether the class's type is assignable to the specified type
   */
  public abstract boolean classMatchesType(XmlContext context, String className, String type);

  /**
   * Returns true if the class exists in the context's project, as
   * does the method from the class having the specified characteristics.
   *
   * @param context the XML context
   * @param className the name of the class
   * @param methodName the name of the method
   * @param returnType the return type of the method
   * @param parameterTypes the types of the parameters of the method
   * @return if the method exists
   *
   * @see #classExists
   */
  public abstract boolean methodExists(XmlContext context, String className,
                                       String methodName, String returnType,
                                       String[] parameterTypes);

  /**
   * Returns true if the class exists in the context's project, as does
   * a property of the specified name and type with get and set methods
   * in that class.
   *
   * @param context the XML context
   * @param className the name of the class
   * @param propertyName the name of the property
   * @param propertyType the type of the property
   * @return if the property exists
   *
   * @see #propertyExists(XmlContext,String,String,String,int)
   */
  public boolean propertyExists(XmlContext context, String className,
                                String propertyName, String propertyType)
  {
    // The four-argument form requires both a getter and a setter.
    return propertyExists(context, className, propertyName, propertyType, PROPERTY_TYPE_GETSET);
  }

  /**
   * Returns true if the class exists in the context's project, as does
   * a property of the specified name and type in that class.
   *
   * @param context the XML context
   * @param className the name of the class
   * @param propertyName the name of the property
   * @param propertyType the type of the property
   * @param type the kind of access required.  Defined as the bitwise-or
   *        of the PROPERTY_TYPE constants of this class.
   * @return if the property exists
   */
  public abstract boolean propertyExists(XmlContext context, String className,
                                         String propertyName, String propertyType,
                                         int type);

  /**
   * Returns true if the specified URI exists relative to the given root.
   *
   * @param context the XML context
   * @param root the root directory to look for this URI
   * @param uri the URI
   * @return whether the URI exists
   */
  public abstract boolean uriExists(XmlContext context, String root, String uri);

  /**
   * Informs this resolver of changes to the references in the context's
   * model.  Does nothing by default.
   *
   * @param context the XML context
   * @param oldList list of old values
   * @param newList list of new values
   */
  public void referencesChanged(XmlContext context, List oldList, List newList)
  {
  }
}
