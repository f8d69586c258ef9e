package internal.atlaslite.jcce.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Items a caller (a user's session) keeps between operations, such as the replica a store last used
 * for it.
 */
public class StorageCache
{
    private final Map<String, String> m_items = new ConcurrentHashMap<String, String>();

    /**
     * @param key the item key
     * @return the item, or null
     */
    public String getItem(final String key)
    {
        return m_items.get(key);
    }

    /**
     * @param key the item key
     * @param value the item
     */
    public void putItem(final String key, final String value)
    {
        m_items.put(key, value);
    }
}
