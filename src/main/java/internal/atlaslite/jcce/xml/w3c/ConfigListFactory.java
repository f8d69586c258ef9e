package internal.atlaslite.jcce.xml.w3c;

/**
 * Builds the {@link ConfigList} whose type attribute has a given value.
 *
 * @param <E> the type of the entries
 * @param <T> the type of the list
 */
public abstract class ConfigListFactory<E extends ConfigListEntry, T extends ConfigList<E>> extends XMLBaseFactory<T> {

    private final String m_typeAttributeValue;

    /**
     * @param namespace the namespace of the list elements
     * @param localName the local name of the list elements
     * @param typeAttributeValue the type of the list wanted
     */
    protected ConfigListFactory(final Namespace namespace, final String localName, final String typeAttributeValue) {
        super(namespace, localName);
        m_typeAttributeValue = typeAttributeValue;
    }

    public String getTypeAttributeName() {
        return ConfigList.ATTR_TYPE;
    }

    public String getTypeAttributeValue() {
        return m_typeAttributeValue;
    }
}
