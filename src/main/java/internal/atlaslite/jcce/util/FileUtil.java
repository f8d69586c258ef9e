package internal.atlaslite.jcce.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and stream helpers.
 */
public final class FileUtil
{
	private FileUtil()
	{
	}

	/**
	 * Copies what remains in the input to the output. Neither stream is closed.
	 *
	 * @param out the destination
	 * @param in the source
	 * @return the number of bytes copied
	 * @throws IOException if reading or writing fails
	 */
	public static long readAll(final OutputStream out, final InputStream in) throws IOException
	{
		return in.transferTo(out);
	}
}
