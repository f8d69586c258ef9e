package internal.atlaslite.jcce.xml.exception;

/**
 * Thrown when a required attribute is absent or empty.
 */
public class XmlAttributeMissingException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlAttributeMissingException(final String message) {
        super(message);
    }
}
