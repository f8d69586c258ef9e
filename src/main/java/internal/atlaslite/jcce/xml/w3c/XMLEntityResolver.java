package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.ByteArrayInputStream;

import org.xml.sax.InputSource;

/**
 * Serves schemas from a schema base through {@link XMLParserPool#loadSchema(String, String)}: the
 * last segment of a system id is taken as the file name under the base.
 */
public class XMLEntityResolver extends ParserPoolEntityResolver {

    private final String m_schemaBase;

    /**
     * @param schemaBase the {@code /} separated base path of the schemas, such as {@code /schemas/}
     *
     * @throws CoreException if the base is {@code null} or empty
     */
    public XMLEntityResolver(final String schemaBase)
            throws CoreException {

        if (!StringUtil.isDefined(schemaBase)) {
            throw new CoreException("The schema base may not be null or empty.");
        }
        m_schemaBase = schemaBase.endsWith("/") ? schemaBase : schemaBase + '/';
    }

    /**
     * @return the schema, or an empty source when the base has no such file
     */
    @Override
    public InputSource resolveEntity(final String publicId,
                                     final String systemId) {

        final InputSource source;
        try {
            source = new InputSource(new ByteArrayInputStream(
                    XMLParserPool.loadSchema(m_schemaBase, systemId.substring(systemId.lastIndexOf('/') + 1))));
        } catch (CoreException ex) {
            return new InputSource();
        }
        source.setSystemId(systemId);

        return source;
    }
}
