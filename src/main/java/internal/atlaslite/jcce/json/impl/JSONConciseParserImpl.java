/*
 * Extends the base JSON parser so that every member name and string value is passed through
 * AtomizedStrings.fromAtom before it reaches the caller's handler. setHandler wraps the given
 * handler in a ConciseHandler and stores that wrapper in the base parser, and getHandler unwraps
 * it again, so callers get back the handler they set. The wrapper is an inner class and reads the
 * parser's AtomizedStrings on each call; when that is null, names and strings are forwarded
 * unchanged. Each constructor mirrors a base constructor and only adds the AtomizedStrings, and
 * the ones without rejectDuplicatesMode leave duplicate checking off.
 */
package internal.atlaslite.jcce.json.impl;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONHandlerWrapper;
import internal.atlaslite.jcce.util.AtomizedStrings;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;

public class JSONConciseParserImpl extends JSONParserImpl
{
    /**
     * May be null, which turns the fromAtom mapping off for both names and string values.
     */
    private final AtomizedStrings m_atomizedStrings;

    public JSONConciseParserImpl(
            InputStream inputStream, Charset charset,
            boolean brokenMode, boolean rejectDuplicatesMode,
            AtomizedStrings atomizedStrings)
    {
        super(inputStream, charset, brokenMode, rejectDuplicatesMode);

        m_atomizedStrings = atomizedStrings;
    }

    public JSONConciseParserImpl(
            InputStream inputStream, Charset charset,
            boolean brokenMode,
            AtomizedStrings atomizedStrings)
    {
        super(inputStream, charset, brokenMode);

        m_atomizedStrings = atomizedStrings;
    }

    public JSONConciseParserImpl(
            InputStream inputStream, String charset,
            boolean brokenMode, boolean rejectDuplicatesMode,
            AtomizedStrings atomizedStrings)
    {
        super(inputStream, charset, brokenMode, rejectDuplicatesMode);

        m_atomizedStrings = atomizedStrings;
    }

    public JSONConciseParserImpl(
            InputStream inputStream, String charset,
            boolean brokenMode,
            AtomizedStrings atomizedStrings)
    {
        super(inputStream, charset, brokenMode);

        m_atomizedStrings = atomizedStrings;
    }

    public JSONConciseParserImpl(
            Reader reader,
            boolean brokenMode, boolean rejectDuplicatesMode,
            AtomizedStrings atomizedStrings)
    {
        super(reader, brokenMode, rejectDuplicatesMode);

        m_atomizedStrings = atomizedStrings;
    }

    public JSONConciseParserImpl(
            Reader reader,
            boolean brokenMode,
            AtomizedStrings atomizedStrings)
    {
        super(reader, brokenMode);

        m_atomizedStrings = atomizedStrings;
    }

    protected AtomizedStrings getAtomizedStrings()
    {
        return m_atomizedStrings;
    }

    @Override
    public JSONHandler getHandler()
    {
        JSONHandler handler = super.getHandler();

        // The base class holds the wrapper made by setHandler, so it is unwrapped here; anything
        // else stored in the base class is returned unchanged.
        if (handler instanceof ConciseHandler)
        {
            handler = ((ConciseHandler)handler).getTopLevelDelegate();
        }

        return handler;
    }

    @Override
    public void setHandler(JSONHandler handler)
    {
        // A null handler is ignored, so a handler set before stays in place.
        if (handler != null)
        {
            super.setHandler(new ConciseHandler(handler));
        }
    }

    protected class ConciseHandler extends JSONHandlerWrapper
    {
        /**
         * The caller's own handler, kept so getHandler can return it instead of the wrapper.
         */
        private final JSONHandler m_topLevelDelegate;

        protected ConciseHandler(JSONHandler topLevelDelegate)
        {
            super(topLevelDelegate);

            m_topLevelDelegate = topLevelDelegate;
        }

        public JSONHandler getTopLevelDelegate()
        {
            return m_topLevelDelegate;
        }

        @Override
        public JSONHandler name(String name) throws IOException
        {
            String text = name;

            // Checked on every call; with no AtomizedStrings the name is forwarded as read.
            if (getAtomizedStrings() != null)
            {
                text = getAtomizedStrings().fromAtom(text);
            }

            return super.name(text);
        }

        @Override
        public JSONHandler stringValue(String string) throws IOException
        {
            String text = string;

            if (getAtomizedStrings() != null)
            {
                text = getAtomizedStrings().fromAtom(text);
            }

            return super.stringValue(text);
        }
    }
}
