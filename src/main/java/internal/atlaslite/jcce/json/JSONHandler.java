package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * Receives the events of a JSON document in document order. Each method returns the handler to
 * use next, normally this one, so calls can be chained.
 */
public interface JSONHandler
{
    JSONHandler startObject() throws IOException;

    JSONHandler endObject() throws IOException;

    JSONHandler startArray() throws IOException;

    JSONHandler endArray() throws IOException;

    JSONHandler name(String name) throws IOException;

    /**
     * @param string the string value, escapes already decoded
     */
    JSONHandler stringValue(String string) throws IOException;

    /**
     * @param number the number exactly as written in the JSON text
     */
    JSONHandler numberValue(String number) throws IOException;

    JSONHandler booleanValue(boolean value) throws IOException;

    JSONHandler nullValue() throws IOException;
}
