/*
 * Turns JSONHandler events into JSON text as they arrive, writing each piece at once with no
 * buffering and no check that calls nest correctly. Only the m_separate flag carries state between
 * calls: value-like writes set it, open and name clear it, and separate() reads it to put a comma
 * before the next name, value or container. For example, startObject, name("a"), numberValue("1"),
 * name("b"), nullValue(), endObject gives {"a":1,"b":null}.
 */
package internal.atlaslite.jcce.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the events it receives straight to a Writer as JSON text. Numbers are written as given.
 */
public class JSONSerializer implements JSONHandler
{
    private final Writer m_writer;

    /**
     * True after a value, so the next name or value is preceded by a comma.
     */
    private boolean m_separate = false;

    public JSONSerializer(Writer writer)
    {
        m_writer = writer;
    }

    @Override
    public JSONHandler startObject() throws IOException
    {
        return open('{');
    }

    @Override
    public JSONHandler endObject() throws IOException
    {
        return close('}');
    }

    @Override
    public JSONHandler startArray() throws IOException
    {
        return open('[');
    }

    @Override
    public JSONHandler endArray() throws IOException
    {
        return close(']');
    }

    /**
     * A name is written like a string, so it takes a comma after a sibling member; clearing the
     * flag after the colon keeps a comma out from between the name and its value.
     */
    @Override
    public JSONHandler name(String name) throws IOException
    {
        string(name);
        m_writer.write(':');
        m_separate = false;
        return this;
    }

    @Override
    public JSONHandler stringValue(String string) throws IOException
    {
        string(string);
        return this;
    }

    @Override
    public JSONHandler numberValue(String number) throws IOException
    {
        return value(number);
    }

    @Override
    public JSONHandler booleanValue(boolean value) throws IOException
    {
        return value(value ? "true" : "false"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public JSONHandler nullValue() throws IOException
    {
        return value("null"); //$NON-NLS-1$
    }

    /**
     * A container is itself a value, so it takes a comma after a sibling, but clearing the flag
     * stops its first member from getting one.
     */
    private JSONHandler open(char c) throws IOException
    {
        separate();
        m_writer.write(c);
        m_separate = false;
        return this;
    }

    /**
     * No comma ever goes before a closing bracket; setting the flag afterwards makes the finished
     * container count as a value, so a following sibling gets its comma.
     */
    private JSONHandler close(char c) throws IOException
    {
        m_writer.write(c);
        m_separate = true;
        return this;
    }

    private JSONHandler value(String text) throws IOException
    {
        separate();
        m_writer.write(text);
        m_separate = true;
        return this;
    }

    private void separate() throws IOException
    {
        if (m_separate)
        {
            m_writer.write(',');
        }
    }

    private void string(String string) throws IOException
    {
        separate();
        m_writer.write('"');
        for (int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);

            switch (c)
            {
            case '"': m_writer.write("\\\""); break; //$NON-NLS-1$
            case '\\': m_writer.write("\\\\"); break; //$NON-NLS-1$
            case '\b': m_writer.write("\\b"); break; //$NON-NLS-1$
            case '\f': m_writer.write("\\f"); break; //$NON-NLS-1$
            case '\n': m_writer.write("\\n"); break; //$NON-NLS-1$
            case '\r': m_writer.write("\\r"); break; //$NON-NLS-1$
            case '\t': m_writer.write("\\t"); break; //$NON-NLS-1$
            // Other characters below space become a backslash, 'u' and four lowercase hex digits,
            // so char 0x1F is written as 001f after the 'u'. Every other character, non-ASCII
            // included, is written unescaped.
            default:
                if (c < ' ')
                {
                    m_writer.write(String.format("\\u%04x", (int)c)); //$NON-NLS-1$
                }
                else
                {
                    m_writer.write(c);
                }
            }
        }
        m_writer.write('"');
        m_separate = true;
    }
}
