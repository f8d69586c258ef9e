package internal.atlaslite.jcce.util;

import java.util.Objects;

/**
 * Object helpers.
 */
public final class ObjectUtil
{
	private ObjectUtil()
	{
	}

	/**
	 * @param first an object, may be null
	 * @param second an object, may be null
	 * @return true iff both are null or the first equals the second
	 */
	public static boolean areReferencesEqual(final Object first, final Object second)
	{
		return Objects.equals(first, second);
	}
}
