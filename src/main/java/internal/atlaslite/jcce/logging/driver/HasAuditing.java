package internal.atlaslite.jcce.logging.driver;

import internal.atlaslite.jcce.logging.LogEntry;

import java.util.logging.Level;

/**
 * <p>
 * This interface is applicable for {@link HasJAtlas} implementations which participate in auditing log entries.
 * </p>
 *
 * @see Auditor
 */
public interface HasAuditing
{
	// --- Log Data Monitor Support: Common data tags ---

	/** count of audit candidates. */
	public static final String	MD_KEY_TOTAL_ISAUDITABLE					= "TotalIsAuditable";
	/**
	 * Alias that takes its value from MD_KEY_TOTAL_ISAUDITABLE, so both names always address the
	 * same map entry. Both are compile-time constants, so their value is copied into every class
	 * that uses them. Changing the key string therefore also needs those classes recompiled.
	 */
	@Deprecated
	public static final String	MONITORABLE_TOTAL_ISAUDITABLE				= MD_KEY_TOTAL_ISAUDITABLE;
	/** total count of items to be audited. */
	public static final String	MD_KEY_TOTAL_AUDIT							= "TotalAudit";
	/**
	 * Same string as MD_KEY_TOTAL_AUDIT. It follows that key rather than holding a value of its
	 * own.
	 */
	@Deprecated
	public static final String	MONITORABLE_TOTAL_AUDIT						= MD_KEY_TOTAL_AUDIT;
	/** total count of items that were audited. */
	public static final String	MD_KEY_TOTAL_AUDITED						= "TotalAudited";
	/**
	 * Same string as MD_KEY_TOTAL_AUDITED. Only these three common keys have deprecated aliases.
	 * The send, queue and interval keys below carry the DriverSpecific: prefix, and the common
	 * ones do not.
	 */
	@Deprecated
	public static final String	MONITORABLE_TOTAL_AUDITED					= MD_KEY_TOTAL_AUDITED;

	// --- Log Data Monitor Support: Driver Specific data tags ---

	/** attempted sends. */
	public static final String	MD_KEY_SENDS_ATTEMPTED						= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "SendsAttempted";
	/** successful sends. */
	public static final String	MD_KEY_SENDS_SUCCESSFUL						= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "SendsSuccessful";
	/** sends which failed. */
	public static final String	MD_KEY_SENDS_FAILED							= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "SendsFailed";
	/** Auditor sender connects that failed. */
	public static final String	MD_KEY_SENDER_CONNECTS_FAILED				= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "SenderConnectsFailed";
	/** events queued; unsent. */
	public static final String	MD_KEY_EVENTS_QUEUED						= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "EventsQueued";
	/** bytes queued; unsent. */
	public static final String	MD_KEY_BYTES_QUEUED							= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "BytesQueued";

	/** file name of the queue cache; empty if there is no cache file. */
	public static final String	MD_KEY_QUEUE_FILENAME						= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "QueueFilename";
	/** size of file being used as an audit queue. */
	public static final String	MD_KEY_QUEUE_FILE_SIZE						= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "QueueFileSize";
	/** max size of file queue; after which no attempt is made to queue. */
	public static final String	MD_KEY_QUEUE_FILE_MAX_SIZE					= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "QueueFileMaxSize";

	/** configured send interval. */
	public static final String	MD_KEY_SEND_INTERVAL						= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "SendInterval";
	/** Interval over which Auditor ever events since last sample. */
	public static final String	MD_KEY_SEND_INTERVAL_PENETRATION			= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "SendIntervalPenetration";
	/** Interval event count. */
	public static final String	MD_KEY_SEND_INTERVAL_COUNT					= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "SendIntervalCount";
	/** Interval max event count. */
	public static final String	MD_KEY_SEND_INTERVAL_MAX					= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "SendIntervalMax";
	/** Interval min event count. */
	public static final String	MD_KEY_SEND_INTERVAL_MIN					= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "SendIntervalMin";
	/** Interval mean event count. */
	public static final String	MD_KEY_SEND_INTERVAL_MEAN					= HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX + "SendIntervalMean";

	/**
	 * Determines if this instance is applicable for a given LogEntry.
	 *
	 * @param strLogId The log identifier of the {@code logEntry}.
	 * @param eLevel The server log level of the {@code logEntry}.
	 *
	 * @return {@code true} is applicable for this LogEntry; {@code false} otherwise.
	 */
	public boolean isAuditable(String strLogId, Level eLevel);

	/**
	 * Connects to the underlying logging service and performs its audit.
	 *
	 * @param logEntry the entry to be audited.
	 */
	public void audit(LogEntry logEntry);
}
