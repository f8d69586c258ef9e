package internal.atlaslite.jcce.util;

/**
 * Number helpers.
 */
public final class NumberUtil
{
	private static final String UNITS = "KMGT";

	private NumberUtil()
	{
	}

	/**
	 * @param bytes eight bytes, big-endian
	 * @return the long they hold
	 */
	public static long longFromBytes(final byte[] bytes)
	{
		return ByteUtil.getLongFromEightBytes(bytes, 0);
	}

	/**
	 * @param value a long
	 * @return its eight bytes, big-endian
	 */
	public static byte[] longToBytes(final long value)
	{
		final byte[] bytes = new byte[8];
		ByteUtil.putLongToEightBytes(bytes, 0, value);
		return bytes;
	}

	/**
	 * Parses a whole number with an optional decimal unit suffix, K (10^3), M, G or T (10^12), in
	 * either case: "5k" gives 5000.
	 *
	 * @param text the text; surrounding white space is ignored
	 * @param dflt the result when the text is null, malformed or overflows a long
	 * @return the scaled value, or dflt
	 */
	public static long fromSuffixedUnits(final String text, final long dflt)
	{
		return fromSuffixed(text, dflt, 1000L);
	}

	/**
	 * @param text a whole number, optionally followed by one of K, M, G, T in either case
	 * @param dflt the result for null, malformed or overflowing text
	 * @param base the factor of one unit step
	 * @return the scaled value, or dflt
	 */
	static long fromSuffixed(final String text, final long dflt, final long base)
	{
		if (null == text)
		{
			return dflt;
		}
		String number = text.trim();
		final int unit = number.isEmpty() ? -1 : UNITS.indexOf(Character.toUpperCase(number.charAt(number.length() - 1)));
		if (unit >= 0)
		{
			number = number.substring(0, number.length() - 1).trim();
		}
		try
		{
			long value = Long.parseLong(number);
			for (int i = 0; i <= unit; i++)
			{
				value = Math.multiplyExact(value, base);
			}
			return value;
		}
		catch (final NumberFormatException | ArithmeticException e)
		{
			return dflt;
		}
	}
}
