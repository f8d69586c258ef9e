package internal.atlaslite.jcce.io;

/**
 * A {@link MemoryOutputStream} of fixed capacity: it never grows, and a write beyond the
 * capacity throws {@link IndexOutOfBoundsException} and writes nothing.
 */
public class FixedSizeMemoryOutputStream extends MemoryOutputStream
{
	/**
	 * @param size the capacity in bytes
	 */
	public FixedSizeMemoryOutputStream(final int size)
	{
		super(size);
	}

	@Override
	public synchronized void write(final int b)
	{
		checkCapacity(1);
		super.write(b);
	}

	@Override
	public synchronized void write(final byte[] b, final int off, final int len)
	{
		checkCapacity(len);
		super.write(b, off, len);
	}

	private void checkCapacity(final int len)
	{
		if (len > (buf.length - count))
		{
			throw new IndexOutOfBoundsException("Fixed size of " + buf.length + " bytes exceeded");
		}
	}
}
