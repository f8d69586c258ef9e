package internal.atlaslite.jcce.logging.driver;

import java.util.Map;

/**
 * <p>
 * This interface is applicable for {@link HasJAtlas} implementations which expose {@link Monitorable} information
 * within an {@link Atlas}.
 * </p>
 *
 *
 * @see Vli
 * @see Monitor
 */
public interface HasMonitorData
{
	// --- Common Keys and Values ---
	public static final String	MD_KEY_ID										= "Id";
	/**
	 * Common keys have no DriverSpecific: prefix. Keys built with MD_DRIVER_SPECIFIC_PREFIX are
	 * kept apart from these.
	 */
	public static final String	MD_KEY_DISPLAY_NAME								= "DisplayName";
	public static final String	MD_KEY_ACTIVE									= "Active";
	public static final String	MD_KEY_TYPE										= "Type";
	/**
	 * MD_VALUE_FILE and MD_VALUE_AUDIT are values stored under MD_KEY_TYPE, not keys. The
	 * deprecated "telemetry" type value below has no MD_VALUE_ counterpart.
	 */
	public static final String	MD_VALUE_FILE									= "file";
	public static final String	MD_VALUE_AUDIT									= "audit";
	public static final String	MD_KEY_IMPL										= "Impl";
	public static final String	MD_KEY_DESTINATION								= "Destination";
	public static final String	MD_KEY_LEVEL									= "Level";

	/**
	 * The three initialization keys hold messages grouped by the error, warning and information
	 * levels in their names.
	 */
	public static final String	MD_KEY_INITIALIZATION_ERROR						= "InitializationError";
	public static final String	MD_KEY_INITIALIZATION_WARNING					= "InitializationWarning";
	public static final String	MD_KEY_INITIALIZATION_INFO						= "InitializationInformation";
	// ---

	// --- Deprecated!!! ---
	/** <strong>unique identifier</strong>. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_ID						= MD_KEY_ID;
	/** display name of this data element. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_DISPLAYNAME				= MD_KEY_DISPLAY_NAME;
	/** is active; a boolean value. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_ACTIVE					= MD_KEY_ACTIVE;
	/** value for the {@code MONITORABLE_LOGDATATAG_ACTIVE} key. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_ACTIVE_VALUE_TRUE		= "true";
	/** value for the {@code MONITORABLE_LOGDATATAG_ACTIVE} key. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_ACTIVE_VALUE_FALSE		= "false";

	/** logging type. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_TYPE						= MD_KEY_TYPE;
	/** file logger type. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_TYPE_VALUE_FILE			= MD_VALUE_FILE;
	/** auditing logger type. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_TYPE_VALUE_AUDIT			= MD_VALUE_AUDIT;
	/** telemetry logger type. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_TYPE_VALUE_TELEMETRY		= "telemetry";

	/** fully qualified class name of the implementation. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_IMPL						= MD_KEY_IMPL;
	/** logging target (filename, url, etc; implementation specific). */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_DESTINATION				= MD_KEY_DESTINATION;
	/** logging level for the vli. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_LEVEL					= MD_KEY_LEVEL;

	/**
	 * Aliases of the MD_KEY_INITIALIZATION_* keys. Each takes its value from the current key, so
	 * callers using either name read the same entry.
	 */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_INITIALIZATION_ERROR		= MD_KEY_INITIALIZATION_ERROR;
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_INITIALIZATION_WARNING	= MD_KEY_INITIALIZATION_WARNING;
	/**
	 * The alias ends in INFORMATION while the current constant ends in INFO. Both resolve to
	 * "InitializationInformation", so only the Java names differ.
	 */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_INITIALIZATION_INFORMATION	= MD_KEY_INITIALIZATION_INFO;

	// ---

	// --- Log Data Monitor Support: Interval data tags ---

	/** Current interval being measured. */
	public static final String	MD_KEY_INTERVAL									= "Interval";
	/** Interval over which log ever events since last sample. */
	public static final String	MD_KEY_INTERVAL_PENETRATION						= "IntervalPenetration";
	/** Interval log count. */
	public static final String	MD_KEY_INTERVAL_LOG_COUNT						= "IntervalLogCount";
	/** Interval max log count. */
	public static final String	MD_KEY_INTERVAL_LOG_MAX							= "IntervalLogMax";
	/** Interval min log count. */
	public static final String	MD_KEY_INTERVAL_LOG_MIN							= "IntervalLogMin";
	/** Interval mean log count. */
	public static final String	MD_KEY_INTERVAL_LOG_MEAN						= "IntervalLogMean";

	// --- Deprecated!!! ---
	/** Current interval being measured. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_INTERVAL					= MD_KEY_INTERVAL;
	/** Interval over which log ever events since last sample. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_INTERVAL_PENETRATION		= MD_KEY_INTERVAL_PENETRATION;
	/** Interval log count. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_INTERVAL_LOG_COUNT		= MD_KEY_INTERVAL_LOG_COUNT;
	/** Interval max log count. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_INTERVAL_LOG_MAX			= MD_KEY_INTERVAL_LOG_MAX;
	/** Interval min log count. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_INTERVAL_LOG_MIN			= MD_KEY_INTERVAL_LOG_MIN;
	/** Interval mean log count. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_INTERVAL_LOG_MEAN		= MD_KEY_INTERVAL_LOG_MEAN;
	// ---

	// --- Log Data Monitor Support: Driver Specific Data Tags ---
	/** prefix for driver specific items. */
	public static final String	MD_DRIVER_SPECIFIC_PREFIX						= "DriverSpecific:";
	/** replacement tag used when building a driver specific prefix. */
	public static final String	MD_DRIVER_SPECIFIC_REPLACEMENT_TAG				= "{$LOGGERNUMBER}";

	// --- Deprecated!!! ---
	/** prefix for driver specific items. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_DRIVER_SPECIFIC_PREFIX						= MD_DRIVER_SPECIFIC_PREFIX;
	/** replacement tag used when building a driver specific prefix. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_DRIVER_SPECIFIC_REPLACEMENT_TAG				= MD_DRIVER_SPECIFIC_REPLACEMENT_TAG;
	// ---

	/**
	 * Builds the monitor data of this instance.
	 *
	 * @return the monitor data keyed by the {@code MD_KEY_*} names.
	 */
	public Map<String, Object> populateMonitorData();

	/**
	 * Resets all of the monitor data values to their initial state.
	 */
	public void resetMonitorData();
}
