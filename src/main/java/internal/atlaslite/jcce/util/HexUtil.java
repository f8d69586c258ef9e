package internal.atlaslite.jcce.util;

/**
 * Hexadecimal text to and from bytes, two digits per byte.
 */
public final class HexUtil
{
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtil()
	{
	}

	/**
	 * @param text the text to test, may be null
	 * @return true iff the text is not empty, has an even length and holds hex digits only
	 */
	public static boolean isLikelyHexString(final String text)
	{
		if ((null == text) || text.isEmpty() || (0 != (text.length() % 2)))
		{
			return false;
		}
		for (int i = 0; i < text.length(); i++)
		{
			if (Character.digit(text.charAt(i), 16) < 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * @param text hex digits, two per byte, either case; null for none
	 * @return the bytes, null for null text
	 * @throws IllegalArgumentException if the text has an odd length or a character that is no hex digit
	 */
	public static byte[] hexToBytes(final String text)
	{
		if (null == text)
		{
			return null;
		}
		if (0 != (text.length() % 2))
		{
			throw new IllegalArgumentException("Odd number of hex digits");
		}
		final byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			final int high = Character.digit(text.charAt(2 * i), 16);
			final int low = Character.digit(text.charAt((2 * i) + 1), 16);
			if ((high < 0) || (low < 0))
			{
				throw new IllegalArgumentException("Not a hex digit at " + (2 * i));
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	/**
	 * @param bytes the bytes, may be null
	 * @return upper case hex digits, two per byte; empty for null
	 */
	public static String bytesToHex(final byte[] bytes)
	{
		if (null == bytes)
		{
			return "";
		}
		final char[] text = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			text[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
			text[(2 * i) + 1] = DIGITS[bytes[i] & 0x0F];
		}
		return new String(text);
	}
}
