package internal.atlaslite.jcce.xml.exception;

import java.util.logging.Level;

/**
 * Thrown when a required child element is absent.
 */
public class XmlElementMissingException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param level the severity of the omission
     * @param localName the local name of the missing element
     */
    public XmlElementMissingException(final Level level, final String localName) {
        super("Missing required element '" + localName + "'");
    }
}
