package internal.atlaslite.jcce.util;

/**
 * Combines values into a hash code, one value per call: <code>hash(hash(seed, a), b)</code>.
 */
public final class HashCodeUtil
{
	private static final int PRIME = 31;

	private HashCodeUtil()
	{
	}

	/**
	 * @param seed the hash so far
	 * @param value the value to add; null adds 0
	 * @return the combined hash
	 */
	public static int hash(final int seed, final Object value)
	{
		return hash(seed, (null == value) ? 0 : value.hashCode());
	}

	/**
	 * @param seed the hash so far
	 * @param value the value to add
	 * @return the combined hash
	 */
	public static int hash(final int seed, final int value)
	{
		return (PRIME * seed) + value;
	}

	/**
	 * @param seed the hash so far
	 * @param value the value to add
	 * @return the combined hash
	 */
	public static int hash(final int seed, final long value)
	{
		return hash(seed, Long.hashCode(value));
	}
}
