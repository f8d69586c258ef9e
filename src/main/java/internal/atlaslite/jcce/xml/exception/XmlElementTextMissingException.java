package internal.atlaslite.jcce.xml.exception;

/**
 * Thrown when an element has no text content where some is required.
 */
public class XmlElementTextMissingException extends Exception {
    private static final long serialVersionUID = 1L;

    public XmlElementTextMissingException(final String message) {
        super(message);
    }
}
