package internal.atlaslite.jcce.xml.w3c;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * An EntityResolver for the {@link XMLParserPool} that answers an entity it does not serve with an
 * empty {@link InputSource}, so the pool asks its next resolver.
 */
public abstract class ParserPoolEntityResolver implements EntityResolver {

    /**
     * @param source a source this resolver returned
     *
     * @return {@code true} if it has neither a stream nor a system id
     */
    public boolean isEmptyInputSource(final InputSource source) {
        return source.getByteStream() == null && source.getCharacterStream() == null && source.getSystemId() == null;
    }
}
