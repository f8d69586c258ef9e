package internal.atlaslite.jcce.util;

import java.util.HexFormat;

/**
 * Hexadecimal text to and from bytes, two digits per byte.
 */
public final class HexUtil
{
	private HexUtil()
	{
	}

	/**
	 * @param text the text to test, may be null
	 * @return true iff the text is not empty, has an even length and holds hex digits only
	 */
	public static boolean isLikelyHexString(final String text)
	{
		return (null != text) && !text.isEmpty() && (0 == (text.length() % 2))
				&& text.chars().allMatch(HexFormat::isHexDigit);
	}

	/**
	 * @param text hex digits, two per byte, either case; null for none
	 * @return the bytes, null for null text
	 * @throws IllegalArgumentException if the text has an odd length or a character that is no hex digit
	 */
	public static byte[] hexToBytes(final String text)
	{
		return (null == text) ? null : HexFormat.of().parseHex(text);
	}

	/**
	 * @param bytes the bytes, may be null
	 * @return upper case hex digits, two per byte; empty for null
	 */
	public static String bytesToHex(final byte[] bytes)
	{
		return (null == bytes) ? "" : HexFormat.of().withUpperCase().formatHex(bytes);
	}
}
