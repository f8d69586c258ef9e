package internal.atlaslite.jcce.crypto;

/**
 * Holds a password for the time it is needed. The holder keeps its own copy of the characters,
 * and {@link #close()} wipes that copy, so a holder is best used in a try-with-resources block.
 */
public class PasswordHolder implements AutoCloseable
{
	private final char[] m_password;

	/**
	 * @param password the password; null for none. The characters are copied.
	 */
	public PasswordHolder(final char[] password)
	{
		m_password = (null == password) ? null : password.clone();
	}

	/**
	 * @return the password held, null for none; wiped once the holder is closed
	 */
	public char[] getPassword()
	{
		return m_password;
	}

	/**
	 * Wipes the password held.
	 */
	@Override
	public void close()
	{
		if (null != m_password)
		{
			java.util.Arrays.fill(m_password, '\0');
		}
	}
}
