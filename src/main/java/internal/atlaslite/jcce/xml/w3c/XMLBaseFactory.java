package internal.atlaslite.jcce.xml.w3c;

import org.w3c.dom.Element;

/**
 * Builds {@link XMLBase} objects from the elements with a given name.
 *
 * @param <T> the type built
 */
public abstract class XMLBaseFactory<T extends XMLBase> {

    private final Namespace m_namespace;
    private final String m_localName;

    /**
     * @param namespace the namespace of the elements
     * @param localName the local name of the elements
     */
    protected XMLBaseFactory(final Namespace namespace, final String localName) {
        m_namespace = namespace;
        m_localName = localName;
    }

    public Namespace getNamespace() {
        return m_namespace;
    }

    public String getLocalName() {
        return m_localName;
    }

    public QName getQName() {
        return new QName(m_localName, m_namespace);
    }

    /**
     * @param element the candidate
     *
     * @return {@code true} if this factory builds from the element: by default when its name matches
     */
    public boolean matches(final Element element) {
        return XMLUtil.getQName(element).matches(getQName());
    }

    /**
     * @param element an element this factory matches
     *
     * @return the object built from it
     */
    public abstract T newInstance(Element element);
}
