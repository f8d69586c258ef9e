/*
 * Answers XPath prefix and URI lookups from a list of Namespace objects copied at construction,
 * after first handling the reserved xml and xmlns bindings. getPrefix takes the first entry that
 * getPrefixes yields, so the list order decides which prefix wins when one URI has several.
 */
package internal.atlaslite.jcce.xml.w3c;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A {@link NamespaceContext} that binds the prefixes of a fixed set of namespaces, for XPath.
 */
public class NamespaceContextImpl implements NamespaceContext {
    /**
     * An ArrayList, so duplicates are kept and lookups scan in the given order.
     */
    private final Collection<Namespace> m_namespaces = new ArrayList<>();

    /**
     * @param namespaces the namespaces to bind; {@code null} binds none
     */
    public NamespaceContextImpl(final Collection<? extends Namespace> namespaces) {
        if (namespaces != null) {
            m_namespaces.addAll(namespaces);
        }
    }

    @Override
    public String getNamespaceURI(final String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix");
        }
        // The reserved prefixes are answered before the list is searched, so a namespace in the
        // list that binds xml or xmlns to another URI is never returned.
        if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
            return XMLConstants.XML_NS_URI;
        }
        if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        }
        final NamespacePrefix p = NamespacePrefix.get(prefix);
        for (Namespace ns : m_namespaces) {
            // The first namespace with the prefix and a non-null URI wins, and one with a null URI
            // is skipped. No match gives NULL_NS_URI, as the NamespaceContext contract asks for an
            // unbound prefix.
            if (p.equals(ns.getPrefix()) && ns.getURI().getValue() != null) {
                return ns.getURI().getValue();
            }
        }
        return XMLConstants.NULL_NS_URI;
    }

    @Override
    public String getPrefix(final String namespaceURI) {
        final Iterator<String> prefixes = getPrefixes(namespaceURI);
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(final String namespaceURI) {
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespaceURI");
        }
        final List<String> prefixes = new ArrayList<>();
        if (XMLConstants.XML_NS_URI.equals(namespaceURI)) {
            prefixes.add(XMLConstants.XML_NS_PREFIX);
        } else if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(namespaceURI)) {
            prefixes.add(XMLConstants.XMLNS_ATTRIBUTE);
        } else {
            final NamespaceURI uri = NamespaceURI.get(namespaceURI);
            for (Namespace ns : m_namespaces) {
                if (uri.equals(ns.getURI())) {
                    final String p = ns.getPrefix().getValue();
                    // A namespace with no prefix is a default namespace and is reported as
                    // DEFAULT_NS_PREFIX.
                    prefixes.add(p != null ? p : XMLConstants.DEFAULT_NS_PREFIX);
                }
            }
        }
        return prefixes.iterator();
    }
}
