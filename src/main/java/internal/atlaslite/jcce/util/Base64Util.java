package internal.atlaslite.jcce.util;

import java.util.Base64;

/**
 * Base64 (RFC 4648 alphabet, padded) to and from bytes.
 */
public final class Base64Util
{
	private Base64Util()
	{
	}

	/**
	 * @param bytes the bytes, may be null
	 * @return their Base64 form on one line, null for null
	 */
	public static String encode(final byte[] bytes)
	{
		return (null == bytes) ? null : Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * @param text Base64 text, line breaks allowed; may be null
	 * @return the bytes, null for null
	 * @throws IllegalArgumentException if the text is no Base64
	 */
	public static byte[] decode(final String text)
	{
		return (null == text) ? null : Base64.getMimeDecoder().decode(text);
	}
}
