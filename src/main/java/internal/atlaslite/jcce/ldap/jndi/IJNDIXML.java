package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A part of the JNDI store that describes itself as XML, for monitoring.
 */
public interface IJNDIXML extends HasBuildString
{
    /**
     * Write this object as one element.
     * @param writer the writer
     * @throws XMLStreamException if writing fails
     */
    public void toXml(XMLStreamWriter writer) throws XMLStreamException;
}
