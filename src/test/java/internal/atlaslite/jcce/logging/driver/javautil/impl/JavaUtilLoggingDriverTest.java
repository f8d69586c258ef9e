/*
 * Checks JavaUtilLoggingDriver, which writes entries through a java.util.logging logger into a
 * dated file named from the application and instance names. The tests follow how levels filter
 * entries, including temporary verbose and interface-set levels and their revert. They check how
 * output and field-name formats shape each entry, and how a file past its size limit is archived.
 * They also cover how startup archives and gzips old and oversized files and prunes archives by
 * count or total size. Monitor data reports the file, the counts and the level, and after close()
 * the driver ignores entries and reports itself inactive.
 */
package internal.atlaslite.jcce.logging.driver.javautil.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.logging.DriverContext;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.driver.HasLogging;
import internal.atlaslite.jcce.logging.driver.HasMonitorData;
import internal.atlaslite.jcce.logging.driver.javautil.configuration.ConfigJavaUtilLoggingDriver;
import internal.atlaslite.jcce.logging.driver.javautil.configuration.JavaUtilLoggingDriverConstants;
import internal.atlaslite.jcce.logging.driver.shared.impl.ShareableLoggerBaseEx.FieldNameFormat;
import internal.atlaslite.jcce.logging.driver.shared.impl.ShareableLoggerBaseEx.OutputFormat;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaUtilLoggingDriverTest
{
	@TempDir
	Path m_dir;

	private ConfigJavaUtilLoggingDriver config(final Path folder, final String loggerName)
	{
		ConfigJavaUtilLoggingDriver config = new ConfigJavaUtilLoggingDriver();
		config.setApplicationName("App");
		config.setInstanceName("node");
		config.setLoggerName(loggerName);
		config.setLogFilePath(folder.toString());
		return config;
	}

	private static LogEntry entry(final Level level, final String text)
	{
		return LogEntry.getInstance().level(level).eventLogData(text);
	}

	private static String currentLogName()
	{
		// Application "App" and instance "node" give names of the form Appnode.<today in
		// yyyy-MM-dd, local time>.log.
		return "Appnode." + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log";
	}

	private static Set<String> names(final Path folder)
	{
		return Arrays.stream(folder.toFile().list()).collect(Collectors.toCollection(TreeSet::new));
	}

	@Test
	void writesLoggableEntriesToTheDatedFileAndReportsMonitorData() throws Exception
	{
		Path folder = m_dir.resolve("logs").resolve("app");
		// The nested folders do not exist yet. The constructor must create them and the dated file
		// before anything is logged.
		JavaUtilLoggingDriver driver = new JavaUtilLoggingDriver(config(folder, "jul.test.job"), new DriverContext());
		Path log = folder.resolve(currentLogName());
		try
		{
			assertTrue(Files.isRegularFile(log));
			driver.log(entry(Level.INFO, "shown").javaClass("a.B").threadName("main"));
			// FINE is below the default INFO, so the entry is dropped, though still counted as a
			// log call.
			driver.log(entry(Level.FINE, "hidden"));
			assertFalse(driver.isLoggable(Level.FINE));

			// The verbose level admits FINE until revertLogLevel restores INFO.
			driver.setMostVerboseLevel();
			driver.log(entry(Level.FINE, "verbose"));
			driver.revertLogLevel();
			assertFalse(driver.isLoggable(Level.FINE));
			driver.log(entry(Level.FINER, "hidden"));
			// a level set through the interface reaches the java.util.logging logger too
			HasLogging logging = driver;
			logging.setLogLevel(Level.FINE);
			driver.log(entry(Level.FINE, "interface"));
			logging.revertLogLevel();
			driver.log(entry(Level.FINE, "hidden"));

			String text = Files.readString(log, StandardCharsets.UTF_8);
			// Each entry is a block of "name: value" lines in the order time, level, threadName,
			// javaClass, eventLogData, followed by a blank line. Fields that were never set are
			// left out.
			assertTrue(text.matches("(?s)time: [^\\n]+\\nlevel: INFO\\nthreadName: main\\njavaClass: a.B\\neventLogData: shown\\n\\n"
					+ "time: [^\\n]+\\nlevel: FINE\\neventLogData: verbose\\n\\n"
					+ "time: [^\\n]+\\nlevel: FINE\\neventLogData: interface\\n\\n"), text);

			Map<String, Object> md = driver.populateMonitorData();
			assertEquals(log.toAbsolutePath().toString(), md.get(JavaUtilLoggingDriver.MD_KEY_JAVAUTIL_LOG_FILENAME));
			// Six log calls were made (shown, verbose, interface and three hidden), and three of
			// them passed the level.
			assertEquals(6L, md.get(HasLogging.MD_KEY_TOTAL_LOG));
			assertEquals(3L, md.get(HasLogging.MD_KEY_TOTAL_LOGGED));
			assertEquals("INFO", md.get(HasMonitorData.MD_KEY_LEVEL));
			// Each driver value has a key of its own, so none overwrites another in the monitor data.
			assertEquals(5, new TreeSet<String>(Arrays.asList(JavaUtilLoggingDriverConstants.MD_KEY_JAVAUTIL_APPLICATION_NAME,
					JavaUtilLoggingDriverConstants.MD_KEY_JAVAUTIL_INSTANCE_NAME, JavaUtilLoggingDriverConstants.MD_KEY_JAVAUTIL_LOGGER_NAME,
					JavaUtilLoggingDriverConstants.MD_KEY_JAVAUTIL_LOG_FILE_PATH, JavaUtilLoggingDriver.MD_KEY_JAVAUTIL_LOG_FILENAME)).size());
		}
		finally
		{
			driver.close();
		}
		// After close, entries are ignored and the driver reports itself inactive.
		driver.log(entry(Level.SEVERE, "after close"));
		assertFalse(Files.readString(log, StandardCharsets.UTF_8).contains("after close"));
		assertEquals(false, driver.populateMonitorData().get(HasMonitorData.MD_KEY_ACTIVE));
	}

	@Test
	void outputFormatsShapeTheEntry() throws Exception
	{
		// Each case gives an output format, a field-name format, and the pattern the single
		// WARNING entry must match. XML wraps the block in logEntry tags. RAW puts all fields on
		// one line joined by ", " with no space after each colon. READABLE with TITLE uses names
		// such as "Event Log Data".
		String[][] cases = {
				{"XML", "KEY", "(?s)<logEntry>\\ntime: [^\\n]+\\nlevel: WARNING\\neventLogData: x\\n</logEntry>\\n\\n"},
				{"RAW", "KEY", "time:[^\\n]+, level:WARNING, eventLogData:x\\n"},
				{"READABLE", "TITLE", "(?s)Time: [^\\n]+\\nLevel: WARNING\\nEvent Log Data: x\\n\\n"}};
		for (String[] format : cases)
		{
			Path folder = m_dir.resolve(format[0]);
			ConfigJavaUtilLoggingDriver config = config(folder, "jul.test.format");
			config.setOutputFormat(OutputFormat.valueOf(format[0]));
			config.setFieldNameFormat(FieldNameFormat.valueOf(format[1]));
			JavaUtilLoggingDriver driver = new JavaUtilLoggingDriver(config, new DriverContext());
			try
			{
				driver.log(entry(Level.WARNING, "x"));
			}
			finally
			{
				driver.close();
			}
			String text = Files.readString(folder.resolve(currentLogName()), StandardCharsets.UTF_8);
			assertTrue(text.matches(format[2]), text);
		}
	}

	@Test
	void fileIsArchivedOnceItPassesItsSize() throws Exception
	{
		ConfigJavaUtilLoggingDriver config = config(m_dir, "jul.test.size");
		// The limit is 300 bytes, the check period is 0 and zipping is off, so the archive stays
		// as plain text.
		config.setMaxLogFileByteSizeAllowed(300);
		config.setLogFileCheckPeriod(0);
		config.setZipOnArchive(false);
		JavaUtilLoggingDriver driver = new JavaUtilLoggingDriver(config, new DriverContext());
		try
		{
			for (int i = 0; i < 10; i++)
				driver.log(entry(Level.INFO, "entry" + i));
		}
		finally
		{
			driver.close();
		}
		// An archive is named after the current log, then a dot, a stamp and ".archive".
		File[] archives = m_dir.toFile().listFiles((d, n) -> n.startsWith(currentLogName() + ".") && n.endsWith(".archive"));
		assertEquals(1, archives.length, names(m_dir).toString());
		String archived = Files.readString(archives[0].toPath(), StandardCharsets.UTF_8);
		String current = Files.readString(m_dir.resolve(currentLogName()), StandardCharsets.UTF_8);
		// The file is archived only after it has grown past 300 bytes. The first entries end up in
		// the archive and the last only in the new current file.
		assertTrue(archived.contains("entry0") && archived.length() > 300 && !archived.contains("entry9"), archived);
		assertTrue(current.contains("entry9") && !current.contains("entry0"), current);
	}

	@Test
	void startupArchivesGzipsAndPrunesOldFiles() throws Exception
	{
		long day = 24L * 60 * 60 * 1000;
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 4; i++)
		{
			File archive = m_dir.resolve("Appnode.2020-01-0" + i + ".log.200102000000.archive").toFile();
			Files.writeString(archive.toPath(), "archive " + i);
			// The archives get modification times of 9, 8, 7 and 6 days ago for i = 1 to 4, so
			// archive 4 is the newest of them.
			archive.setLastModified(now - (10 - i) * day);
		}
		File oldLog = m_dir.resolve("Appnode.2021-01-01.log").toFile();
		Files.writeString(oldLog.toPath(), "old log");
		oldLog.setLastModified(now - 5 * day);
		// Above 95% of the size limit, so the current file is archived as well.
		Files.writeString(m_dir.resolve(currentLogName()), "x".repeat(290));
		Files.writeString(m_dir.resolve("Appnode.2021-01-01.log.lck"), "");
		Files.writeString(m_dir.resolve("Other.2020-01-01.log.200102000000.archive"), "other");

		ConfigJavaUtilLoggingDriver config = config(m_dir, "jul.test.startup");
		config.setMaxLogFileByteSizeAllowed(300);
		config.setMaxArchiveFilesAllowed(3);
		new JavaUtilLoggingDriver(config, new DriverContext()).close();

		Set<String> names = names(m_dir);
		// Five names are expected: the current log, the other application's archive, archive 4 and
		// the two newly gzipped archives. With at most 3 archives allowed, archives 1 to 3 are
		// pruned. The .lck file is removed, and the other application's archive is left alone.
		assertEquals(5, names.size(), names.toString());
		assertTrue(names.contains(currentLogName()) && names.contains("Other.2020-01-01.log.200102000000.archive"));
		assertTrue(names.contains("Appnode.2020-01-04.log.200102000000.archive.gz"), names.toString());
		assertTrue(names.stream().anyMatch(n -> n.matches("Appnode\\.2021-01-01\\.log\\.\\d{12}\\.archive\\.gz")), names.toString());
		File currentArchive = m_dir.toFile().listFiles((d, n) -> n.startsWith(currentLogName() + ".") && n.endsWith(".archive.gz"))[0];
		try (InputStream in = new GZIPInputStream(Files.newInputStream(currentArchive.toPath())))
		{
			assertEquals("x".repeat(290), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// The current file's 290 bytes were moved into its gzipped archive, leaving it empty.
		assertEquals(0, Files.size(m_dir.resolve(currentLogName())));

		// Pruning by total size keeps the newest archives that fit.
		config.setMaxArchiveFilesAllowed(-1);
		// With the count limit at -1 and the byte limit equal to the newest archive's size, only
		// that archive fits. Archive 4 and the 2021 archive are pruned, while the other
		// application's file remains.
		config.setMaxArchiveByteSizeAllowed(currentArchive.length());
		new JavaUtilLoggingDriver(config, new DriverContext()).close();
		assertEquals(Set.of(currentLogName(), currentArchive.getName(), "Other.2020-01-01.log.200102000000.archive"), names(m_dir));
	}
}
