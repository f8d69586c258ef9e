package internal.atlaslite.jcce.xml.w3c;

import java.io.Serializable;
import java.util.Objects;

/**
 * The prefix of an XML namespace. An empty prefix is held as {@code null}, the value of "no prefix".
 */
public final class NamespacePrefix implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String m_value;

    private NamespacePrefix(final String value) {
        m_value = value;
    }

    /**
     * @param value the prefix; {@code null} or empty for none
     * @return the namespace prefix
     */
    public static NamespacePrefix get(final String value) {
        return new NamespacePrefix(value == null || value.isEmpty() ? null : value);
    }

    /**
     * @return the prefix, or {@code null} for none
     */
    public String getValue() {
        return m_value;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof NamespacePrefix && Objects.equals(m_value, ((NamespacePrefix) obj).m_value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_value);
    }
}
