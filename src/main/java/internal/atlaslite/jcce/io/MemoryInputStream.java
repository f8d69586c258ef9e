package internal.atlaslite.jcce.io;

import java.io.ByteArrayInputStream;

/**
 * An input stream over a byte array in memory.
 */
public class MemoryInputStream extends ByteArrayInputStream
{
	/**
	 * @param bytes the bytes to read; not copied
	 */
	public MemoryInputStream(final byte[] bytes)
	{
		super(bytes);
	}
}
