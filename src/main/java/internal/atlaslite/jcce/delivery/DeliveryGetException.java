package internal.atlaslite.jcce.delivery;

/**
 * Taking an element from a delivery queue failed.
 */
public class DeliveryGetException extends DeliveryException
{
    private static final long serialVersionUID = 1L;

    /**
     * The constructor.
     *
     * @param strMessage            The message.
     * @param cause                 The cause.
     */
    public DeliveryGetException (String strMessage, Throwable cause)
    {
        super (strMessage, cause);
    }
}
