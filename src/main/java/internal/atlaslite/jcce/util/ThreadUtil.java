package internal.atlaslite.jcce.util;

/**
 * Thread helpers.
 */
public final class ThreadUtil
{
	private ThreadUtil()
	{
	}

	/**
	 * Sleeps, ignoring interruption: an interrupt only ends the sleep early.
	 *
	 * @param millis the time to sleep in milliseconds; none if not positive
	 */
	public static void blindSleep(final long millis)
	{
		if (millis > 0)
		{
			try
			{
				Thread.sleep(millis);
			}
			catch (final InterruptedException e)
			{
				// Blind: the caller's loop decides when to stop.
			}
		}
	}
}
