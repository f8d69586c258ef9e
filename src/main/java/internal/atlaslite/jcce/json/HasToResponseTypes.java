package internal.atlaslite.jcce.json;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An object that can be written as a JSON, XML or text response.
 */
public interface HasToResponseTypes
{
    /**
     * Writes this object as JSON events; the caller is inside an open JSON object.
     *
     * @param handler The JSON handler to receive the events.
     */
    void toJson(JSONHandler handler) throws IOException;

    /**
     * Writes this object as an XML element.
     *
     * @param writer The stream writer to write to.
     */
    void toXml(XMLStreamWriter writer) throws XMLStreamException;

    /**
     * @return This object as indented text.
     */
    String toText();
}
