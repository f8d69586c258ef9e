package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.util.StringUtil;

import java.text.MessageFormat;

import org.w3c.dom.Element;

/**
 * A named value: {@code <NamedValue name="a">value</NamedValue>}.
 */
public class ConfigNamedValue extends XMLBase implements ConfigListEntry {

    /** The local name of the element. */
    public static final String ELEMENT = "NamedValue";
    private static final String ATTR_NAME = "name";

    private final String m_name;
    private final String m_value;

    /**
     * @param namespace the element's namespace
     * @param name the name
     * @param value the value
     */
    public ConfigNamedValue(final Namespace namespace, final String name, final String value) {
        super(ELEMENT, namespace);
        m_name = name;
        m_value = value;
    }

    /**
     * A missing name is kept as a construction error.
     */
    public ConfigNamedValue(final Element element) {
        super(element);
        m_name = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_NAME);
        if (!StringUtil.isDefined(m_name)) {
            getConstructionMessages().addConstructionError(MessageFormat.format(MISSING_ATTR_MSG, ATTR_NAME));
        }
        m_value = XMLUtil.getText(element);
    }

    public ConfigNamedValue(final ConfigNamedValue from) {
        super(from);
        m_name = from.m_name;
        m_value = from.m_value;
    }

    /**
     * @param namespace the namespace of the elements
     *
     * @return a factory for the NamedValue elements in the namespace
     */
    public static XMLBaseFactory<ConfigNamedValue> getFactory(final Namespace namespace) {
        return new XMLBaseFactory<ConfigNamedValue>(namespace, ELEMENT) {
            @Override
            public ConfigNamedValue newInstance(final Element element) {
                return new ConfigNamedValue(element);
            }
        };
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    @Override
    protected String getValidationNameQualifier() {
        return m_name;
    }

    @Override
    protected void firstContent(final Element element) {
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_NAME, m_name);
        if (m_value != null) {
            element.appendChild(element.getOwnerDocument().createTextNode(m_value));
        }
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int nestingLevel) {
        return StringUtil.toString(sb, m_name, m_value, nestingLevel);
    }
}
