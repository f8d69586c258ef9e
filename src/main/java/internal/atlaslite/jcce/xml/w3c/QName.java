package internal.atlaslite.jcce.xml.w3c;

/**
 * A qualified name: a local name in a {@link Namespace}.
 */
public class QName {
    private final String m_localName;
    private final Namespace m_namespace;

    /**
     * @param localName the local name
     * @param namespace the namespace; {@code null} means {@link Namespace#NULL}
     */
    public QName(final String localName, final Namespace namespace) {
        m_localName = localName;
        m_namespace = namespace != null ? namespace : Namespace.NULL;
    }

    public String getLocalName() {
        return m_localName;
    }

    public Namespace getNamespace() {
        return m_namespace;
    }

    /**
     * Prefixes are ignored: names match when their local names and namespace URIs are equal.
     *
     * @param other the name to compare with
     * @return {@code true} if both name the same thing
     */
    public boolean matches(final QName other) {
        return other != null && m_localName.equals(other.m_localName)
                && m_namespace.getURI().equals(other.m_namespace.getURI());
    }
}
