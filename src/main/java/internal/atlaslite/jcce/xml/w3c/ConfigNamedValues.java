package internal.atlaslite.jcce.xml.w3c;

import org.w3c.dom.Element;

/**
 * A collection of named values of one type:
 * {@code <NamedValues type="t"><NamedValue name="a">value</NamedValue></NamedValues>}.
 */
public class ConfigNamedValues extends ConfigList<ConfigNamedValue> {

    /** The local name of the element. */
    public static final String ELEMENT = "NamedValues";

    private final boolean m_autoCreated;

    /**
     * An empty collection created on demand.
     */
    ConfigNamedValues(final Namespace namespace, final String type) {
        super(ELEMENT, namespace, type);
        m_autoCreated = true;
    }

    public ConfigNamedValues(final Element element) {
        super(element);
        m_autoCreated = false;
        getEntries().addAll(newList(element, ConfigNamedValue.getFactory(getNamespace())));
    }

    public ConfigNamedValues(final ConfigNamedValues from) {
        super(from);
        m_autoCreated = from.m_autoCreated;
        for (ConfigNamedValue value : from.getEntries()) {
            getEntries().add(new ConfigNamedValue(value));
        }
    }

    /**
     * @param namespace the namespace of the elements
     *
     * @return a factory for the NamedValues elements in the namespace
     */
    public static XMLBaseFactory<ConfigNamedValues> getFactory(final Namespace namespace) {
        return new XMLBaseFactory<ConfigNamedValues>(namespace, ELEMENT) {
            @Override
            public ConfigNamedValues newInstance(final Element element) {
                return new ConfigNamedValues(element);
            }
        };
    }

    /**
     * @return {@code true} if this collection was created empty on demand rather than read or copied
     */
    public boolean isAutoCreated() {
        return m_autoCreated;
    }

    /**
     * @param name the name
     *
     * @return the first value with the name, or {@code null}
     */
    public ConfigNamedValue getNamedValue(final String name) {
        for (ConfigNamedValue value : getEntries()) {
            if (name.equals(value.getName())) {
                return value;
            }
        }

        return null;
    }

    public void addNamedValue(final ConfigNamedValue value) {
        getEntries().add(value);
    }

    /**
     * Removes every value with the name.
     */
    public void removeNamedValue(final String name) {
        getEntries().removeIf(value -> name.equals(value.getName()));
    }
}
