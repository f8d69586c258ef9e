package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.SystemLogger;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.FileUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.exception.XmlParseException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Creates {@link javax.xml.parsers.DocumentBuilder} instances configured with the registered schema
 * resources and {@link org.xml.sax.EntityResolver EntityResolvers}. Builders are not pooled; a new
 * one is created for every parse.
 *
 * @see XMLUtil
 */
public class XMLParserPool implements ErrorHandler {
    /** The name of a System property to use for an alternate schema base path. */
    public static final String NAME_ALTERNATE_SCHEMA_BASE =
            XMLParserPool.class.getName() + ".alternate-schema-base";

    private final ReadWriteLock m_resolversLock = new ReadWriteLock();
    /** The list of EntityResolvers to be used against parsed documents. */
    private final Collection<EntityResolver> m_resolvers = new ArrayList<>();
    private final ReadWriteLock m_resourceSetLock = new ReadWriteLock();
    /** The set of schema resources being resolved against. */
    private final Collection<String> m_schemaResourceSet = new HashSet<>();
    /** The array of schema resources used in constructing a DocumentBuilder. */
    private Object[] m_schemaResources;
    /** The composite EntityResolver consisting of all components found in {@link #m_resolvers}. */
    private EntityResolver m_entityResolver;

    protected ReadWriteLock getResolversLock() {
        return m_resolversLock;
    }

    protected ReadWriteLock getResourceSetLock() {
        return m_resourceSetLock;
    }

    /**
     * Returns a builder after use. {@link DocumentBuilder DocumentBuilders} are not recycled,
     * so this does nothing.
     *
     * @param docBuilder the builder that was used
     */
    protected void put(final DocumentBuilder docBuilder) {

    }

    /**
     * Gets an instance of a DocumentBuilder suitable for parsing a document
     * with the given schema resources set, and optional validation against the
     * schemas.
     *
     * @param doValidate if validation against the set of schema resources
     * is to be performed.
     *
     * @return a new document builder that's capable of handling the supported
     * schema resources
     *
     * @throws ParserConfigurationException if problems occur
     */
    protected DocumentBuilder get(final boolean doValidate)
            throws ParserConfigurationException {

        return get(doValidate, null);
    }

    /**
     * Gets an instance of a DocumentBuilder suitable for parsing a document
     * with the given schema resources set, and optional validation against the
     * schemas.
     *
     * @param doValidate if validation against the set of schema resources
     * is to be performed.
     * @param params optional properties; currently not used.
     *
     * @return a new document builder that's capable of handling the supported
     * schema resources
     *
     * @throws ParserConfigurationException if problems occur
     */
    protected DocumentBuilder get(final boolean doValidate,
                                  final Properties params)
            throws ParserConfigurationException {

        DocumentBuilder docBuilder;

        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        factory.setNamespaceAware(true);
        factory.setValidating(doValidate);

        if (doValidate) {
            factory.setFeature("http://apache.org/xml/features/validation/schema/normalized-value", false);
            factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");

            if (m_schemaResources != null) {
                factory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", m_schemaResources);
            }
        } else if (m_entityResolver == null) {
            XMLUtil.disableExternalEntities(factory);
        }

        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
        factory.setXIncludeAware(true);

        docBuilder = factory.newDocumentBuilder();
        if (m_entityResolver != null) {
            docBuilder.setEntityResolver(m_entityResolver);
        }
        docBuilder.setErrorHandler(this);

        return docBuilder;
    }

    /**
     * Parses the document from an {@link InputStream}.
     *
     * @param is the input source to parse
     * @param doValidate if the resource is to be validated against
     * the set of schemas supported by the instance.
     *
     * @return a Document built from the given input source
     *
     * @throws XmlParseException if problems occur parsing the source
     */
    public Document parse(final InputStream is,
                          final boolean doValidate)
            throws XmlParseException {

        return parse(is, doValidate, null);
    }

    /**
     * Parses the document from an {@link InputStream}.
     *
     * @param is the input source to parse
     * @param doValidate if the resource is to be validated against
     * the set of schemas supported by the instance.
     * @param props optional properties to be used
     *
     * @return a Document built from the given input source
     *
     * @throws XmlParseException if problems occur parsing the source
     */
    public Document parse(final InputStream is,
                          final boolean doValidate,
                          final Properties props)
            throws XmlParseException {

        return parse(new InputSource(is),
                     doValidate,
                     props);
    }

    /**
     * Parses the document from an {@link Reader}.
     *
     * @param reader the input source to parse
     * @param doValidate if the resource is to be validated against
     * the set of schemas supported by the instance.
     *
     * @return a Document built from the given input source
     *
     * @throws XmlParseException if problems occur parsing the source
     */
    public Document parse(final Reader reader,
                          final boolean doValidate)
            throws XmlParseException {

        return parse(new InputSource(reader),
                     doValidate);
    }

    /**
     * Parses the document from a URI.
     *
     * @param uri the URI of the resource to load.
     * @param doValidate if the resource is to be validated against
     * the set of schemas supported by the instance.
     *
     * @return a Document built from the given input source
     *
     * @throws XmlParseException if problems occur parsing the source
     */
    public Document parse(final String uri,
                          final boolean doValidate)
            throws XmlParseException {

        return parse(new InputSource(uri),
                     doValidate);
    }

    /**
     * Parses the document from an InputSource.
     *
     * @param source the input source to parse
     * @param doValidate if the resource is to be validated against
     * the set of schemas supported by the instance.
     *
     * @return a Document built from the given input source
     *
     * @throws XmlParseException if problems occur parsing the source
     */
    private Document parse(final InputSource source,
                           final boolean doValidate)
            throws XmlParseException {

        return parse(source,
                     doValidate,
                     null);
    }

    /**
     * Parses the document from an InputSource.
     *
     * @param source the input source to parse
     * @param doValidate if the resource is to be validated against
     * the set of schemas supported by the instance.
     * @param params properties to be used.
     *
     * @return a Document built from the given input source
     *
     * @throws XmlParseException if problems occur parsing the source
     */
    private Document parse(final InputSource source,
                           final boolean doValidate,
                           final Properties params)
            throws XmlParseException {

        try {
            DocumentBuilder parser = get(doValidate,
                                         params);

            try {
                return parser.parse(source);
            } finally {
                put(parser);
            }
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            throw new XmlParseException(ex);
        }
    }

    /**
     * Gets an empty Document suitable for forming a new structure.
     *
     *
     * @return a non-{@code null} {@link Document}
     */
    public Document newDocument() {

        return XMLUtil.newDocument();
    }

    /**
     * Registers another schema resource to be used in parsing.
     *
     * @param schemaPath the path to the schema to be used.
     */
    public void registerSchema(final String schemaPath) {

        try (ReadWriteLock.LockState useWriteLock = getResourceSetLock().lockForWrite()) {
            if (m_schemaResourceSet.add(schemaPath)) {
                m_schemaResources = m_schemaResourceSet.toArray(new Object[m_schemaResourceSet.size()]);
            }
        }
    }

    /**
     * Registers another EntityResolver with the pool.
     *
     * @param resolverClass the type of the EntityResolver to be registered.
     * @param allocator the class responsible to allocating instances of the EntityResolver
     *                  to be registered.
     *
     * @throws CoreException if problems occur
     */
    public <T extends EntityResolver> void registerResolver(final Class<T> resolverClass,
                                                            final LazyAllocator<T> allocator)
            throws CoreException {

        if ((resolverClass == null) || (allocator == null)) {

            return;
        }

        // Do we already have the resolver? If so, don't recreate it.
        try (ReadWriteLock.LockState readLock = getResolversLock().lockForRead()) {
            for (EntityResolver resolver : m_resolvers) {
                if (resolver.getClass() == resolverClass) {

                    return;     // Already registered.
                }
            }
        }

        try (ReadWriteLock.LockState writeLock = getResolversLock().lockForWrite()) {
            // Protect against multiple threads creating the resolver.
            for (EntityResolver resolver : m_resolvers) {
                if (resolver.getClass() == resolverClass) {

                    return;     // Already registered.
                }
            }

            final EntityResolver resolver;
            try {
                resolver = allocator.get();
            } catch (Throwable ex) {
                if (ex.getCause() instanceof CoreException) {
                    throw (CoreException) ex.getCause();
                }

                throw new CoreException("Error getting EntityResolver instance.", ex);
            }

            m_resolvers.add(resolver);
            m_entityResolver = new EntityResolverImpl(m_resolvers);
        }
    }

    /**
     * Registers another EntityResolver with the pool.
     *
     * @param resolver the resolver to be registered. If {@code null} then this doesn't fail.
     */
    public void registerResolver(final EntityResolver resolver) {

        if (resolver == null) {

            return;
        }

        try (ReadWriteLock.LockState useWriteLock = getResolversLock().lockForWrite()) {
            m_resolvers.add(resolver);
            m_entityResolver = new EntityResolverImpl(m_resolvers);
        }
    }

    /**
     * Determines if the nominated resolver has already been registered.
     *
     * @param resolverClass Subject EntityResolver class to check against.
     *
     * @return {@code true} if it already exists.
     */
    public boolean existsResolver(final Class<?> resolverClass) {

        final String candidateClassName = resolverClass.getName();

        try (ReadWriteLock.LockState readLock = getResolversLock().lockForRead()) {
            for (EntityResolver resolver : m_resolvers) {
                final Class<? extends EntityResolver> existingResolverClass = resolver.getClass();
                if (existingResolverClass.getName()
                                         .equals(candidateClassName)) {

                    return true;     // Already registered.
                }
            }
        }

        return false;
    }

    /**
     * Gets a count of registered EntityResolvers.
     *
     * @return The current count.
     */
    public int getResolverCount() {

        try (ReadWriteLock.LockState useReadLock = getResolversLock().lockForRead()) {
            return m_resolvers.size();
        }
    }

    @Override
    public void fatalError(final SAXParseException ex) throws SAXException {

        // Parser pool doesn't log errors, it's customers' responsibility to handle them via exceptions.
    }

    /**
     * {@inheritDoc}
     *
     * @param ex the encountered error
     * @throws SAXParseException always
     */
    @Override
    public void error(final SAXParseException ex) throws SAXParseException {

        // Parser pool doesn't log errors, it's customers' responsibility to handle them via exceptions.
        throw ex;
    }

    /**
     * {@inheritDoc} Only issues warnings without throwing exceptions.
     *
     * @param ex the warning to report
     *
     * @throws SAXParseException if problems occur (never)
     */
    @Override
    public void warning(final SAXParseException ex) throws SAXParseException {

        StringBuilder sb = new StringBuilder(256);

        sb.append("XML parser warning: line = ").append(ex.getLineNumber())
          .append(" : uri = ").append(ex.getSystemId()).append('\n');
        StringUtil.toString(sb,
                            "Root base",
                            ex.getMessage(),
                            1);

        SystemLogger.getLogger()
                    .logWarning(sb.toString());
    }

    /**
     * Loads the nominated XSD file from the alternate schema base directory or as a resource.
     *
     * @param schemaBase the {@code /} separated basePath to load the file from.
     * @param schemaFile the name of the .xsd to load.
     *
     * @return the bytes of the schema definition.
     *
     * @throws CoreException if problems occur.
     */
    public static byte[] loadSchema(final String schemaBase,
                                    final String schemaFile)
            throws CoreException {

        try (InputStream is = getSchemaStream(schemaBase,
                                              schemaFile)) {

            try (MemoryOutputStream mstream = new MemoryOutputStream()) {
                FileUtil.readAll(mstream,
                                 is);

                return mstream.toByteArray();
            }
        } catch (IOException ex) {
            throw new CoreException("Error loading XML schema file. Path: " + schemaBase + ", filename: " + schemaFile,
                                    ex);
        }
    }

    /**
     * Gets a resource stream to the given schema resource.
     *
     * @param schemaBase the {@code /} separated basePath to load the file from.
     * @param schemaFile the name of the .xsd to load.
     *
     * @return the valid stream.
     *
     * @throws CoreException if problems occur.
     */
    private static InputStream getSchemaStream(final String schemaBase,
                                               final String schemaFile)
            throws CoreException {

        try {
            // A system property may point to a directory that is searched before the class resources.
            final String alternateSchemaBaseDir = System.getProperty(NAME_ALTERNATE_SCHEMA_BASE);
            if (StringUtil.isDefined(alternateSchemaBaseDir)) {
                final File alternateSchemaBase = new File(new File(alternateSchemaBaseDir), schemaBase);
                if (alternateSchemaBase.exists()) {
                    File file = new File(alternateSchemaBase, schemaFile);

                    if (file.exists()) {
                        return new BufferedInputStream(new FileInputStream(file));
                    }
                }
            }

            InputStream is = XMLParserPool.class.getResourceAsStream(schemaBase + schemaFile);
            if (is == null) {

                throw new FileNotFoundException("Unable to get " + schemaBase + schemaFile + " as resource stream.");
            }

            return is;
        } catch (FileNotFoundException ex) {
            throw new CoreException("Error locating XML schema file. Path: " + schemaBase + ", filename: " + schemaFile,
                                    ex);
        }
    }

    /**
     * An EntityResolver composed of the registered resolvers. Each delegate is asked in turn and the first
     * non-empty result is returned; an empty {@link InputSource} is returned otherwise.
     */
    private static class EntityResolverImpl
            implements EntityResolver {

        private final Collection<EntityResolver> m_delegates;

        /**
         * Creates an EntityResolver that's composed of delegates.
         *
         * @param delegates the resolvers to ask; results that a ParserPoolEntityResolver reports as
         * empty input sources are skipped.
         */
        EntityResolverImpl(final Collection<? extends EntityResolver> delegates) {

            if (!CollectionUtil.isEmpty(delegates)) {
                m_delegates = new ArrayList<>(delegates);
            } else {
                m_delegates = Collections.emptyList();
            }
        }

        @Override
        public InputSource resolveEntity(final String publicName,
                                         final String systemId)
                throws SAXException, IOException {

            if (systemId != null) {
                InputSource source;
                for (EntityResolver candidate : m_delegates) {
                    source = candidate.resolveEntity(publicName,
                                                     systemId);
                    if (source != null) {
                        if (!(candidate instanceof ParserPoolEntityResolver) ||
                            !((ParserPoolEntityResolver) candidate).isEmptyInputSource(source)) {

                            return source;
                        }
                    }
                }
            }

            return new InputSource();
        }
    }
}
