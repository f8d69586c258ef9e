package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;

/**
 * A component could not be initialized.
 */
public class CoreInitializationException
    extends CoreException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param systemMessage  The system (support) message.
   */
  public CoreInitializationException(
    final LoggableMessage systemMessage)
  {
    super(systemMessage);
  }

  /**
   * @param systemMessage  The system (support) message.
   * @param t  The cause.
   */
  public CoreInitializationException(
    final LoggableMessage systemMessage,
    final Throwable t)
  {
    super(systemMessage, t);
  }
}
