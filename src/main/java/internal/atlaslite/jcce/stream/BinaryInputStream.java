package internal.atlaslite.jcce.stream;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads big-endian binary values from a stream, unbuffered. Every read is complete: one that
 * would pass the end of the stream throws {@link EOFException}.
 */
public class BinaryInputStream extends FilterInputStream
{
	/**
	 * @param in the stream to read from
	 */
	public BinaryInputStream(final InputStream in)
	{
		super(in);
	}

	/**
	 * @return the next byte, 0 to 255
	 * @throws EOFException at the end of the stream
	 * @throws IOException if reading fails
	 */
	@Override
	public int read() throws IOException
	{
		final int b = in.read();
		if (b < 0)
		{
			throw new EOFException();
		}
		return b;
	}

	/**
	 * Fills the given range completely; {@link #read(byte[])} fills the whole array.
	 *
	 * @return len
	 * @throws EOFException if the stream ends first
	 * @throws IOException if reading fails
	 */
	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException
	{
		if (in.readNBytes(b, off, len) < len)
		{
			throw new EOFException();
		}
		return len;
	}

	/**
	 * @return the next byte, signed
	 * @throws IOException if reading fails or the stream ends
	 */
	public byte readByte() throws IOException
	{
		return (byte) read();
	}

	/**
	 * @return the next two bytes as a big-endian short
	 * @throws IOException if reading fails or the stream ends
	 */
	public short readShort() throws IOException
	{
		return (short) ((read() << 8) | read());
	}

	/**
	 * @return the next four bytes as a big-endian int
	 * @throws IOException if reading fails or the stream ends
	 */
	public int readInt() throws IOException
	{
		return (read() << 24) | (read() << 16) | (read() << 8) | read();
	}
}
