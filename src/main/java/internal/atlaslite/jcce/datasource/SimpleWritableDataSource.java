package internal.atlaslite.jcce.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A named data source that keeps its values in memory; keys compare ignoring case.
 */
public class SimpleWritableDataSource implements WritableDataSource<String>
{
    private final String m_name;

    private final String m_category;

    private final Map<String, List<Object>> m_values =
            new TreeMap<String, List<Object>>(String.CASE_INSENSITIVE_ORDER);

    /**
     * @param name the name, such as the distinguished name of a directory object
     * @param category the category, or null
     */
    public SimpleWritableDataSource(final String name, final String category)
    {
        m_name = name;
        m_category = category;
    }

    public String getName()
    {
        return m_name;
    }

    public String getCategory()
    {
        return m_category;
    }

    /**
     * @param key the key
     * @return the values under the key, empty when there are none
     */
    public List<Object> getValues(final String key)
    {
        List<Object> values = m_values.get(key);
        return null == values ? Collections.emptyList() : Collections.unmodifiableList(values);
    }

    @Override
    public void addValue(final String key, final Object value)
    {
        m_values.computeIfAbsent(key, k -> new ArrayList<Object>()).add(value);
    }
}
