/*
 * Exercises VirtualMemoryFile, which stores byte arrays in one file in a temporary directory and
 * hands back a long handle for each write. The handle is then used to read or free that entry.
 * Freed space is reused by later writes. Statistics count successes, failures and sizes until they
 * are reset. With encryption switched on, plain text must not appear in the file, and equal data
 * must not be stored as equal bytes. destroy removes the file, and any later write then throws.
 */
package internal.atlaslite.jcce.virtual;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The disk-backed virtual memory: write, read, free and reuse, statistics, encryption.
 */
class VirtualMemoryFileTest
{
	/**
	 * JUnit gives each test a fresh directory, which fileText relies on to find a single file.
	 */
	@TempDir
	File m_dir;

	private static byte[] filled(final int length, final int value)
	{
		final byte[] data = new byte[length];
		Arrays.fill(data, (byte) value);
		return data;
	}

	/**
	 * Decoding as ISO-8859-1 maps each byte to exactly one char, so string offsets equal file
	 * offsets and the long handles can serve as substring indexes.
	 */
	private String fileText() throws Exception
	{
		final File[] files = m_dir.listFiles();
		assertEquals(1, files.length);
		return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	void writeReadFreeAndReuse() throws Exception
	{
		final VirtualMemoryFile memory = new VirtualMemoryFile(m_dir, "mem", false);
		final long small = memory.write(filled(10, 1));
		final long large = memory.write(filled(100_000, 2));
		// This entry is written after the large one, so freeing the first two entries leaves a
		// hole in front of it.
		final long last = memory.write(filled(90, 3));
		assertArrayEquals(filled(100_000, 2), memory.read(large));
		assertArrayEquals(filled(10, 1), memory.read(small));

		// Two neighbouring entries freed make one extent that a write of their joint size reuses.
		memory.free(small);
		// Once freed, a handle is rejected by both read and free with InvalidParameterException.
		memory.free(large);
		assertThrows(InvalidParameterException.class, () -> memory.read(small));
		assertThrows(InvalidParameterException.class, () -> memory.free(large));
		// 10 + 100000 = 100010 bytes, so the new entry starts at the old small handle.
		assertEquals(small, memory.write(filled(100_010, 4)));
		assertArrayEquals(filled(100_010, 4), memory.read(small));
		assertArrayEquals(filled(90, 3), memory.read(last));
		// A handle that is not the start of an entry is rejected, while one past the end of the
		// file fails with EOFException.
		assertThrows(InvalidParameterException.class, () -> memory.read(last + 1));
		assertThrows(EOFException.class, () -> memory.read(10_000_000));
		// destroy deletes the file, and the object refuses any write after that.
		memory.destroy();
		assertEquals(0, m_dir.listFiles().length);
		assertThrows(IllegalStateException.class, () -> memory.write(filled(1, 1)));
	}

	@Test
	void statisticsCountOperationsAndSizes() throws Exception
	{
		final VirtualMemoryFile memory = new VirtualMemoryFile(m_dir, "stats", false);
		// -1 means that no size has been recorded yet.
		assertEquals(-1, memory.getStatistics().getSmallestSizeWritten());
		final long a = memory.write(filled(300, 1));
		memory.write(filled(20, 2));
		memory.read(a);
		// Failed reads and frees are counted apart from the successful ones.
		assertThrows(Exception.class, () -> memory.read(a + 1));
		memory.free(a);
		assertThrows(Exception.class, () -> memory.free(a));

		IVirtualMemoryStatistics statistics = memory.getStatistics();
		assertEquals(2, statistics.getTotalWriteSuccesses());
		assertEquals(20, statistics.getSmallestSizeWritten());
		assertEquals(300, statistics.getLargestSizeWritten());
		assertEquals(1, statistics.getTotalReadSuccesses());
		assertEquals(1, statistics.getTotalReadFailures());
		assertEquals(300, statistics.getSmallestSizeRead());
		assertEquals(1, statistics.getTotalFreeSuccesses());
		assertEquals(1, statistics.getTotalFreeFailures());
		assertEquals(5120 - 28, statistics.getFreeListStatistics());

		// After a reset the counters restart, and the smallest size read goes back to -1.
		memory.resetStatistics();
		memory.write(filled(50, 3));
		statistics = memory.getStatistics();
		assertEquals(1, statistics.getTotalWriteSuccesses());
		assertEquals(50, statistics.getSmallestSizeWritten());
		assertEquals(-1, statistics.getSmallestSizeRead());
		memory.destroy();
	}

	@Test
	void encryptedFileHoldsNoPlainText() throws Exception
	{
		final byte[] secret = "plain text that must not reach the disk".getBytes(StandardCharsets.UTF_8);
		final VirtualMemoryFile encrypted = new VirtualMemoryFile(m_dir, "enc", true);
		final long first = encrypted.write(secret);
		final long second = encrypted.write(secret);
		assertArrayEquals(secret, encrypted.read(second));
		assertArrayEquals(secret, encrypted.read(first));
		// The file is read as bytes, so encryption must keep the phrase out of it.
		assertFalse(fileText().contains("plain text"));

		// Equal entries are stored as different bytes, and so is the same entry written again in
		// a freed slot; both still read back.
		final String stored = fileText().substring((int) first + 8, (int) second);
		assertEquals(-1, fileText().indexOf(stored, (int) second), "equal entries are stored as equal bytes");
		encrypted.free(first);
		assertEquals(first, encrypted.write(secret));
		// Writing the same data again into the freed slot must not reproduce the earlier stored
		// bytes.
		assertFalse(fileText().contains(stored));
		assertArrayEquals(secret, encrypted.read(first));
		assertArrayEquals(secret, encrypted.read(second));
		// The encrypted file is destroyed first, so fileText below still finds only one file.
		encrypted.destroy();

		final VirtualMemoryFile plain = new VirtualMemoryFile(m_dir, "plain", false);
		plain.write(secret);
		// Without encryption the phrase is found, which shows the search at the top can detect
		// plain text.
		assertTrue(fileText().contains("plain text"));
		plain.destroy();
	}
}
