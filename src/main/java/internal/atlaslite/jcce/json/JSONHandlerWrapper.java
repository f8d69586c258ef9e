/*
 * Forwards each JSON event to one delegate handler and returns this wrapper instead of the
 * delegate's result, so a chain of calls keeps passing through the wrapper and any subclass
 * overrides.
 */
package internal.atlaslite.jcce.json;

import java.io.IOException;

/**
 * Passes every event on to a delegate handler. Subclasses override the events they change.
 */
public class JSONHandlerWrapper implements JSONHandler
{
    /**
     * Receives every event; it is set once by the constructor and never replaced.
     */
    private final JSONHandler m_delegate;

    /**
     * The delegate is not checked here, so a null delegate fails only when the first event
     * arrives.
     */
    public JSONHandlerWrapper(JSONHandler delegate)
    {
        m_delegate = delegate;
    }

    @Override
    public JSONHandler startObject() throws IOException
    {
        // The handler returned by the delegate is dropped, because returning it would let chained
        // calls skip this wrapper.
        m_delegate.startObject();
        return this;
    }

    @Override
    public JSONHandler endObject() throws IOException
    {
        m_delegate.endObject();
        return this;
    }

    @Override
    public JSONHandler startArray() throws IOException
    {
        m_delegate.startArray();
        return this;
    }

    @Override
    public JSONHandler endArray() throws IOException
    {
        m_delegate.endArray();
        return this;
    }

    @Override
    public JSONHandler name(String name) throws IOException
    {
        m_delegate.name(name);
        return this;
    }

    @Override
    public JSONHandler stringValue(String string) throws IOException
    {
        m_delegate.stringValue(string);
        return this;
    }

    @Override
    public JSONHandler numberValue(String number) throws IOException
    {
        m_delegate.numberValue(number);
        return this;
    }

    @Override
    public JSONHandler booleanValue(boolean value) throws IOException
    {
        m_delegate.booleanValue(value);
        return this;
    }

    @Override
    public JSONHandler nullValue() throws IOException
    {
        m_delegate.nullValue();
        return this;
    }
}
