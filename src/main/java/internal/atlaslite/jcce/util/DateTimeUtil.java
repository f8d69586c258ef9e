package internal.atlaslite.jcce.util;

import java.util.concurrent.TimeUnit;

/**
 * Date and time helpers.
 */
public final class DateTimeUtil
{
	private DateTimeUtil()
	{
	}

	/**
	 * @param millis a duration in milliseconds
	 * @return the whole seconds in it (truncated)
	 */
	public static long millisToSeconds(final long millis)
	{
		return TimeUnit.MILLISECONDS.toSeconds(millis);
	}
}
