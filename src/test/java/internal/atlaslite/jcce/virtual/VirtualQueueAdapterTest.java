/*
 * Exercises VirtualQueueAdapter, which gives a typed queue over a VirtualQueue. Each element is
 * stored as its toOctetString bytes and rebuilt by the given ElementFactory when it is read. On an
 * empty queue the adapter follows java.util.Queue: peek and poll return null, while element and
 * remove throw. Entries persist on disk between a close and a reopen. A null element, or a factory
 * that fails, is reported as a delivery put or get exception.
 */
package internal.atlaslite.jcce.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.delivery.DeliveryGetException;
import internal.atlaslite.jcce.delivery.DeliveryPutException;
import internal.atlaslite.jcce.delivery.ElementFactory;
import internal.atlaslite.jcce.delivery.HasToOctetString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The typed delivery queue over the disk-backed queue.
 */
class VirtualQueueAdapterTest
{
	/**
	 * As a record, Text compares by value, so assertEquals checks the decoded content.
	 */
	record Text(String value) implements HasToOctetString
	{
		@Override
		public byte[] toOctetString()
		{
			return value.getBytes(StandardCharsets.UTF_8);
		}
	}

	/**
	 * Decodes with UTF-8, the inverse of toOctetString.
	 */
	static final ElementFactory<Text> FACTORY = bytes -> new Text(new String(bytes, StandardCharsets.UTF_8));

	@TempDir
	File m_dir;

	private VirtualQueueAdapter<Text> open(final ElementFactory<Text> factory) throws Exception
	{
		// Every call uses the same directory and name, so a second open finds the entries left by
		// the first.
		return new VirtualQueueAdapter<>(new VirtualQueue(m_dir, "texts", 1, 1, 1, false, false), factory);
	}

	@Test
	void adapterQueuesElementsAcrossReopen() throws Exception
	{
		final VirtualQueueAdapter<Text> queue = open(FACTORY);
		assertTrue(queue.isEmpty());
		assertNull(queue.peek());
		assertNull(queue.poll());
		assertThrows(NoSuchElementException.class, queue::element);
		assertThrows(NoSuchElementException.class, queue::remove);

		assertTrue(queue.add(new Text("a")));
		assertTrue(queue.offer(new Text("b")));
		queue.add(new Text("c"));
		queue.add(new Text("d"));
		assertEquals(4, queue.size());
		// Each element is one UTF-8 byte, so the queued size of 4 bytes matches the count of 4.
		assertEquals(4, queue.getQueuedSize().getSize());
		assertEquals(new Text("a"), queue.peek());
		assertEquals(new Text("a"), queue.element());
		assertEquals(new Text("a"), queue.poll());
		assertEquals(new Text("b"), queue.remove());
		// discard drops the head entry "c" without returning it, which leaves only "d" on disk.
		queue.discard();
		queue.close();
		// After close the adapter reports empty, even though "d" is still stored.
		assertTrue(queue.isEmpty());

		final VirtualQueueAdapter<Text> reopened = open(FACTORY);
		assertFalse(reopened.isEmpty());
		assertEquals(new Text("d"), reopened.poll());
		reopened.add(new Text("e"));
		reopened.clear();
		assertTrue(reopened.isEmpty());
		reopened.discard();
		// A null element is refused with DeliveryPutException.
		assertThrows(DeliveryPutException.class, () -> reopened.add(null));
		reopened.close();
	}

	@Test
	void failingFactoryGivesGetException() throws Exception
	{
		// This factory throws for every input, so any read that needs to rebuild an element fails.
		final VirtualQueueAdapter<Text> queue = open(bytes ->
		{
			throw new IllegalArgumentException("not a text");
		});
		queue.add(new Text("x"));
		// Both peek and remove wrap the factory's failure in DeliveryGetException.
		assertThrows(DeliveryGetException.class, queue::peek);
		assertThrows(DeliveryGetException.class, queue::remove);
		queue.close();
	}
}
