package internal.atlaslite.jcce.logging.driver.javautil.impl;

import internal.atlaslite.jcce.logging.driver.javautil.configuration.JavaUtilLoggingDriverConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * Gzips the archive files of a driver, "&lt;name&gt;.archive" into "&lt;name&gt;.archive.gz",
 * deleting each original once it is zipped. Run as a task after a roll; the static step also runs
 * when the driver starts.
 */
public class JavaUtilGZipOnRollTask
		implements Runnable, JavaUtilLoggingDriverConstants
{
	private final File		m_logFilePath;
	private final String	m_strLogFilePrefix;

	/**
	 * @param logFilePath the log folder
	 * @param logFilePrefix the prefix of the driver's files
	 */
	public JavaUtilGZipOnRollTask(final File logFilePath, final String logFilePrefix)
	{
		m_logFilePath = logFilePath;
		m_strLogFilePrefix = logFilePrefix;
	}

	@Override
	public void run()
	{
		zipArchiveFiles(m_logFilePath, m_strLogFilePrefix);
	}

	/**
	 * Gzips every unzipped archive file of the prefix. The zipped file keeps the time of last
	 * change of the original, so the oldest archives stay the oldest.
	 *
	 * @param logFilePath the log folder
	 * @param logFilePrefix the prefix of the driver's files
	 */
	public static void zipArchiveFiles(final File logFilePath, final String logFilePrefix)
	{
		for (File archive : JavaUtilDeleteLogFilesTask.listFiles(logFilePath, logFilePrefix, ARCHIVEFILE_EXTENSION))
		{
			File zipped = new File(archive.getPath() + ZIPPED_ARCHIVEFILE_EXTENSION);
			try
			{
				try (OutputStream out = new GZIPOutputStream(new FileOutputStream(zipped)))
				{
					Files.copy(archive.toPath(), out);
				}
				zipped.setLastModified(archive.lastModified());
				Files.delete(archive.toPath());
			}
			catch (IOException e)
			{
				System.out.println("Unable to zip logging file " + archive + ": " + e);
				zipped.delete();
			}
		}
	}
}
