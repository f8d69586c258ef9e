package internal.atlaslite.jcce.xml.w3c;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Turns DOM node containers into Java collections.
 */
public final class XPathCollections {

    private XPathCollections() {
    }

    /**
     * @param map the map, may be {@code null}
     * @return a new list of the map's nodes in index order; empty for {@code null}
     */
    public static List<Node> fromNamedNodeMap(final NamedNodeMap map) {
        final int length = map != null ? map.getLength() : 0;
        final List<Node> nodes = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            nodes.add(map.item(i));
        }
        return nodes;
    }
}
