package internal.atlaslite.jcce.xml.w3c;

import java.io.Serializable;
import java.util.Objects;

/**
 * The URI of an XML namespace. An empty URI is held as {@code null}, the value of "no namespace".
 */
public final class NamespaceURI implements Comparable<NamespaceURI>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String m_value;

    private NamespaceURI(final String value) {
        m_value = value;
    }

    /**
     * @param value the URI; {@code null} or empty for no namespace
     * @return the namespace URI
     */
    public static NamespaceURI get(final String value) {
        return new NamespaceURI(value == null || value.isEmpty() ? null : value);
    }

    /**
     * @return the URI, or {@code null} for no namespace
     */
    public String getValue() {
        return m_value;
    }

    /**
     * Orders by value; no namespace sorts first.
     */
    @Override
    public int compareTo(final NamespaceURI other) {
        if (m_value == null || other.m_value == null) {
            return m_value == null ? (other.m_value == null ? 0 : -1) : 1;
        }
        return m_value.compareTo(other.m_value);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof NamespaceURI && Objects.equals(m_value, ((NamespaceURI) obj).m_value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_value);
    }
}
