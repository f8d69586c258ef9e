package internal.atlaslite.jcce.datasource;

/**
 * Receives values by key, such as the attribute values of a directory object.
 *
 * @param <K> the key type
 */
public interface WritableDataSource<K>
{
    /**
     * Add one value under a key.
     * @param key the key
     * @param value the value
     */
    public void addValue(K key, Object value);
}
