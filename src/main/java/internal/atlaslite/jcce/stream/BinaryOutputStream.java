package internal.atlaslite.jcce.stream;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes big-endian binary values to a stream, unbuffered, with {@link java.io.DataOutput} semantics.
 */
public class BinaryOutputStream extends DataOutputStream
{
	/**
	 * @param out the stream to write to
	 */
	public BinaryOutputStream(final OutputStream out)
	{
		super(out);
	}
}
