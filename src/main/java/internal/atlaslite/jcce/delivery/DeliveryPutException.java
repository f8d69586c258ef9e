package internal.atlaslite.jcce.delivery;

/**
 * Adding an element to a delivery queue failed.
 */
public class DeliveryPutException extends DeliveryException
{
    private static final long serialVersionUID = 1L;

    /**
     * The constructor.
     *
     * @param strMessage            The message.
     * @param cause                 The cause.
     */
    public DeliveryPutException (String strMessage, Throwable cause)
    {
        super (strMessage, cause);
    }
}
