package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.ValidationMessages;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An element holding a list of entries, told apart from its siblings by its {@code type} attribute.
 *
 * @param <E> the type of the entries
 */
public abstract class ConfigList<E extends ConfigListEntry> extends XMLBase {

    /** The name of the attribute that holds the type. */
    public static final String ATTR_TYPE = "type";

    private final String m_type;
    private final List<E> m_entries = new ArrayList<>();

    /**
     * @param localName the element's local name
     * @param namespace the element's namespace
     * @param type the type, {@code null} for none
     */
    protected ConfigList(final String localName, final Namespace namespace, final String type) {
        super(localName, namespace);
        m_type = type;
    }

    /**
     * Reads the type; the subclass reads the entries.
     */
    protected ConfigList(final Element element) {
        super(element);
        m_type = XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_TYPE);
    }

    /**
     * Copies the type; the subclass copies the entries.
     */
    protected ConfigList(final ConfigList<E> from) {
        super(from);
        m_type = from.m_type;
    }

    /**
     * @return the type, {@code null} for none
     */
    public String getType() {
        return m_type;
    }

    protected List<E> getEntries() {
        return m_entries;
    }

    @Override
    public boolean isEmpty() {
        return m_entries.isEmpty();
    }

    @Override
    protected String getValidationNameQualifier() {
        return m_type;
    }

    @Override
    protected void firstContent(final Element element) {
        XMLUtil.setAttributeNS(element, Namespace.NULL, ATTR_TYPE, m_type);
        append(element, m_entries);
    }

    @Override
    public void validate(final ValidationMessages messages) {
        super.validate(messages);
        try (ValidationMessages context = messages.pushContext(this)) {
            validate(context, m_entries);
        }
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int nestingLevel) {
        super.buildString(sb, nestingLevel);
        return StringUtil.toString(sb, m_entries, nestingLevel + 1);
    }
}
