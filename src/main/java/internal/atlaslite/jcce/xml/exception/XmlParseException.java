package internal.atlaslite.jcce.xml.exception;

/**
 * Thrown when an XML source cannot be parsed.
 */
public class XmlParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlParseException(final Throwable cause) {
        super(cause);
    }
}
