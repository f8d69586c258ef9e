package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * JSON text helpers.
 */
public final class JSONUtils
{
    private JSONUtils()
    {
    }

    /**
     * Decodes the escape sequences of JSON string text (without its quotes).
     * @param json the text between the quotes
     * @return the decoded string
     * @throws JSONValueException on an unknown or cut off escape sequence
     */
    public static String stringFromJSON(String json) throws JSONValueException
    {
        if (json.indexOf('\\') < 0)
        {
            return json;
        }

        StringBuilder b = new StringBuilder(json.length());

        for (int i = 0; i < json.length(); i++)
        {
            char c = json.charAt(i);

            if (c != '\\')
            {
                b.append(c);
                continue;
            }
            if (++i == json.length())
            {
                throw new JSONValueException("Escape at end of text."); //$NON-NLS-1$
            }
            c = json.charAt(i);
            switch (c)
            {
            case '"': case '\\': case '/': b.append(c); break;
            case 'b': b.append('\b'); break;
            case 'f': b.append('\f'); break;
            case 'n': b.append('\n'); break;
            case 'r': b.append('\r'); break;
            case 't': b.append('\t'); break;
            case 'u':
                if ((i + 5 > json.length()) || !json.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) //$NON-NLS-1$
                {
                    throw new JSONValueException("Invalid unicode escape."); //$NON-NLS-1$
                }
                b.append((char)Integer.parseInt(json.substring(i + 1, i + 5), 16));
                i += 4;
                break;
            default:
                throw new JSONValueException("Invalid escape \\" + c + '.'); //$NON-NLS-1$
            }
        }

        return b.toString();
    }

    /**
     * Reports a named string member, or a named null for a null value.
     */
    public static JSONHandler value(JSONHandler handler, String name, String value) throws IOException
    {
        handler.name(name);
        return (value != null) ? handler.stringValue(value) : handler.nullValue();
    }

    /**
     * JSON value text that cannot be decoded.
     */
    public static class JSONValueException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public JSONValueException(String message)
        {
            super(message);
        }
    }
}
