package internal.atlaslite.jcce.util;

import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Random values. Where a method takes <code>secure</code>, true draws from a shared
 * {@link SecureRandom}, false from the faster {@link ThreadLocalRandom}.
 */
public final class RandomUtil
{
	private static final SecureRandom SECURE = new SecureRandom();

	private RandomUtil()
	{
	}

	private static Random getRandom(final boolean secure)
	{
		return secure ? SECURE : ThreadLocalRandom.current();
	}

	/**
	 * @return a random int, any value
	 */
	public static int generateRandomInt()
	{
		return SECURE.nextInt();
	}

	/**
	 * @param min the smallest value
	 * @param max the largest value, not below min
	 * @param secure whether to use the secure source
	 * @return a random value from min to max, both included
	 */
	public static long generateRandom(final long min, final long max, final boolean secure)
	{
		return getRandom(secure).nextLong(min, max + 1);
	}

	/**
	 * @param length the number of bytes
	 * @param secure whether to use the secure source
	 * @return a new array of random bytes
	 */
	public static byte[] generateRandomByteArray(final int length, final boolean secure)
	{
		final byte[] bytes = new byte[length];
		getRandom(secure).nextBytes(bytes);
		return bytes;
	}

	/**
	 * @param secure ignored: the UUID always comes from the secure source
	 * @return a random (version 4) UUID in its canonical form, safe in a file name
	 */
	public static String generateRandomUUID(final boolean secure)
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * @param secure whether to use the secure source
	 * @return an id of lower case letters and digits, safe in a file name: the current time
	 *		followed by a random part, so two ids made in the same millisecond differ too
	 */
	public static String generateTimeBasedId(final boolean secure)
	{
		return Long.toString(System.currentTimeMillis(), Character.MAX_RADIX)
				+ Long.toString(getRandom(secure).nextLong() & Long.MAX_VALUE, Character.MAX_RADIX);
	}
}
