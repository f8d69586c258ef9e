/*
 * Maps each type to a ConfigNamedValues collection for an owning XMLBase, with the default
 * collection under the null key, and sends every add, remove and replace to the matching
 * collection. Only the add methods and getNamedValues() ask getNamedValues(type, true) to create a
 * missing collection. Lookups by type and removes never create one. The LinkedHashMap's insertion
 * order is the order in which getAllNamedValuesTypes and validate walk the collections.
 */
package internal.atlaslite.jcce.xml.w3c;

import internal.atlaslite.jcce.validation.HasValidation;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values of an {@link XmlHasNamedValues}: its {@link ConfigNamedValues} collections by
 * type. New collections and values take the owner's namespace.
 */
public class NamedValuesImpl implements HasTypedNamedValues, HasValidation {

    /**
     * Its namespace is read each time a collection or value is created, and its validation name is
     * reused here.
     */
    private final XMLBase m_owner;
    /** The collections by type; the default one under {@code null}. */
    private final Map<String, ConfigNamedValues> m_namedValues = new LinkedHashMap<>();

    /**
     * @param owner the object the values belong to
     */
    public NamedValuesImpl(final XMLBase owner) {
        m_owner = owner;
    }

    /**
     * @return {@code true} if no collection holds a value
     */
    public boolean isEmpty() {
        // Collections that exist but hold no entries, such as one made by getNamedValues(), do not
        // count against emptiness.
        for (ConfigNamedValues values : m_namedValues.values()) {
            if (!values.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ConfigNamedValues getNamedValues() {
        return getNamedValues(null, true);
    }

    @Override
    public ConfigNamedValues getNamedValues(final String type) {
        return getNamedValues(type, false);
    }

    @Override
    public ConfigNamedValues getNamedValues(final String type,
                                            final boolean createMissing) {
        ConfigNamedValues values = m_namedValues.get(type);
        if (values == null && createMissing) {
            values = new ConfigNamedValues(m_owner.getNamespace(), type);
            m_namedValues.put(type, values);
        }

        return values;
    }

    @Override
    public void addNamedValue(final String name,
                              final String value) {
        addNamedValue(null, name, value);
    }

    @Override
    public void addNamedValue(final String type,
                              final String name,
                              final String value) {
        addNamedValue(type, new ConfigNamedValue(m_owner.getNamespace(), name, value));
    }

    @Override
    public void addNamedValue(final ConfigNamedValue namedValue) {
        addNamedValue(null, namedValue);
    }

    @Override
    public void addNamedValue(final String type,
                              final ConfigNamedValue namedValue) {
        // Adding under a new type, say "x", first puts an empty collection for "x" in the map.
        getNamedValues(type, true).addNamedValue(namedValue);
    }

    @Override
    public void removeNamedValue(final String name) {
        removeNamedValue(null, name);
    }

    @Override
    public void removeNamedValue(final String type,
                                 final String name) {
        final ConfigNamedValues values = m_namedValues.get(type);
        if (values != null) {
            values.removeNamedValue(name);
        }
    }

    @Override
    public void replaceNamedValue(final String type,
                                  final ConfigNamedValue replacement) {
        // Removing first drops every earlier value with that name, so only the replacement remains
        // under it.
        removeNamedValue(type, replacement.getName());
        addNamedValue(type, replacement);
    }

    @Override
    public void addNamedValues(final ConfigNamedValues namedValueCollection) {
        final ConfigNamedValues values = m_namedValues.get(namedValueCollection.getType());
        if (values == null) {
            // The given collection object itself goes into the map, so later changes to it show
            // here.
            setNamedValues(namedValueCollection);
        } else {
            // Entries are appended as shared objects, with no check for names already present.
            values.getEntries().addAll(namedValueCollection.getEntries());
        }
    }

    @Override
    public void setNamedValues(final ConfigNamedValues namedValueCollection) {
        // A type already held is replaced in place and keeps its position in the iteration order.
        m_namedValues.put(namedValueCollection.getType(), namedValueCollection);
    }

    @Override
    public void setNamedValues(final Collection<? extends ConfigNamedValues> namedValues) {
        // Types missing from the argument are dropped, and when two given collections share a
        // type, the later one wins.
        m_namedValues.clear();
        for (ConfigNamedValues values : namedValues) {
            setNamedValues(values);
        }
    }

    @Override
    public Iterable<ConfigNamedValues> getAllNamedValuesTypes() {
        // A read-only view rather than a copy, so it follows later changes to the map.
        return Collections.unmodifiableCollection(m_namedValues.values());
    }

    /**
     * Validates each collection.
     */
    @Override
    public void validate(final ValidationMessages messages) {
        for (ConfigNamedValues values : m_namedValues.values()) {
            values.validate(messages);
        }
    }

    @Override
    public String getValidationName() {
        return m_owner.getValidationName();
    }

    /**
     * The collections check their own elements, so no item is added for the owner's.
     */
    @Override
    public Collection<ValidationItem> getValidationItems(final Collection<ValidationItem> items) {
        return items;
    }
}
