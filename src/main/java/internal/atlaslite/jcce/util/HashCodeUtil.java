package internal.atlaslite.jcce.util;

import java.util.Objects;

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
		return (PRIME * seed) + Objects.hashCode(value);
	}
}
