package internal.atlaslite.jcce.exception;

/**
 * A limit of the core was exceeded.
 */
public class CoreLimitExceededException
    extends CoreException
{
  private static final long serialVersionUID = 1L;

  /**
   * @param message  The system (support) message.
   */
  public CoreLimitExceededException(
    final String message)
  {
    super(message);
  }
}
