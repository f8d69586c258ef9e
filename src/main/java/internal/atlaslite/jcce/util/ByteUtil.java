package internal.atlaslite.jcce.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Byte helpers; multi-byte values are big-endian.
 */
public final class ByteUtil
{
	/** Orders byte arrays by their unsigned bytes, lexicographically; a prefix sorts first. */
	public static final Comparator<byte[]> COMPARATOR = Arrays::compareUnsigned;

	private ByteUtil()
	{
	}

	/**
	 * Parses a byte size with an optional binary unit suffix, K (2^10), M, G or T (2^40), in either
	 * case and optionally followed by B or iB: "64K", "64KB" and "64KiB" all give 65536, "100B" gives 100.
	 *
	 * @param text the text; surrounding white space is ignored
	 * @param dflt the result when the text is null, malformed or overflows a long
	 * @return the size in bytes, or dflt
	 */
	public static long fromSuffixedSize(final String text, final long dflt)
	{
		if (null == text)
		{
			return dflt;
		}
		String size = text.trim();
		if (size.endsWith("B") || size.endsWith("b"))
		{
			size = size.substring(0, size.length() - 1);
			if (size.endsWith("i") || size.endsWith("I"))
			{
				size = size.substring(0, size.length() - 1);
			}
		}
		return NumberUtil.fromSuffixed(size, dflt, 1024L);
	}

	/**
	 * @param value an int
	 * @return the int with its byte order reversed
	 */
	public static int swap(final int value)
	{
		return Integer.reverseBytes(value);
	}

	/**
	 * @param value a short
	 * @return the short with its byte order reversed
	 */
	public static short swap(final short value)
	{
		return Short.reverseBytes(value);
	}

	/**
	 * @param bytes the bytes
	 * @return a new array holding the bytes in reverse order
	 */
	public static byte[] swap(final byte[] bytes)
	{
		final byte[] swapped = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
		{
			swapped[i] = bytes[bytes.length - 1 - i];
		}
		return swapped;
	}

	/**
	 * @param bytes the buffer
	 * @param offset where the eight bytes start
	 * @return the long they hold
	 */
	public static long getLongFromEightBytes(final byte[] bytes, final int offset)
	{
		long value = 0;
		for (int i = 0; i < 8; i++)
		{
			value = (value << 8) | (bytes[offset + i] & 0xFFL);
		}
		return value;
	}

	/**
	 * @param bytes the buffer
	 * @param offset where the eight bytes go
	 * @param value the long to store
	 */
	public static void putLongToEightBytes(final byte[] bytes, final int offset, final long value)
	{
		for (int i = 0; i < 8; i++)
		{
			bytes[offset + i] = (byte) (value >>> (56 - (8 * i)));
		}
	}

	/**
	 * @param bytes at least four bytes
	 * @return the int the first four hold
	 */
	public static int getIntFromFourBytes(final byte[] bytes)
	{
		return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}

	/**
	 * @param bytes at least four bytes; the first four receive the value
	 * @param value the int to store
	 */
	public static void putIntToFourBytes(final byte[] bytes, final int value)
	{
		bytes[0] = (byte) (value >>> 24);
		bytes[1] = (byte) (value >>> 16);
		bytes[2] = (byte) (value >>> 8);
		bytes[3] = (byte) value;
	}
}
