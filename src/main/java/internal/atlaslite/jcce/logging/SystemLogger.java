package internal.atlaslite.jcce.logging;

import java.util.logging.Logger;

/**
 * The library's own log, for problems that have no other place to go; it writes through
 * java.util.logging under the logger name "internal.atlaslite.jcce".
 */
public final class SystemLogger
{
	private static final SystemLogger INSTANCE = new SystemLogger();

	private final Logger m_logger = Logger.getLogger("internal.atlaslite.jcce");

	private SystemLogger()
	{
	}

	/**
	 * @return the system logger
	 */
	public static SystemLogger getLogger()
	{
		return INSTANCE;
	}

	/**
	 * @param message the warning to log
	 */
	public void logWarning(final String message)
	{
		m_logger.warning(message);
	}
}
