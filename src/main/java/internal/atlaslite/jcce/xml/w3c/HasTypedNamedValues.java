package internal.atlaslite.jcce.xml.w3c;

import java.util.Collection;

/**
 * Holds named values grouped in {@link ConfigNamedValues} collections by type. The default
 * collection has no type ({@code null}).
 */
public interface HasTypedNamedValues {

    /**
     * @return the default collection, created empty when there is none
     */
    public ConfigNamedValues getNamedValues();

    /**
     * @param type the type of the collection
     *
     * @return the collection, or {@code null} when there is none
     */
    public ConfigNamedValues getNamedValues(String type);

    /**
     * @param type the type of the collection
     * @param createMissing {@code true} to create an empty collection when there is none
     *
     * @return the collection, {@code null} when there is none and none was created
     */
    public ConfigNamedValues getNamedValues(String type, boolean createMissing);

    /**
     * Adds a value to the default collection.
     */
    public void addNamedValue(String name, String value);

    /**
     * Adds a value to the collection of the type, creating it when needed.
     */
    public void addNamedValue(String type, String name, String value);

    /**
     * Adds a value to the default collection.
     */
    public void addNamedValue(ConfigNamedValue namedValue);

    /**
     * Adds a value to the collection of the type, creating it when needed.
     */
    public void addNamedValue(String type, ConfigNamedValue namedValue);

    /**
     * Removes the values with the name from the default collection.
     */
    public void removeNamedValue(String name);

    /**
     * Removes the values with the name from the collection of the type.
     */
    public void removeNamedValue(String type, String name);

    /**
     * Replaces the values with the replacement's name in the collection of the type.
     */
    public void replaceNamedValue(String type, ConfigNamedValue replacement);

    /**
     * Adds the values of the collection to the collection of the same type.
     */
    public void addNamedValues(ConfigNamedValues namedValueCollection);

    /**
     * Puts the collection in place of the one of the same type.
     */
    public void setNamedValues(ConfigNamedValues namedValueCollection);

    /**
     * Puts the collections in place of all the current ones.
     */
    public void setNamedValues(Collection<? extends ConfigNamedValues> namedValues);

    /**
     * @return every collection held
     */
    public Iterable<ConfigNamedValues> getAllNamedValuesTypes();
}
