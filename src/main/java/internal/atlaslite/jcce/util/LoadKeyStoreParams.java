package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.crypto.PasswordInMemory;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Map;

/**
 * KeyStore.Builder over a keystore file. The password is kept in a PasswordInMemory rather than as
 * a plain array, and the keystore itself is built by m_keystore when getKeyStore asks for it.
 */
public class LoadKeyStoreParams extends KeyStore.Builder implements HasBuildString
{
	/** Maps file extension aliases to keystore types. */
	private static final Map<? extends String, ? extends String> TYPE_ALIASES = //
			CollectionUtil.finalTreeMap(
					StringUtil.CASE_IGNORE_COMPARATOR,
					CollectionUtil.newEntry("ks", KeyStore.getDefaultType()),
					CollectionUtil.newEntry("keystore", KeyStore.getDefaultType()),
					CollectionUtil.newEntry("p12", "PKCS12"),
					CollectionUtil.newEntry("pfx", "PKCS12")
					);

	/**
	 * Determines the expected (keystore) TYPE for the specified {@code alias} object.
	 * @param alias the input alias
	 * @return an un-aliased keystore type. {@code null} is returned when unknown
	 */
	public static String getTypeFromAlias(final String alias)
	{ return TYPE_ALIASES.get(alias); }

	/**
	 * Infers the keystore type from the specified {@code fileName}.
	 * The filename may correspond to an aliased type or a known keystore type or may be the keystore type itself.
	 * 
	 * @param fileName a path to a file
	 * @return the inferred type name if any; the Java default type otherwise
	 * 
	 * @see KeyStore#getDefaultType() <b>Java default keystore</b>
	 */
	public static String inferType(final String fileName)
	{ return inferType(fileName, null); }

	/**
	 * Infers the keystore type from the specified {@code fileName}.
	 * The filename may correspond to an aliased type or a known keystore type or may be the keystore type itself.
	 * An alternative {@code defaultType} may be specified if any errors occur.
	 * @param fileName a path to a file
	 * @param defaultType <b>optional</b> alternative type to return
	 * @return a chosen type name 
	 * 
	 * @see KeyStore#getDefaultType() <b>Java default keystore</b>
	 */
	public static String inferType(final String fileName, final String defaultType)
	{
		// A null or empty defaultType falls back to the Java default type.
		final String alt = StringUtil.isDefined(defaultType)? defaultType: KeyStore.getDefaultType();
		if (StringUtil.isDefined(fileName))
		{
			// e.g. foo.bar.ABC implies ABC is type
			final int extensionDelimiterIndex = fileName.lastIndexOf('.');
			// With no dot, lastIndexOf gives -1 and the whole name is tried, e.g. "PKCS12" itself.
			// "a.b.p12" gives "p12", and a trailing dot gives "".
			final String type = fileName.substring(extensionDelimiterIndex+1);
			// Alias lookup ignores case, so "KEY.P12" maps like "key.p12".
			final String aliasedType = TYPE_ALIASES.get(type);
			if (StringUtil.isDefined(aliasedType))
			{
				// An alias that maps to the Java default type yields the caller's default instead,
				// so "x.ks" with defaultType "JCEKS" gives "JCEKS". Other aliases win over
				// defaultType, so "x.pfx" gives "PKCS12" unless PKCS12 is itself the default type.
				return aliasedType.equals(KeyStore.getDefaultType())? alt: aliasedType;
			}
			// alternatively it could already be specified as type for .{ks, keystore, pfx,...}
			try
			{
				// The instance is discarded; this only checks that some installed provider knows
				// the type. Any failure, including an empty or unknown type, falls back to alt.
				KeyStore.getInstance(type);
				return type;
			}
			catch (final Throwable error)
			{ return alt; }
		}

		return alt;
	}

	/**
	 * Infers the keystore type from the specified {@code fileName}.
	 * The filename may correspond to an aliased type or a known keystore type or may be the keystore type itself.
	 * 
	 * @param path a path to a file
	 * @return the type of the filename
	 * 
	 * @see KeyStore#getDefaultType() <b>Java default keystore</b>
	 */
	public static String inferType(final File path)
	{ return inferType(path, null); }

	/**
	 * Infers the keystore type from the specified {@code fileName}.
	 * The filename may correspond to an aliased type or a known keystore type or may be the keystore type itself.
	 * An alternative {@code defaultType} may be specified if any errors occur.
	 * @param path a path to a file
	 * @param defaultType <b>optional</b> alternative type to return
	 * @return a chosen type name 
	 * 
	 * @see KeyStore#getDefaultType() <b>Java default keystore</b>
	 */
	public static String inferType(final File path, final String defaultType)
	{ return inferType(path != null? path.getName(): null, defaultType); }

	private final File m_path;
	private final PasswordInMemory m_password;
	private final String m_type;
	private final String m_provider;
	private final LazyAllocator<KeyStore> m_keystore = new LazyAllocator<>(new LazyAllocator.HasAllocate<KeyStore>()
	{
		@Override public KeyStore allocate()
		{
			// Determine keystore type, inferring it from the file extension when not specified
			String extension = null;
			// With no type and no extension (a name ending in a dot), the Java default type is used.
			String ksType = StringUtil.isDefined(getType())? getType(): KeyStore.getDefaultType();
			if (!StringUtil.isDefined(LoadKeyStoreParams.this.getType()))
			{ // type was not specified ...
				// attempt to infer, default otherwise
				final String filename = getPath().getName();
				final int extensionDelimiterIndex = filename.lastIndexOf('.');
				extension = filename.substring(extensionDelimiterIndex+1);
				if (StringUtil.isDefined(extension))
				{
					ksType = TYPE_ALIASES.get(extension);
					// An extension that is no alias is kept as the type itself, e.g. "store.jceks"
					// tries "jceks". Only if that fails does the default below apply.
					if (!StringUtil.isDefined(ksType))
					{ ksType = extension; }
				}
			}

			// instantiate keystore by type if possible
			KeyStore keystore = null;
			try
			{
				final String providerStr = getProvider();
				keystore = StringUtil.isDefined(providerStr)?
						KeyStore.getInstance(ksType, providerStr):
							KeyStore.getInstance(ksType);
			}
			catch (final NoSuchProviderException unsupportedProvider)
			{ throw new IllegalStateException(unsupportedProvider); }
			catch (final KeyStoreException unknownKsType)
			{
				// An explicitly given type that no provider knows is an error, not a silent
				// fallback to the default. getKeyStore rethrows this KeyStoreException unwrapped.
				if (StringUtil.isDefined(LoadKeyStoreParams.this.getType()))
				{ // we were given an invalid keystore type ...
					throw new IllegalStateException(unknownKsType);
				}
				
				if (StringUtil.isDefined(extension))
				{ // what was specified was not known...
					try
					{
						final String providerStr = getProvider();
						keystore = StringUtil.isDefined(providerStr)?
								KeyStore.getInstance(ksType, providerStr):
									KeyStore.getInstance(ksType);
					}
					catch (final NoSuchProviderException unsupportedProvider)
					{ throw new IllegalStateException(unsupportedProvider); }
					catch (final KeyStoreException anotherUnknownKsType)
					{ /* allow java default */ }
				}
			}

			// Reached only when no type was given and the inferred one is unknown. The configured
			// provider must still offer the default type.
			if (keystore == null)
			{ // default to java default
				try
				{
					final String providerStr = getProvider();
					keystore = StringUtil.isDefined(providerStr)?
							KeyStore.getInstance(KeyStore.getDefaultType(), providerStr):
								KeyStore.getInstance(KeyStore.getDefaultType());
				}
				catch (final KeyStoreException | NoSuchProviderException odd)
				{ throw new IllegalStateException(odd); }
			}

			// Read keystore file into keystore
			try (final InputStream inp = new BufferedInputStream(new FileInputStream(getPath())))
			{
				// The holder is closed as soon as load returns or throws; the stream is closed
				// after it.
				try (final PasswordHolder holder = getPasswordHolder())
				{
					keystore.load(inp, holder.getPassword());
				}
				return keystore;
			}
			catch (final IOException|NoSuchAlgorithmException|CertificateException anyError)
			{ throw new IllegalStateException(anyError); }
		}
	});

	/**
	 * <div>Constructs an instance</div>
	 * @param path
	 * @param password
	 * @param type
	 */
	public LoadKeyStoreParams(final String path, final char[] password, final String type)
	{ this(new File(path), password, type, null); }

	/**
	 * <div>Constructs an instance</div>
	 * @param path
	 * @param password
	 * @param type
	 */
	public LoadKeyStoreParams(final String path, final PasswordHolder password, final String type)
	{ this(new File(path), password, type, null); }

	/**
	 * <div>Constructs an instance</div>
	 * @param path
	 * @param password
	 * @param type
	 */
	public LoadKeyStoreParams(
			final String path, final char[] password,
			final String type, final String provider)
	{ this(path, new PasswordHolder(password), type, provider); }

	/**
	 * <div>Constructs an instance</div>
	 * @param path
	 * @param password
	 * @param type
	 */
	public LoadKeyStoreParams(
			final String path, final PasswordHolder password,
			final String type, final String provider)
	{ this(new File(path), password, type, provider); }

	/**
	 * <div>Constructs an instance</div>
	 * @param path
	 * @param password
	 * @param type
	 */
	public LoadKeyStoreParams(final File path, final char[] password, final String type)
	{ this(path, new PasswordHolder(password), type); }

	/**
	 * <div>Constructs an instance</div>
	 * @param path
	 * @param password
	 * @param type
	 */
	public LoadKeyStoreParams(final File path, final PasswordHolder password, final String type)
	{ this(path, password, type, null); }

	/**
	 * <div>Constructs an instance</div>
	 * @param path
	 * @param password
	 * @param type
	 */
	public LoadKeyStoreParams(
			final File path, final char[] password,
			final String type, final String provider)
	{ this(path, new PasswordHolder(password), type, provider); }

	/**
	 * Constructs an instance
	 * @param path
	 * @param holder
	 * @param type
	 */
	public LoadKeyStoreParams(
			final File path, final PasswordHolder holder,
			final String type, final String provider)
	{
		m_path = path;
		// Failure to store the password surfaces from the constructor as IllegalStateException, so
		// no instance exists without m_password.
		try
		{ m_password = new PasswordInMemory(holder); }
		catch (final CryptoException encryptionError)
		{ throw new IllegalStateException("Unexpected error encrypting keystore password.", encryptionError); }
		m_type = StringUtil.notEmpty(type);
		m_provider = StringUtil.notEmpty(provider);
	}

	/** @return the keystore path */
	public File getPath()
	{ return m_path; }

	/** @return the keystore raw password */
	public char[] getPassword()
	{ return getPasswordHolder().getPassword(); }

	/** @return the keystore password */
	public PasswordHolder getPasswordHolder()
	{
		// allocate and getProtectionParameter close the holder they get here; getPassword does
		// not.
		try
		{ return m_password.getPassword(); }
		catch (final CryptoException decryptionError)
		{ throw new IllegalStateException("Unexpected error decrypting keystore password.", decryptionError); }
	}

	/** @return the keystore type name */
	public String getType()
	{ return m_type; }

	/** @return the keystore provider name; {@code null} when unspecified */
	public String getProvider()
	{ return m_provider; }

	/** {@inheritDoc} */
	@Override public KeyStore getKeyStore() throws KeyStoreException
	{
		// Load failures arrive wrapped in IllegalStateException. A KeyStoreException cause is
		// rethrown as is; anything else, such as an IOException or NoSuchProviderException,
		// becomes the cause of a new KeyStoreException.
		try
		{ return m_keystore.get(); }
		catch (final IllegalStateException anyError)
		{
			if (anyError.getCause() instanceof KeyStoreException)
			{ throw (KeyStoreException) anyError.getCause(); }

			// An IllegalStateException without a cause is itself kept as the cause.
			final Throwable cause = anyError.getCause() != null? anyError.getCause(): anyError;
			throw new KeyStoreException("Error loading keystore", cause);
		}
	}

	/** {@inheritDoc} */
	@Override public KeyStore.ProtectionParameter getProtectionParameter(final String alias) throws KeyStoreException
	{
		// KeyStore.PasswordProtection clones the array it is given, so closing the holder
		// afterwards leaves the returned parameter usable.
		try (final PasswordHolder holder = getPasswordHolder())
		{ return new KeyStore.PasswordProtection(holder.getPassword()); }
	}

	/** {@inheritDoc} */
	@Override public StringBuilder buildString(final StringBuilder builder, final int indent)
	{
		StringUtil.toStringSimpleClass(builder, this, indent);
		StringUtil.toString(builder, "Path", getPath(), indent+1);
		// Only whether a password is held is printed, never its value.
		StringUtil.toString(builder, "Have password", Boolean.valueOf(!m_password.isEmpty()), indent+1);
		StringUtil.toString(builder, "Type", getType(), indent+1);
		StringUtil.toString(builder, "Provider", getProvider(), indent+1);
		return builder;
	}

	/** {@inheritDoc} */
	@Override public final String toString()
	{ return buildString(new StringBuilder(256), 0).toString(); }
}
