package internal.atlaslite.jcce.json;

import internal.atlaslite.jcce.json.impl.JSONParserImpl;

import java.io.Reader;

/**
 * Hands out strict JSON parsers.
 */
public class JSONParserFactory
{
    private JSONParserFactory()
    {
    }

    public static JSONParserFactory newInstance()
    {
        return new JSONParserFactory();
    }

    /**
     * @param reader the JSON text; read directly, without buffering, from where it stands at each
     *        parse
     * @return a strict parser over the reader
     */
    public JSONParser newParser(Reader reader)
    {
        return new JSONParserImpl(reader, false);
    }
}
