package internal.atlaslite.jcce.crypto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps a password enciphered in memory (AES/GCM under a random key made once per process), so
 * that it never sits there in plain form. Each {@link #getPassword()} deciphers a fresh copy.
 */
public class PasswordInMemory
{
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static SecretKey g_key;

	/** The IV followed by the cipher text; null for no password. */
	private final byte[] m_enciphered;
	private final boolean m_bEmpty;

	/**
	 * @param holder the password; a null holder or one over null means no password. The holder
	 *		is left open.
	 * @throws CryptoException if the password cannot be enciphered
	 */
	public PasswordInMemory(final PasswordHolder holder) throws CryptoException
	{
		final char[] password = (null == holder) ? null : holder.getPassword();
		m_bEmpty = (null == password) || (0 == password.length);
		if (null == password)
		{
			m_enciphered = null;
			return;
		}
		final ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
		final byte[] plain = new byte[encoded.remaining()];
		encoded.get(plain);
		Arrays.fill(encoded.array(), (byte) 0);
		try
		{
			final byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
			final byte[] enciphered = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(plain.length));
			cipher.doFinal(plain, 0, plain.length, enciphered, IV_LENGTH);
			m_enciphered = enciphered;
		}
		catch (final GeneralSecurityException e)
		{
			throw new CryptoException("Unable to encipher the password", e);
		}
		finally
		{
			Arrays.fill(plain, (byte) 0);
		}
	}

	/**
	 * @return a new holder of the deciphered password (over null for none); close it when done
	 * @throws CryptoException if the password cannot be deciphered
	 */
	public PasswordHolder getPassword() throws CryptoException
	{
		if (null == m_enciphered)
		{
			return new PasswordHolder(null);
		}
		byte[] plain = null;
		char[] password = null;
		try
		{
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, m_enciphered, 0, IV_LENGTH));
			plain = cipher.doFinal(m_enciphered, IV_LENGTH, m_enciphered.length - IV_LENGTH);
			final CharBuffer decoded = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
			password = new char[decoded.remaining()];
			decoded.get(password);
			Arrays.fill(decoded.array(), '\0');
			return new PasswordHolder(password);
		}
		catch (final GeneralSecurityException e)
		{
			throw new CryptoException("Unable to decipher the password", e);
		}
		finally
		{
			if (null != plain)
			{
				Arrays.fill(plain, (byte) 0);
			}
			if (null != password)
			{
				Arrays.fill(password, '\0');
			}
		}
	}

	/**
	 * @return true iff there is no password or it has no character
	 */
	public boolean isEmpty()
	{
		return m_bEmpty;
	}

	private static synchronized SecretKey getKey() throws GeneralSecurityException
	{
		if (null == g_key)
		{
			final KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128, RANDOM);
			g_key = generator.generateKey();
		}
		return g_key;
	}
}
