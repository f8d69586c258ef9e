package internal.atlaslite.jcce.logging.driver.javautil.configuration;

/**
 * Reads the limits of a {@link ConfigJavaUtilLoggingDriver}.
 */
public final class JavaUtilLoggingDriverUtil
{
	private JavaUtilLoggingDriverUtil()
	{
	}

	/**
	 * @return whether the current log file may grow without limit
	 */
	public static boolean isMaxLogFileByteSizeAllowedUnlimited(final ConfigJavaUtilLoggingDriver config)
	{
		return config.getMaxLogFileByteSizeAllowed() <= JavaUtilLoggingDriverConstants.MAX_LOGFILE_BYTE_SIZE_ALLOWED_UNLIMITED;
	}

	/**
	 * @return whether any number of archive files is kept
	 */
	public static boolean isMaxArchiveFilesAllowedUnlimited(final ConfigJavaUtilLoggingDriver config)
	{
		return config.getMaxArchiveFilesAllowed() <= JavaUtilLoggingDriverConstants.MAX_ARCHIVE_FILES_ALLOWED_UNLIMITED;
	}

	/**
	 * @return whether no archive file is kept
	 */
	public static boolean isMaxArchiveFilesAllowedNone(final ConfigJavaUtilLoggingDriver config)
	{
		return config.getMaxArchiveFilesAllowed() == JavaUtilLoggingDriverConstants.MAX_ARCHIVE_FILES_ALLOWED_NONE;
	}
}
