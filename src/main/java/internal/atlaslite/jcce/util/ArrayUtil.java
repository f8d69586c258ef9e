package internal.atlaslite.jcce.util;

/**
 * Array helpers.
 */
public final class ArrayUtil
{
	private ArrayUtil()
	{
	}

	/**
	 * @param array an array, may be null
	 * @return true iff the array is null or has no element
	 */
	public static boolean isEmpty(final Object[] array)
	{
		return (null == array) || (0 == array.length);
	}

	/**
	 * @param array an array, may be null
	 * @return true iff the array is null or has no element
	 */
	public static boolean isEmpty(final byte[] array)
	{
		return (null == array) || (0 == array.length);
	}
}
