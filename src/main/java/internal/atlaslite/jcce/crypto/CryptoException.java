package internal.atlaslite.jcce.crypto;

/**
 * A failure to encipher or decipher.
 */
public class CryptoException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 * @param cause the underlying failure
	 */
	public CryptoException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
