package internal.atlaslite.jcce.delivery;

/**
 * A delivery queue operation failed.
 */
public class DeliveryException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The constructor.
     *
     * @param strMessage            The message.
     * @param cause                 The cause.
     */
    public DeliveryException (String strMessage, Throwable cause)
    {
        super (strMessage, cause);
    }
}
