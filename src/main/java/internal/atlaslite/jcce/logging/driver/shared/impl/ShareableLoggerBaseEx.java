package internal.atlaslite.jcce.logging.driver.shared.impl;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.driver.HasLogging;
import internal.atlaslite.jcce.logging.driver.HasMonitorData;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Base of the logging drivers: holds the configuration and its processed form with the current
 * level; logs an entry through the driver's {@link #output(LogEntry)} when its
 * level is loggable, and counts what it was asked and what it logged.
 *
 * @param <C> the driver's configuration
 */
public abstract class ShareableLoggerBaseEx<C extends ShareableLoggerBaseEx.LoggerConfig>
		implements HasLogging, HasMonitorData, HasBuildString
{
	/**
	 * How a driver writes an entry.
	 */
	public enum OutputFormat
	{
		XML, RAW, PARSEABLE, JSON, READABLE
	}

	/**
	 * How the fields of an entry are named: by their key ("javaClass") or by a title made from it
	 * ("Java Class").
	 */
	public enum FieldNameFormat
	{
		KEY, TITLE
	}

	/**
	 * The settings every driver's configuration gives.
	 */
	public interface LoggerConfig
	{
		public OutputFormat getOutputFormat();

		public FieldNameFormat getFieldNameFormat();

		/**
		 * @return the configured level; entries below it are not logged
		 */
		public Level getLevel();
	}

	/**
	 * The configuration in use: the configured formatting and the current level, which may differ
	 * from the configured one.
	 */
	public static class ProcessedConfig
	{
		private final LoggerConfig	m_config;
		private volatile Level		m_level;

		ProcessedConfig(final LoggerConfig config)
		{
			m_config = config;
			m_level = config.getLevel();
		}

		public Level getLevel()
		{
			return m_level;
		}

		public LoggerConfig getOutputFormatting()
		{
			return m_config;
		}

		public LoggerConfig getFieldNameFormatting()
		{
			return m_config;
		}
	}

	private final C					m_config;
	private final ProcessedConfig	m_processedConfig;
	private volatile boolean		m_bActive			= true;

	private final AtomicLong		m_lTotalIsLoggable	= new AtomicLong();
	private final AtomicLong		m_lTotalLog			= new AtomicLong();
	private final AtomicLong		m_lTotalLogged		= new AtomicLong();

	/**
	 * @param config the configuration; not {@code null}
	 * @param context the environment of the driver
	 */
	protected ShareableLoggerBaseEx(final C config, final DriverContext context)
	{
		m_config = config;
		m_processedConfig = new ProcessedConfig(config);
	}

	public C getConfig()
	{
		return m_config;
	}

	public ProcessedConfig getCurrentConfiguration()
	{
		return m_processedConfig;
	}

	/**
	 * Writes an entry the driver found loggable.
	 *
	 * @param entry the entry
	 */
	protected abstract void output(LogEntry entry);

	/**
	 * @return what identifies where the entries go, such as a file name; {@code null} if there is none
	 */
	protected abstract String getDestinationIdentifier();

	@Override
	public boolean isLoggable(final Level eLevel)
	{
		m_lTotalIsLoggable.incrementAndGet();
		Level level = getCurrentConfiguration().getLevel();
		return (Level.OFF.intValue() != level.intValue()) && (eLevel.intValue() >= level.intValue());
	}

	@Override
	public void log(final LogEntry logEntry)
	{
		m_lTotalLog.incrementAndGet();
		if (isLoggable(logEntry.getLevel()))
		{
			output(logEntry);
			m_lTotalLogged.incrementAndGet();
		}
	}

	@Override
	public void revertLogLevel() throws CoreException
	{
		setLogLevel(getConfig().getLevel());
	}

	@Override
	public void setMostVerboseLogLevel()
	{
		setLogLevel(Level.ALL);
	}

	@Override
	public void setLogLevel(final Level level)
	{
		m_processedConfig.m_level = level;
	}

	/**
	 * Marks this driver inactive; subclasses release their resources first.
	 *
	 * @throws CoreException if the driver cannot be closed
	 */
	public void close() throws CoreException
	{
		m_bActive = false;
	}

	/**
	 * Appends the fields of the entry, one "name: value" line each.
	 *
	 * @param sb the builder
	 * @param entry the entry
	 * @param format how the fields are named
	 */
	protected void fieldFormat(final StringBuilder sb, final LogEntry entry, final FieldNameFormat format)
	{
		for (Map.Entry<LogEntry.Field, String> field : entry.getFields().entrySet())
		{
			String name = field.getKey().getKey();
			if (FieldNameFormat.TITLE == format)
			{
				name = Character.toUpperCase(name.charAt(0)) + name.substring(1).replaceAll("([A-Z])", " $1");
			}
			sb.append(name).append(": ").append(field.getValue()).append('\n');
		}
	}

	@Override
	public Map<String, Object> populateMonitorData()
	{
		Map<String, Object> md = new HashMap<String, Object>();
		md.put(MD_KEY_IMPL, getClass().getName());
		md.put(MD_KEY_ACTIVE, m_bActive);
		md.put(MD_KEY_LEVEL, getCurrentConfiguration().getLevel().getName());
		String destination = getDestinationIdentifier();
		if (null != destination)
			md.put(MD_KEY_DESTINATION, destination);
		md.put(MD_KEY_TOTAL_ISLOGGABLE, m_lTotalIsLoggable.get());
		md.put(MD_KEY_TOTAL_LOG, m_lTotalLog.get());
		md.put(MD_KEY_TOTAL_LOGGED, m_lTotalLogged.get());
		return md;
	}

	@Override
	public void resetMonitorData()
	{
		m_lTotalIsLoggable.set(0);
		m_lTotalLog.set(0);
		m_lTotalLogged.set(0);
	}

	@Override
	public StringBuilder buildString(final StringBuilder builder, final int indent)
	{
		StringUtil.toStringSimpleClass(builder, this, indent);
		StringUtil.toString(builder, "Destination", getDestinationIdentifier(), indent + 1);
		StringUtil.toString(builder, "Level", getCurrentConfiguration().getLevel(), indent + 1);
		StringUtil.toString(builder, "Active", m_bActive, indent + 1);
		return builder;
	}
}
