package internal.atlaslite.jcce.io;

import java.io.ByteArrayOutputStream;

/**
 * An output stream into a growable byte array in memory. Closing it throws nothing, and
 * {@link #toByteArray()} still works after it.
 */
public class MemoryOutputStream extends ByteArrayOutputStream
{
	/**
	 * Starts with a small buffer that grows as needed.
	 */
	public MemoryOutputStream()
	{
		super();
	}

	/**
	 * @param size the initial capacity in bytes
	 */
	protected MemoryOutputStream(final int size)
	{
		super(size);
	}

	/**
	 * Does nothing: the bytes stay readable.
	 */
	@Override
	public void close()
	{
	}
}
