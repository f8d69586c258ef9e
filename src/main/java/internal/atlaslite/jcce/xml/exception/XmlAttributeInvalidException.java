package internal.atlaslite.jcce.xml.exception;

/**
 * Thrown when an attribute value cannot be converted to the type asked for.
 */
public class XmlAttributeInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlAttributeInvalidException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
