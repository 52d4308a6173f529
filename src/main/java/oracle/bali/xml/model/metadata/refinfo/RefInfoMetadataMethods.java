package oracle.bali.xml.model.metadata.refinfo;

import oracle.bali.xml.model.metadata.refinfo.java.SimpleClassJavaInfo;
import oracle.bali.xml.model.metadata.refinfo.java.SingleClassJavaInfo;
import oracle.bali.xml.model.metadata.refinfo.uri.DocumentOrHTMLRootURIInfo;
import oracle.bali.xml.model.metadata.refinfo.uri.DocumentURIInfo;
import oracle.bali.xml.model.metadata.refinfo.uri.HTMLRootURIInfo;
import oracle.bali.xml.model.metadata.refinfo.uri.URIInfo;

/**
 * This class defines method metadata items for refInfos.
 * <p>
 * Most of the metadata comes in a plain, an error and a warning
 * version, differing in the error level of the returned refInfo.
 */
public final class RefInfoMetadataMethods
{
  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must be a Java base type of the given type, which may
   * describe a primitive type.
   *
   * @param baseType the base Java type
   */
  public static SingleClassJavaInfo simpleJavaInfo(String baseType)
  {
    // The plain variant uses ERROR_LEVEL_NONE, so a mismatch is not reported; the Error and
    // Warning variants differ only in the level passed.
    return new SimpleClassJavaInfo(baseType, RefInfo.ERROR_LEVEL_NONE);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must be a Java base type of the given type, which may
   * describe a primitive type.
   *
   * @param baseType the base Java type
   */
  public static SingleClassJavaInfo simpleJavaInfoError(String baseType)
  {
    return new SimpleClassJavaInfo(baseType, RefInfo.ERROR_LEVEL_ERROR);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must be a Java base type of the given type, which may
   * describe a primitive type.
   *
   *
   * @param baseType the base Java type
   */
  public static SingleClassJavaInfo simpleJavaInfoWarning(String baseType)
  {
    return new SimpleClassJavaInfo(baseType, RefInfo.ERROR_LEVEL_WARNING);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must contain the path to a file relative to the HTML root
   * of a project.
   */
  public static URIInfo htmlRootURIInfo()
  {
    // Each factory call returns a new instance; none are shared.
    return new HTMLRootURIInfo(RefInfo.ERROR_LEVEL_NONE);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must contain the path to a file relative to the HTML root
   * of a project.
   */
  public static URIInfo htmlRootURIInfoError()
  {
    return new HTMLRootURIInfo(RefInfo.ERROR_LEVEL_ERROR);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must contain the path to a file relative to the HTML root
   * of a project.
   */
  public static URIInfo htmlRootURIInfoWarning()
  {
    return new HTMLRootURIInfo(RefInfo.ERROR_LEVEL_WARNING);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must contain the path to a file relative to the document
   * root of a project.
   */
  public static URIInfo documentRootURIInfo()
  {
    return new DocumentURIInfo(RefInfo.ERROR_LEVEL_NONE);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must contain the path to a file relative to the document
   * root of a project.
   */
  public static URIInfo documentRootURIInfoError()
  {
    return new DocumentURIInfo(RefInfo.ERROR_LEVEL_ERROR);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must contain the path to a file relative to the document
   * root of a project.
   */
  public static URIInfo documentRootURIInfoWarning()
  {
    return new DocumentURIInfo(RefInfo.ERROR_LEVEL_WARNING);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must contain the path to a file relative to the document
   * root of a project, or relative to the HTML root.
   */
  public static URIInfo documentRootOrHtmlRootURIInfo()
  {
    return new DocumentOrHTMLRootURIInfo(RefInfo.ERROR_LEVEL_NONE);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must contain the path to a file relative to the document
   * root of a project, or relative to the HTML root.
   */
  public static URIInfo documentRootOrHtmlRootURIInfoError()
  {
    return new DocumentOrHTMLRootURIInfo(RefInfo.ERROR_LEVEL_ERROR);
  }

  /**
   * Returns metadata describing an XML model item for which the text value
   * of the node must contain the path to a file relative to the document
   * root of a project, or relative to the HTML root.
   */
  public static URIInfo documentRootOrHtmlRootURIInfoWarning()
  {
    return new DocumentOrHTMLRootURIInfo(RefInfo.ERROR_LEVEL_WARNING);
  }

  // this class should never be used to instantiate objects
  private RefInfoMetadataMethods()
  {
    // nothing to do
  }
}
