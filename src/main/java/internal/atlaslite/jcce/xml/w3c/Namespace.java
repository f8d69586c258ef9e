package internal.atlaslite.jcce.xml.w3c;

import java.io.Serializable;

/**
 * An XML namespace: a URI and the prefix used for it. Two namespaces are equal when both the URI
 * and the prefix are.
 */
public final class Namespace implements Serializable {
    private static final long serialVersionUID = 1L;

    /** No namespace: a {@code null} URI value and no prefix. */
    public static final Namespace NULL = new Namespace(NamespaceURI.get(null), NamespacePrefix.get(null));

    private final NamespaceURI m_uri;
    private final NamespacePrefix m_prefix;

    private Namespace(final NamespaceURI uri, final NamespacePrefix prefix) {
        m_uri = uri;
        m_prefix = prefix;
    }

    /**
     * @param uri the URI; {@code null} for no namespace
     * @param prefix the prefix; {@code null} for none (a default namespace)
     * @return the namespace, {@link #NULL} when it has neither URI nor prefix
     */
    public static Namespace get(final NamespaceURI uri, final NamespacePrefix prefix) {
        final NamespaceURI u = uri != null ? uri : NULL.m_uri;
        final NamespacePrefix p = prefix != null ? prefix : NULL.m_prefix;
        if (u.getValue() == null && p.getValue() == null) {
            return NULL;
        }
        return new Namespace(u, p);
    }

    public NamespaceURI getURI() {
        return m_uri;
    }

    public NamespacePrefix getPrefix() {
        return m_prefix;
    }

    /**
     * @param localName the local name
     * @return "prefix:localName", or just the local name when there is no prefix
     */
    public String constructQName(final String localName) {
        return m_prefix.getValue() == null ? localName : m_prefix.getValue() + ':' + localName;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Namespace)) {
            return false;
        }
        final Namespace other = (Namespace) obj;
        return m_uri.equals(other.m_uri) && m_prefix.equals(other.m_prefix);
    }

    @Override
    public int hashCode() {
        return 31 * m_uri.hashCode() + m_prefix.hashCode();
    }
}
