package internal.atlaslite.jcce.logging.driver.javautil.impl;

import internal.atlaslite.jcce.logging.driver.javautil.configuration.JavaUtilLoggingDriverConstants;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Keeps the log folder of a driver tidy: archives log files left from earlier periods or runs,
 * deletes stale lock files, and deletes the oldest archive files beyond the count and size limits.
 * Run as a task after a roll; the static steps also run when the driver starts.
 */
public class JavaUtilDeleteLogFilesTask
		implements Runnable, JavaUtilLoggingDriverConstants
{
	/**
	 * Oldest first, by time of last change, then by name.
	 */
	private static final Comparator<File>	OLDEST_FIRST	= Comparator.comparingLong(File::lastModified).thenComparing(File::getName);

	private final File		m_logFilePath;
	private final String	m_strLogFilePrefix;
	private final String	m_strCurrentLogFileName;
	private final int		m_nMaxArchiveFiles;
	private final long		m_lMaxArchiveByteSize;

	/**
	 * @param logFilePath the log folder
	 * @param logFilePrefix the prefix of the driver's files
	 * @param currentLogFileName the name of the log file in use, which is kept
	 * @param maxArchiveFiles the archive files to keep, or a negative number for all
	 * @param maxArchiveByteSize the bytes the archive files may take, or 0 for no limit
	 */
	public JavaUtilDeleteLogFilesTask(
			final File logFilePath,
			final String logFilePrefix,
			final String currentLogFileName,
			final int maxArchiveFiles,
			final long maxArchiveByteSize)
	{
		m_logFilePath = logFilePath;
		m_strLogFilePrefix = logFilePrefix;
		m_strCurrentLogFileName = currentLogFileName;
		m_nMaxArchiveFiles = maxArchiveFiles;
		m_lMaxArchiveByteSize = maxArchiveByteSize;
	}

	@Override
	public void run()
	{
		archiveOldLogFiles(m_logFilePath, m_strLogFilePrefix, m_strCurrentLogFileName);
		deleteArchiveFilesToMaxCount(m_logFilePath, m_strLogFilePrefix, m_nMaxArchiveFiles);
		deleteArchiveFilesToMaxSize(m_logFilePath, m_strLogFilePrefix, m_lMaxArchiveByteSize);
	}

	/**
	 * Renames every log file of the prefix but the one named to "&lt;name&gt;.&lt;yyMMddHHmmss&gt;.archive".
	 *
	 * @param logFilePath the log folder
	 * @param logFilePrefix the prefix of the driver's files
	 * @param currentLogFileName the name of the file to keep; "" archives them all
	 */
	public static void archiveOldLogFiles(final File logFilePath, final String logFilePrefix, final String currentLogFileName)
	{
		String timestamp = "." + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + ARCHIVEFILE_EXTENSION;
		for (File file : listFiles(logFilePath, logFilePrefix, LOGFILE_EXTENSION))
		{
			if (!file.getName().equals(currentLogFileName)
					&& !file.renameTo(new File(file.getPath() + timestamp)))
			{
				System.out.println("Unable to archive logging file " + file);
			}
		}
	}

	/**
	 * Deletes the lock files of the prefix that were last changed at least the given time ago.
	 *
	 * @param logFilePath the log folder
	 * @param logFilePrefix the prefix of the driver's files
	 * @param minimumAgeMillis the age in milliseconds; 0 deletes them all
	 */
	public static void deleteOldLockFiles(final File logFilePath, final String logFilePrefix, final long minimumAgeMillis)
	{
		long before = System.currentTimeMillis() - minimumAgeMillis;
		for (File file : listFiles(logFilePath, logFilePrefix, LOCKFILE_EXTENSION))
		{
			if (file.lastModified() <= before)
			{
				file.delete();
			}
		}
	}

	/**
	 * Deletes the oldest archive files, zipped or not, until no more than the given count are left.
	 *
	 * @param logFilePath the log folder
	 * @param logFilePrefix the prefix of the driver's files
	 * @param maxArchiveFiles the count to keep; a negative count keeps all
	 */
	public static void deleteArchiveFilesToMaxCount(final File logFilePath, final String logFilePrefix, final int maxArchiveFiles)
	{
		if (maxArchiveFiles > MAX_ARCHIVE_FILES_ALLOWED_UNLIMITED)
		{
			List<File> archives = listArchiveFiles(logFilePath, logFilePrefix);
			for (int i = 0; archives.size() - i > maxArchiveFiles; i++)
			{
				archives.get(i).delete();
			}
		}
	}

	/**
	 * Deletes the oldest archive files, zipped or not, until they take no more than the given bytes
	 * together.
	 *
	 * @param logFilePath the log folder
	 * @param logFilePrefix the prefix of the driver's files
	 * @param maxArchiveByteSize the bytes allowed; 0 or less allows any size
	 */
	public static void deleteArchiveFilesToMaxSize(final File logFilePath, final String logFilePrefix, final long maxArchiveByteSize)
	{
		if (maxArchiveByteSize > MAX_ARCHIVE_BYTE_SIZE_ALLOWED_UNLIMITED)
		{
			List<File> archives = listArchiveFiles(logFilePath, logFilePrefix);
			long total = 0;
			for (File archive : archives)
			{
				total += archive.length();
			}
			for (int i = 0; (total > maxArchiveByteSize) && (i < archives.size()); i++)
			{
				total -= archives.get(i).length();
				archives.get(i).delete();
			}
		}
	}

	/**
	 * @return the archive files of the prefix, zipped or not, oldest first
	 */
	private static List<File> listArchiveFiles(final File logFilePath, final String logFilePrefix)
	{
		List<File> archives = listFiles(logFilePath, logFilePrefix, ARCHIVEFILE_EXTENSION);
		archives.addAll(listFiles(logFilePath, logFilePrefix, ARCHIVEFILE_EXTENSION + ZIPPED_ARCHIVEFILE_EXTENSION));
		archives.sort(OLDEST_FIRST);
		return archives;
	}

	/**
	 * @return the files in the folder whose names start with the prefix and end with the extension;
	 *         none when the folder cannot be listed
	 */
	static List<File> listFiles(final File logFilePath, final String logFilePrefix, final String extension)
	{
		File[] files = logFilePath.getAbsoluteFile().listFiles(
				(dir, name) -> name.startsWith(logFilePrefix) && name.endsWith(extension));
		return (null == files) ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}
}
