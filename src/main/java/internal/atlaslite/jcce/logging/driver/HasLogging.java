package internal.atlaslite.jcce.logging.driver;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.logging.LogEntry;

import java.util.logging.Level;

/**
 * <p>
 * This interface is applicable for {@link HasJAtlas} implementations which participate in logging.
 * </p>
 *
 *
 * @see Log
 */
public interface HasLogging
{
	// --- Log Data Monitor Support: Common data tags ---

	/** count of times asked if candidate would be logged. */
	public static final String	MD_KEY_TOTAL_ISLOGGABLE							= "TotalIsLoggable";
	/**
	 * Alias that takes its value from MD_KEY_TOTAL_ISLOGGABLE, so the old and new names can never
	 * hold different strings. As a constant it is inlined into callers, so a changed key reaches
	 * them only after they are recompiled.
	 */
	@Deprecated
	public static final String	MONITORABLE_TOTAL_ISLOGGABLE					= MD_KEY_TOTAL_ISLOGGABLE;
	/** total count of items to be logged. */
	public static final String	MD_KEY_TOTAL_LOG								= "TotalLog";
	@Deprecated
	public static final String	MONITORABLE_TOTAL_LOG							= MD_KEY_TOTAL_LOG;
	/** total field filtered. */
	public static final String	MD_KEY_TOTAL_FIELD_FILTERED						= "TotalFieldFiltered";
	/**
	 * Same string as MD_KEY_TOTAL_FIELD_FILTERED. The aliases around it follow the same pattern,
	 * one per current key.
	 */
	@Deprecated
	public static final String	MONITORABLE_TOTAL_FIELD_FILTERED				= MD_KEY_TOTAL_FIELD_FILTERED;
	/** total stack filtered. */
	public static final String	MD_KEY_TOTAL_STACK_FILTERED						= "TotalStackFiltered";
	@Deprecated
	public static final String	MONITORABLE_TOTAL_STACK_FILTERED				= MD_KEY_TOTAL_STACK_FILTERED;
	/** total count of items that were logged. */
	public static final String	MD_KEY_TOTAL_LOGGED								= "TotalLogged";
	@Deprecated
	public static final String	MONITORABLE_TOTAL_LOGGED						= MD_KEY_TOTAL_LOGGED;

	/**
	 * Determines if this instance is applicable for the given Log entry {@code level}.
	 *
	 * @param eLevel The log level of the entry which may be logged.
	 *
	 * @return {@code true} is applicable for this log entry; {@code false} otherwise.
	 */
	public boolean isLoggable(Level eLevel);

	/**
	 * Connects to the underlying logging service and performs its logging.
	 *
	 * @param logEntry the entry to be logged.
	 */
	public void log(LogEntry logEntry);

	/**
	 * Reverts the log level.
	 *
	 * @throws internal.atlaslite.jcce.exception.CoreException if the log level cannot be reverted.
	 */
	public void revertLogLevel() throws CoreException;

	/**
	 * Sets the most verbose log level.
	 */
	public void setMostVerboseLogLevel();

	/**
	 * Sets the log level.
	 *
	 * @param level the new log level.
	 */
	public void setLogLevel(Level level);
}
