package internal.atlaslite.jcce.xml.w3c;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An object that writes itself into a DOM tree.
 */
public interface CanAppend {

    /**
     * Writes this object under the parent.
     *
     * @param parent the node to write under
     *
     * @return the element written
     */
    public Element append(Node parent);
}
