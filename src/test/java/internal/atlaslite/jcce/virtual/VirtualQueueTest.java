/*
 * Exercises VirtualQueue, a FIFO queue of byte arrays kept in a file. The tests show that entries,
 * including empty ones, keep their order and survive a destroy followed by a reopen under the same
 * name. A file that is not a valid queue file is replaced by an empty queue. offer refuses entries
 * once the size limit is reached and accepts them again after gets have shrunk the file. Several
 * threads may peek at once and still see the whole head entry.
 */
package internal.atlaslite.jcce.virtual;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The disk-backed byte queue: FIFO order, reopening, the size limit with packing, clearing.
 */
class VirtualQueueTest
{
	@TempDir
	File m_dir;

	private static byte[] bytes(final String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] filled(final int length, final int value)
	{
		final byte[] data = new byte[length];
		Arrays.fill(data, (byte) value);
		return data;
	}

	@Test
	void queueKeepsOrderAndSurvivesReopen() throws Exception
	{
		VirtualQueue queue = new VirtualQueue(m_dir, "jobs", 1, 1, 1, false, false);
		queue.put(bytes("one"));
		assertTrue(queue.offer(bytes("two")));
		queue.put(bytes("three"));
		// An empty entry is stored and later read back as an empty array, not as null.
		queue.put(new byte[0]);
		assertEquals(4, queue.size());
		// The queued size counts bytes: 3 + 3 + 5 + 0 = 11.
		assertEquals(11, queue.getQueuedSize().getSize());
		assertArrayEquals(bytes("one"), queue.peek());
		assertArrayEquals(bytes("one"), queue.get());
		// discard removes "two" without returning it, so two entries remain.
		queue.discard();
		assertEquals(2, queue.getQueuedSize().getCount());
		// After destroy this object shows size 0 and refuses offers, but the entries stay on disk,
		// and reopening the name finds them.
		queue.destroy();
		assertEquals(0, queue.size());
		assertFalse(queue.offer(bytes("lost")));

		queue = new VirtualQueue(m_dir, "jobs", 1, 1, 1, false, false);
		assertEquals(2, queue.size());
		// "three" plus the empty entry gives 5 + 0 = 5 bytes.
		assertEquals(5, queue.getQueuedSize().getSize());
		assertArrayEquals(bytes("three"), queue.get());
		assertArrayEquals(new byte[0], queue.get());
		// null, not an exception, signals an empty queue for both get and peek.
		assertNull(queue.get());
		assertNull(queue.peek());

		queue.put(bytes("again"));
		queue.clear();
		assertEquals(0, queue.size());
		assertNull(queue.get());
		queue.put(bytes("after"));
		assertArrayEquals(bytes("after"), queue.peek());
		queue.destroy();
	}

	@Test
	void corruptFileIsReplacedByEmptyQueue() throws Exception
	{
		VirtualQueue queue = new VirtualQueue(m_dir, "bad", 1, 1, 1, false, false);
		queue.put(bytes("entry"));
		queue.destroy();
		// The queue file is overwritten with bytes that are not a queue, and reopening then starts
		// with an empty queue instead of failing.
		Files.write(VirtualQueueFile.buildFileName(m_dir, "bad").toPath(), bytes("not a queue"));

		queue = new VirtualQueue(m_dir, "bad", 1, 1, 1, false, false);
		assertEquals(0, queue.size());
		queue.put(bytes("fresh"));
		assertArrayEquals(bytes("fresh"), queue.get());
		queue.destroy();
	}

	@Test
	void offerRefusesPastMaximumAndPackingMakesRoom() throws Exception
	{
		// Sizes are block * count bytes: the maximum is 30000 bytes, the file starts at 20 KiB.
		VirtualQueue queue = new VirtualQueue(m_dir, "limit", 1, 1, 30000, false, false);
		int accepted = 0;
		// Each entry is filled with its own index, so the order can be checked after the reopen.
		while (queue.offer(filled(1000, accepted)))
		{
			accepted++;
		}
		assertTrue(accepted > 20, "accepted " + accepted);
		assertEquals(accepted, queue.size());
		// When offer first refuses, the file has grown past 30000 bytes, and even a 10-byte entry
		// is refused.
		assertTrue(queue.fileSize() > 30000);
		assertFalse(queue.offer(filled(10, 0)));

		assertArrayEquals(filled(1000, 0), queue.get());
		assertArrayEquals(filled(1000, 1), queue.get());
		// Two gets leave the file below 30000 bytes, so the next offer is accepted.
		assertTrue(queue.fileSize() < 30000);
		assertTrue(queue.offer(filled(1000, accepted)));
		queue.destroy();

		queue = new VirtualQueue(m_dir, "limit", 1, 1, 30000, false, false);
		// The queue holds the accepted entries, minus the two taken by get, plus the one offered
		// afterwards; for example, 25 accepted leaves 24 entries, filled with 2 through 25.
		assertEquals(accepted - 1, queue.size());
		for (int i = 2; i <= accepted; i++)
		{
			assertArrayEquals(filled(1000, i), queue.get());
		}
		assertNull(queue.get());
		queue.destroy();
	}

	@Test
	void concurrentPeeksReadTheHeadEntry() throws Exception
	{
		final VirtualQueue queue = new VirtualQueue(m_dir, "peek", 1, 1, 1, false, false);
		final byte[] head = filled(3000, 7);
		queue.put(head);
		queue.put(filled(500, 8));
		// Four threads each peek 2000 times at once; every peek must return the full 3000-byte
		// head, because peek never removes it.
		final ExecutorService pool = Executors.newFixedThreadPool(4);
		try
		{
			final List<Future<Boolean>> results = new ArrayList<>();
			for (int t = 0; t < 4; t++)
			{
				results.add(pool.submit(() ->
				{
					for (int i = 0; i < 2000; i++)
					{
						if (!Arrays.equals(head, queue.peek()))
						{
							return false;
						}
					}
					return true;
				}));
			}
			for (Future<Boolean> result : results)
			{
				assertTrue(result.get());
			}
		}
		finally
		{
			// The finally block stops the threads and removes the queue even when an assertion
			// fails.
			pool.shutdownNow();
			queue.destroy();
		}
	}
}
