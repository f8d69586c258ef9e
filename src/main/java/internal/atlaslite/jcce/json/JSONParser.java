package internal.atlaslite.jcce.json;

import java.util.regex.Pattern;

/**
 * Reads JSON text and reports it, event by event, to a {@link JSONHandler}.
 */
public interface JSONParser
{
    /**
     * A JSON number as RFC 8259 writes it.
     */
    Pattern NUMBER_PATTERN = Pattern.compile(
            "-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][-+]?[0-9]+)?"); //$NON-NLS-1$

    JSONHandler getHandler();

    void setHandler(JSONHandler handler);

    /**
     * Reads one JSON document, an object or an array, and reports it to the handler.
     */
    void parse() throws JSONParseException;
}
