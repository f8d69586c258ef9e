package internal.atlaslite.jcce.logging.driver.javautil.configuration;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.driver.shared.impl.ShareableLoggerBaseEx;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.File;
import java.util.logging.Level;

/**
 * The settings of the {@code JavaUtilLoggingDriver}. A new instance holds the defaults of
 * {@link JavaUtilLoggingDriverConstants}, level INFO and the READABLE output format; the setters
 * take the values as they are.
 */
public class ConfigJavaUtilLoggingDriver
		implements ShareableLoggerBaseEx.LoggerConfig, HasBuildString, JavaUtilLoggingDriverConstants
{
	/**
	 * The folder used when no log file path is set.
	 */
	private static final File	DEFAULT_LOG_FILE_PATH	= new File("logs");

	private String									m_strApplicationName;
	private String									m_strInstanceName;
	private String									m_strLoggerName;
	private String									m_strLogFilePath;
	private Level									m_level							= Level.INFO;
	private ShareableLoggerBaseEx.OutputFormat		m_eOutputFormat					= ShareableLoggerBaseEx.OutputFormat.READABLE;
	private ShareableLoggerBaseEx.FieldNameFormat	m_eFieldNameFormat				= ShareableLoggerBaseEx.FieldNameFormat.KEY;
	private boolean									m_bZipOnArchive					= LOG_FILES_ZIPONROLL_DEFAULT;
	private int										m_nMaxArchiveFilesAllowed		= MAX_ARCHIVE_FILES_ALLOWED_DEFAULT;
	private long									m_lMaxArchiveByteSizeAllowed	= MAX_ARCHIVE_BYTE_SIZE_ALLOWED_DEFAULT;
	private long									m_lMaxLogFileByteSizeAllowed	= MAX_LOGFILE_BYTE_SIZE_ALLOWED_DEFAULT;
	private long									m_lLogFileCheckPeriod			= LOG_FILE_SIZE_CHECK_PERIOD_DEFAULT;
	private int										m_nLogFileWrapTime				= INT_FILEWRAP_DAY;

	/**
	 * @return the first part of the log file names; "JCCE" when not set
	 */
	public String getApplicationName()
	{
		return m_strApplicationName;
	}

	public void setApplicationName(final String applicationName)
	{
		m_strApplicationName = applicationName;
	}

	/**
	 * @return the second part of the log file names; a generated id when not set
	 */
	public String getInstanceName()
	{
		return m_strInstanceName;
	}

	public void setInstanceName(final String instanceName)
	{
		m_strInstanceName = instanceName;
	}

	/**
	 * @return the name of the java.util.logging logger written to; a generated id when not set
	 */
	public String getLoggerName()
	{
		return m_strLoggerName;
	}

	public void setLoggerName(final String loggerName)
	{
		m_strLoggerName = loggerName;
	}

	/**
	 * @return the folder of the log files; {@link #getDefaultLogFilePath()} when not set
	 */
	public String getLogFilePath()
	{
		return m_strLogFilePath;
	}

	public void setLogFilePath(final String logFilePath)
	{
		m_strLogFilePath = logFilePath;
	}

	/**
	 * @return the folder "logs" in the working directory
	 */
	public File getDefaultLogFilePath()
	{
		return DEFAULT_LOG_FILE_PATH;
	}

	@Override
	public Level getLevel()
	{
		return m_level;
	}

	public void setLevel(final Level level)
	{
		m_level = level;
	}

	@Override
	public ShareableLoggerBaseEx.OutputFormat getOutputFormat()
	{
		return m_eOutputFormat;
	}

	public void setOutputFormat(final ShareableLoggerBaseEx.OutputFormat outputFormat)
	{
		m_eOutputFormat = outputFormat;
	}

	@Override
	public ShareableLoggerBaseEx.FieldNameFormat getFieldNameFormat()
	{
		return m_eFieldNameFormat;
	}

	public void setFieldNameFormat(final ShareableLoggerBaseEx.FieldNameFormat fieldNameFormat)
	{
		m_eFieldNameFormat = fieldNameFormat;
	}

	/**
	 * @return whether archived log files are gzipped
	 */
	public boolean isZipOnArchive()
	{
		return m_bZipOnArchive;
	}

	public void setZipOnArchive(final boolean zipOnArchive)
	{
		m_bZipOnArchive = zipOnArchive;
	}

	/**
	 * @return how many archive files are kept: {@link #MAX_ARCHIVE_FILES_ALLOWED_UNLIMITED} or a count
	 */
	public int getMaxArchiveFilesAllowed()
	{
		return m_nMaxArchiveFilesAllowed;
	}

	public void setMaxArchiveFilesAllowed(final int maxArchiveFilesAllowed)
	{
		m_nMaxArchiveFilesAllowed = maxArchiveFilesAllowed;
	}

	/**
	 * @return the bytes all archive files may take together; {@link #MAX_ARCHIVE_BYTE_SIZE_ALLOWED_UNLIMITED} for no limit
	 */
	public long getMaxArchiveByteSizeAllowed()
	{
		return m_lMaxArchiveByteSizeAllowed;
	}

	public void setMaxArchiveByteSizeAllowed(final long maxArchiveByteSizeAllowed)
	{
		m_lMaxArchiveByteSizeAllowed = maxArchiveByteSizeAllowed;
	}

	/**
	 * @return the bytes past which the current log file is archived; {@link #MAX_LOGFILE_BYTE_SIZE_ALLOWED_UNLIMITED} for no limit
	 */
	public long getMaxLogFileByteSizeAllowed()
	{
		return m_lMaxLogFileByteSizeAllowed;
	}

	public void setMaxLogFileByteSizeAllowed(final long maxLogFileByteSizeAllowed)
	{
		m_lMaxLogFileByteSizeAllowed = maxLogFileByteSizeAllowed;
	}

	/**
	 * @return the milliseconds after which the size of the current log file is first checked
	 */
	public long getLogFileCheckPeriod()
	{
		return m_lLogFileCheckPeriod;
	}

	public void setLogFileCheckPeriod(final long logFileCheckPeriod)
	{
		m_lLogFileCheckPeriod = logFileCheckPeriod;
	}

	/**
	 * @return the period of a log file: one of the {@code INT_FILEWRAP_*} codes, or a number of minutes
	 */
	public int getLogFileWrapTime()
	{
		return m_nLogFileWrapTime;
	}

	public void setLogFileWrapTime(final int logFileWrapTime)
	{
		m_nLogFileWrapTime = logFileWrapTime;
	}

	@Override
	public StringBuilder buildString(final StringBuilder builder, final int indent)
	{
		StringUtil.toStringSimpleClass(builder, this, indent);
		StringUtil.toString(builder, "Application name", getApplicationName(), indent + 1);
		StringUtil.toString(builder, "Instance name", getInstanceName(), indent + 1);
		StringUtil.toString(builder, "Logger name", getLoggerName(), indent + 1);
		StringUtil.toString(builder, "Log file path", getLogFilePath(), indent + 1);
		StringUtil.toString(builder, "Level", getLevel(), indent + 1);
		StringUtil.toString(builder, "Output format", getOutputFormat(), indent + 1);
		StringUtil.toString(builder, "Field name format", getFieldNameFormat(), indent + 1);
		StringUtil.toString(builder, "Zip on archive", isZipOnArchive(), indent + 1);
		StringUtil.toString(builder, "Maximum archive files", getMaxArchiveFilesAllowed(), indent + 1);
		StringUtil.toStringSize(builder, "Maximum archive size", getMaxArchiveByteSizeAllowed(), indent + 1);
		StringUtil.toStringSize(builder, "Maximum log file size", getMaxLogFileByteSizeAllowed(), indent + 1);
		StringUtil.toString(builder, "Log file check period", getLogFileCheckPeriod(), indent + 1);
		StringUtil.toString(builder, "Log file wrap time", getLogFileWrapTime(), indent + 1);
		return builder;
	}
}
