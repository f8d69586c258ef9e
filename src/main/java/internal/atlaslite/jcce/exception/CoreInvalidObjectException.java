package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

/**
 * Thrown when validation finds errors in a configuration object. The message names the object
 * and lists the errors and warnings found.
 */
public class CoreInvalidObjectException
  extends CoreException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param object the object that failed validation
   * @param messages the messages validation produced
   */
  public CoreInvalidObjectException(
    final XMLBase object,
    final ValidationMessages messages)
  {
    super("Invalid " + object.getValidationName() + ":\n" + messages);
  }
}
