package internal.atlaslite.jcce.xml.exception;

/**
 * Thrown when an attribute value is not a valid date.
 */
public class XmlDateInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlDateInvalidException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
