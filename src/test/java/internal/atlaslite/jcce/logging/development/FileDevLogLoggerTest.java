/*
 * Checks the file development logger and its message type. FileDevLogLogger queues entries and
 * writes them to the file on a background thread whose name starts with "DMFileLogger", once per
 * period. Because writes happen asynchronously, the tests poll the file until the expected lines
 * appear, and they stop the logger by setting its die flag and joining that thread. A limit test
 * shows that entries beyond a per-period cap are dropped and counted in a WARNING line. The last
 * test shows what a DevLogMessage records, what its copies keep, and what its equality depends on.
 */
package internal.atlaslite.jcce.logging.development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.convenience.Duet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDevLogLoggerTest
{
	@TempDir
	Path m_dir;

	/**
	 * Waits (at most 10 s) until the file's lines satisfy the condition, for the writer's period.
	 */
	private static List<String> awaitLines(final Path file, final Predicate<List<String>> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		// After 10 s the last read is returned even if the condition still fails, so the caller's
		// assertion reports the actual content.
		while (!condition.test(lines) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		}
		return lines;
	}

	/**
	 * Stops the writer and waits for its thread to end.
	 */
	private static void stop(final FileDevLogLogger logger) throws InterruptedException
	{
		logger.setDie();
		// Every live thread whose name starts with the writer's prefix is joined for up to 10 s
		// each.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().startsWith("DMFileLogger"))
				thread.join(10000);
		}
	}

	@Test
	void linesAppearAfterThePeriodAndTheWriterStops() throws Exception
	{
		Path file = m_dir.resolve("dev.log");
		Files.writeString(file, "old content");
		FileDevLogLogger logger = new FileDevLogLogger(file.toString(), 0, true);
		try
		{
			logger.log("first");
			logger.log("second \u00e9\u20ac");
			List<String> lines = awaitLines(file, l -> l.contains("second \u00e9\u20ac"));
			// The earlier content is expected to be gone and the file to begin with an empty line.
			// Non-ASCII characters must survive as UTF-8.
			assertEquals(List.of("", "first", "second \u00e9\u20ac"), lines);
			// Cached while the writer sleeps, then stopped before its next period: still written.
			logger.log("third");
		}
		finally
		{
			stop(logger);
		}
		// Once stopped, no writer thread may remain, and the entry logged just before stopping
		// must still reach the file.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("DMFileLogger")));
		assertEquals(List.of("", "first", "second \u00e9\u20ac", "third"), Files.readAllLines(file, StandardCharsets.UTF_8));
	}

	@Test
	void entriesBeyondTheQueueLimitAreDroppedAndReported() throws Exception
	{
		Path file = m_dir.resolve("dev.log");
		FileDevLogLogger logger = new FileDevLogLogger(file.toString(), 2000, false);
		try
		{
			// The cap is 4000 entries a period; at most one write can fall within this loop.
			for (int i = 0; i < 8010; i++)
				logger.log("entry " + i);
			List<String> lines = awaitLines(file, l -> l.stream().anyMatch(s -> s.startsWith("WARNING:")));
			String warning = lines.stream().filter(s -> s.startsWith("WARNING:")).findFirst().orElseThrow();
			// The second space-separated token of the warning is the count of dropped entries.
			long dropped = Long.parseLong(warning.split(" ")[1]);
			// With at most one write during the loop, at most 2 × 4000 = 8000 of the 8010 entries
			// can be accepted, so at least 10 are dropped.
			assertTrue(dropped >= 10);
			// The written entries plus the reported drops must add up to all 8010 logged, so
			// nothing is lost without being counted.
			lines = awaitLines(file, l -> l.stream().filter(s -> s.startsWith("entry ")).count() + dropped == 8010);
			assertEquals(8010, lines.stream().filter(s -> s.startsWith("entry ")).count() + dropped);
		}
		finally
		{
			stop(logger);
		}
	}

	@Test
	void messageRecordsItsCallerAndTimeAndCopiesKeepThem()
	{
		long before = System.currentTimeMillis();
		Duet<String, Integer> token = new Duet<String, Integer>("token", 1);
		DevLogMessage message = new DevLogMessage(getClass(), token, "text");
		// The message records the stack element of its caller, which is this test method.
		assertEquals("messageRecordsItsCallerAndTimeAndCopiesKeepThem", message.getStackElement().getMethodName());
		assertTrue(message.getTime() >= before && message.getTime() <= System.currentTimeMillis());

		// A copy with other text keeps the original's time and stack element, yet is not equal to
		// it.
		DevLogMessage copy = new DevLogMessage(message, "other");
		assertEquals(message.getTime(), copy.getTime());
		assertEquals(message.getStackElement(), copy.getStackElement());
		assertNotEquals(message, copy);

		DevLogMessage later = new DevLogMessage(getClass(), new Duet<String, Integer>("token", 1), "text");
		assertEquals(message, later);
		assertEquals(message.hashCode(), later.hashCode());
		assertFalse(message.equals(new DevLogMessage(String.class, token, "text")));
	}
}
