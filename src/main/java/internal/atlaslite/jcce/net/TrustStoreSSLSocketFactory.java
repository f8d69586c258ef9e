package internal.atlaslite.jcce.net;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.LoadKeyStoreParams;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A {@link SSLSocketFactory} implementation using the given collection of {@link KeyStore}s as is the trust store.
 * That is, these keystores are the only authority considered valid for a client socket's server certificates or vice
 * versa for a server socket's client certificates.
 * 
 * This delegates the actual work to a {@link SSLContext} initialized from the given {@link KeyStore}s. 
 */
@SuppressWarnings("JavadocReference")
public class TrustStoreSSLSocketFactory extends SSLSocketFactory {
	/**
	 * The system property to use to enable or disable CRLs checking (it is enabled by default).
	 */
	public static final String PROP_SYSTEM_CHECK_REVOCATION = "com.sun.net.ssl.checkRevocation";   //$NON-NLS-1$

	/**
	 * The system property to use to enable or disable certificate expiration check (it is disabled by default).
	 * 
	 * This is not a standard property used by other libraries.
	 */
	public static final String PROP_SYSTEM_CHECK_EXP = "internal.atlaslite.jcce.net.TrustStoreSSLSocketFactory.checkExpiration"; //$NON-NLS-1$

	/**
	 * A {@link X509TrustManager} implementation that rejects all certificates, used when no trust anchors are found.
	 */
	private static final X509TrustManager REJECT_ALL_TRUSTMANAGER = new RejectAllTrustManager();

	/**
	 * Delegate this class creates.
	 */
	private final SSLSocketFactory m_delegate;

	/**
	 * Utility method that chains to the overload taking a {@link PasswordHolder}.
	 * 
	 * @param fileName The file name to read from.
	 * @param password The password to decrypt the keystore contents and to check its integrity.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams)
	 */
	public static SSLSocketFactory newInstance(final String fileName, final char[] password) throws FileNotFoundException, IOException,
	GeneralSecurityException {
		// Every char[] overload wraps the password and defers to its PasswordHolder twin, so the
		// loading behaviour lives in one place.
		return newInstance(fileName, new PasswordHolder(password));
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param fileName The file name to read from.
	 * @param password The file password wrapper.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams)
	 */
	public static SSLSocketFactory newInstance(final String fileName, final PasswordHolder password) throws FileNotFoundException, IOException,
	GeneralSecurityException {
		// The cast picks the FactoryParameters overload. An uncast null would be ambiguous between
		// it and the String alias overload.
		return newInstance(fileName, password, (FactoryParameters) null);
	}

	/**
	 * Utility method that chains to the overload taking a {@link PasswordHolder}.
	 * 
	 * @param fileName The file name to read from.
	 * @param password The password to decrypt the keystore contents and to check its integrity.
	 * @param params    Additional parameters to be used while initializing the factory.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams, FactoryParameters)
	 */
	public static SSLSocketFactory newInstance(final String fileName, final char[] password, final FactoryParameters params)
			throws FileNotFoundException, IOException, GeneralSecurityException {
		return newInstance(fileName, new PasswordHolder(password), params);
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param fileName The file name to read from.
	 * @param password The file password wrapper.
	 * @param params    Additional parameters to be used while initializing the factory.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams, FactoryParameters)
	 */
	public static SSLSocketFactory newInstance(final String fileName, final PasswordHolder password, final FactoryParameters params)
			throws FileNotFoundException, IOException, GeneralSecurityException {
		// The cast picks the overload that takes an alias. A null alias means every certificate in
		// the loaded store is used.
		return newInstance(fileName, password, (String) null, params);
	}

	/**
	 * Utility method that chains to the overload taking a {@link PasswordHolder}.
	 * 
	 * @param fileName The file name to read from.
	 * @param password The password to decrypt the keystore contents and to check its integrity.
	 * @param alias       To use to create a key store containing only the certificate with that alias. If {@code null},
	 * use all the certificates in the resulting key store.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException If the requested file does not exist.
	 * @throws IOException   If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams)
	 */
	public static SSLSocketFactory newInstance(final String fileName, final char[] password, final String alias) throws FileNotFoundException,
	IOException, GeneralSecurityException {
		return newInstance(fileName, new PasswordHolder(password), alias);
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param fileName The file name to read from.
	 * @param password The file password wrapper.
	 * @param alias To use to create a key store containing only the certificate with that alias. If {@code null}, use
	 * all the certificates in the resulting key store.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException If the requested file does not exist.
	 * @throws IOException   If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams)
	 */
	public static SSLSocketFactory newInstance(final String fileName, final PasswordHolder password, final String alias) throws FileNotFoundException,
	IOException, GeneralSecurityException {
		// The cast picks the FactoryParameters overload; a null value there means defaults are
		// resolved in the constructor.
		return newInstance(fileName, password, alias, (FactoryParameters) null);
	}
	
	/**
	 * Utility method that chains to the overload taking a {@link PasswordHolder}.
	 * 
	 * @param fileName The file name to read from.
	 * @param password The password to decrypt the keystore contents and to check its integrity.
	 * @param alias       To use to create a key store containing only the certificate with that alias. If {@code null},
	 * use all the certificates in the resulting key store.
	 * @param params    Additional parameters to be used while initializing the factory.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException If the requested file does not exist.
	 * @throws IOException   If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams, FactoryParameters)
	 */
	public static SSLSocketFactory newInstance(final String fileName, final char[] password, final String alias, final FactoryParameters params)
			throws FileNotFoundException, IOException, GeneralSecurityException {
		return newInstance(fileName, new PasswordHolder(password), alias, params);
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param fileName The file name to read from.
	 * @param password The file password wrapper.
	 * @param alias To use to create a key store containing only the certificate with that alias. If {@code null}, use
	 * all the certificates in the resulting key store.
	 * @param params    Additional parameters to be used while initializing the factory.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException If the requested file does not exist.
	 * @throws IOException   If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams, FactoryParameters)
	 */
	public static SSLSocketFactory newInstance(final String fileName, final PasswordHolder password, final String alias,
			final FactoryParameters params) throws FileNotFoundException, IOException, GeneralSecurityException {
		return newInstance(new File(fileName), password, alias, params);
	}
	
	/**
	 * Utility method that chains to the overload taking a {@link PasswordHolder}.
	 * 
	 * @param file The file to read from.
	 * @param password The password to decrypt the keystore contents and to check its integrity.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams)
	 */
	public static SSLSocketFactory newInstance(final File file, final char[] password) throws FileNotFoundException, IOException,
	GeneralSecurityException {
		return newInstance(file, new PasswordHolder(password));
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param file The file to read from.
	 * @param password The file password wrapper.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams)
	 */
	public static SSLSocketFactory newInstance(final File file, final PasswordHolder password) throws FileNotFoundException, IOException,
	GeneralSecurityException {
		return newInstance(file, password, (FactoryParameters) null);
	}

	/**
	 * Utility method that chains to the overload taking a {@link PasswordHolder}.
	 * 
	 * @param file The file to read from.
	 * @param password The password to decrypt the keystore contents and to check its integrity.
	 * @param params    Additional parameters to be used while initializing the factory.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams, FactoryParameters)
	 */
	public static SSLSocketFactory newInstance(final File file, final char[] password, final FactoryParameters params) throws FileNotFoundException,
	IOException, GeneralSecurityException {
		return newInstance(file, new PasswordHolder(password), params);
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param file The file to read from.
	 * @param password The file password wrapper.
	 * @param params    Additional parameters to be used while initializing the factory.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams, FactoryParameters)
	 */
	public static SSLSocketFactory newInstance(final File file, final PasswordHolder password, final FactoryParameters params)
			throws FileNotFoundException, IOException, GeneralSecurityException {
		return newInstance(file, password, (String) null, params);
	}
	
	/**
	 * Utility method that chains to the overload taking a {@link PasswordHolder}.
	 * 
	 * @param file The file to read from.
	 * @param password The password to decrypt the keystore contents and to check its integrity.
	 * @param alias       To use to create a key store containing only the certificate with that alias. If {@code null},
	 * use all the certificates in the resulting key store.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException If the requested file does not exist.
	 * @throws IOException   If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 */
	public static SSLSocketFactory newInstance(final File file, final char[] password, final String alias) throws FileNotFoundException, IOException,
	GeneralSecurityException {
		return newInstance(file, new PasswordHolder(password), alias);
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param file The file to read from.
	 * @param password The file password wrapper.
	 * @param alias To use to create a key store containing only the certificate with that alias. If {@code null}, use
	 * all the certificates in the resulting key store.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException If the requested file does not exist.
	 * @throws IOException   If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 */
	public static SSLSocketFactory newInstance(final File file, final PasswordHolder password, final String alias) throws FileNotFoundException, IOException,
	GeneralSecurityException {
		return newInstance(file, password, alias, (FactoryParameters) null);
	}

	/**
	 * Utility method that chains to the overload taking a {@link PasswordHolder}.
	 * 
	 * @param file The file to read from.
	 * @param password The password to decrypt the keystore contents and to check its integrity.
	 * @param alias       To use to create a key store containing only the certificate with that alias. If {@code null},
	 * use all the certificates in the resulting key store.
	 * @param params    Additional parameters to be used while initializing the factory.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException If the requested file does not exist.
	 * @throws IOException   If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams, FactoryParameters)
	 */
	public static SSLSocketFactory newInstance(final File file, final char[] password, final String alias, final FactoryParameters params)
			throws FileNotFoundException, IOException, GeneralSecurityException {
		return newInstance(file, new PasswordHolder(password), alias, params);
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param file The file to read from.
	 * @param password The file password wrapper.
	 * @param alias To use to create a key store containing only the certificate with that alias. If {@code null}, use
	 * all the certificates in the resulting key store.
	 * @param params    Additional parameters to be used while initializing the factory.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException If the requested file does not exist.
	 * @throws IOException   If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(LoadKeyStoreParams, FactoryParameters)
	 */
	public static SSLSocketFactory newInstance(final File file, final PasswordHolder password, final String alias, final FactoryParameters params)
			throws FileNotFoundException, IOException, GeneralSecurityException {
		// All file-based overloads end here. The file and password are bundled into one parameter
		// object, and the single-store case then reuses the collection path. With an alias, only
		// that entry's certificate goes into the store that is trusted.
		final LoadKeyStoreParams store = new LoadKeyStoreParams(file, password, null);
		if (alias == null) {
			return newInstance(store, params);
		}
		final Certificate cert = loadKeyStore(store).getCertificate(alias);
		if (cert == null) {
			throw new KeyStoreException(alias + " not found"); //$NON-NLS-1$
		}
		final KeyStore aliasOnly = KeyStore.getInstance(KeyStore.getDefaultType());
		aliasOnly.load(null, null);
		aliasOnly.setCertificateEntry(alias, cert);
		return newInstance(aliasOnly, params);
	}
	
	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param params Parameters to create the key store to add.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 */
	public static SSLSocketFactory newInstance(final LoadKeyStoreParams params)
	throws FileNotFoundException, IOException, GeneralSecurityException {
		return newInstance(params, (FactoryParameters) null);
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param params Parameters to create the key store to add.
	 * @param factoryParams Additional parameters to be used while initializing the factory.
	 * @return          An initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstance(Collection, FactoryParameters)
	 */
	public static SSLSocketFactory newInstance(final LoadKeyStoreParams params, final FactoryParameters factoryParams)
	throws FileNotFoundException, IOException, GeneralSecurityException {
		// A singleton collection lets one store go through the same loading and exception
		// unwrapping as many stores.
		return newInstance(Collections.singleton(params), factoryParams);
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param keyStores Keystores to add to the trust store.
	 * @return          A new initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 */
	public static SSLSocketFactory newInstance(final Collection<? extends LoadKeyStoreParams> keyStores) throws FileNotFoundException,
	IOException, GeneralSecurityException {
		return newInstance(keyStores, (FactoryParameters) null);
	}

	/**
	 * Loads the key stores and builds a new instance from them. A {@link KeyStoreException} caused by an
	 * {@link IOException} is rethrown as the latter.
	 * 
	 * @param keyStores Keystores to add to the trust store.
	 * @param factoryParams Additional parameters to be used while initializing the factory.
	 * @return          A new initialized instance of this class.
	 * @throws FileNotFoundException    If the requested file does not exist.
	 * @throws IOException  If an IO error occurs.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 */
	public static SSLSocketFactory newInstance(final Collection<? extends LoadKeyStoreParams> keyStores,
			final FactoryParameters factoryParams) throws FileNotFoundException, IOException, GeneralSecurityException {
		// Stores are loaded in iteration order. The first failure aborts the whole call, and the
		// stores already loaded are dropped. A null collection fails right here with
		// NullPointerException.
		final Collection<KeyStore> trustStores = new ArrayList<>(keyStores.size());
		for (final LoadKeyStoreParams k : keyStores) {
			trustStores.add(loadKeyStore(k));
		}
		// The loaded stores go straight to the constructor. An empty collection leads to the
		// reject-all branch only if it yields no trust anchors.
		return new TrustStoreSSLSocketFactory(trustStores, factoryParams);
	}

	/**
	 * Loads one key store; a {@link KeyStoreException} caused by an {@link IOException} is rethrown as the latter.
	 */
	private static KeyStore loadKeyStore(final LoadKeyStoreParams k) throws IOException, KeyStoreException {
		try {
			return k.getKeyStore();
		} catch (final KeyStoreException e) {
			// The IOException cause is unwrapped so callers can catch FileNotFoundException or
			// IOException as the signatures promise, instead of digging it out of a
			// KeyStoreException.
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			// A KeyStoreException with any other cause, or none, is rethrown unchanged and
			// reaches callers as a GeneralSecurityException.
			throw e;
		}
	}
	
	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param trustStore Store to add to the trust store.
	 * @return          A new initialized instance of this class.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 */
	public static SSLSocketFactory newInstance(final KeyStore trustStore) throws GeneralSecurityException {
		return newInstance(trustStore, (FactoryParameters) null);
	}

	/**
	 * Utility method that chains to the main overload.
	 * 
	 * @param trustStore Store to add to the trust store.
	 * @param factoryParams Additional parameters to be used while initializing the factory.
	 * @return          A new initialized instance of this class.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException For any {@code null} parameter.
	 * @see #newInstanceFromKeyStores(Collection, FactoryParameters)
	 */
	public static SSLSocketFactory newInstance(final KeyStore trustStore, final FactoryParameters factoryParams) throws GeneralSecurityException {
		// A store passed in directly is already loaded, so this skips the loading step and its
		// IOException unwrapping.
		return newInstanceFromKeyStores(Collections.singleton(trustStore), factoryParams);
	}

	/**
	 * Utility method that chains to the program interface overload.
	 * 
	 * @param trustStores Stores from which the key stores are read and inserted in the trust store to use in the
	 * resulting factory.
	 * @return             A new initialized instance of this class.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException     For any {@code null} parameter.
	 */
	public static SSLSocketFactory newInstanceFromKeyStores(final Collection<? extends KeyStore> trustStores) throws GeneralSecurityException {
		return newInstanceFromKeyStores(trustStores, null);
	}

	/**
	 * Builds a new instance from the given key stores.
	 * 
	 * @param trustStores Stores from which the key stores are read and inserted in the trust store to use in the
	 * resulting factory.
	 * @param factoryParams Additional parameters to be used while initializing the factory.
	 * @return             A new initialized instance of this class.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException     If {@code trustStores} is {@code null}.
	 */
	@SuppressWarnings("resource")
	public static SSLSocketFactory newInstanceFromKeyStores(final Collection<? extends KeyStore> trustStores, final FactoryParameters factoryParams)
			throws GeneralSecurityException {
		// Unlike the loading overloads, this path throws only GeneralSecurityException, because no
		// file is read here.
		return new TrustStoreSSLSocketFactory(trustStores, factoryParams);
	}

	/**
	 * Standard constructor, builds a new instance from the given key stores.
	 * 
	 * @param trustStores The stores to use to initialize the {@link SSLContext}.
	 * @param factoryParams Additional factory creation parameters, defaults are used if {@code null}.
	 * @throws GeneralSecurityException For security related exceptions.
	 * @throws NullPointerException     If {@code trustStores} is {@code null}.
	 */
	@SuppressWarnings("resource")
	private TrustStoreSSLSocketFactory(final Collection<? extends KeyStore> trustStores, FactoryParameters factoryParams)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
			InvalidAlgorithmParameterException {
		// The flags are resolved once, while the context is built. Changing the system properties
		// later does not affect a factory that already exists; only new instances see the new
		// values.
		if (factoryParams == null) {
			factoryParams = new FactoryParameters();
		}
		final TrustManager[] tmf;
		final SSLContext c = SSLContext.getInstance("TLS");  //$NON-NLS-1$
		// All anchors from every store are merged into one set before any trust manager exists. A
		// certificate chain is accepted if it leads to an anchor from any of the stores, not from
		// one particular store.
		final Set<TrustAnchor> anchors = MultiStorePKIXBuilderParameters.getTrustAnchors(trustStores);
		/*
		 * Accepting all connections when no anchors are found would be a security breach, so in that case
		 * all certificates are rejected.
		 */
		if (!anchors.isEmpty()) {
			// The algorithm comes from the security property ssl.TrustManagerFactory.algorithm, so
			// that setting controls which trust manager implementation receives the PKIX
			// parameters.
			final TrustManagerFactory tmff = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			final MultiStorePKIXBuilderParameters params = new MultiStorePKIXBuilderParameters(anchors);
			// Revocation is on unless the caller or the system property turns it off. With it on,
			// a chain whose revocation status cannot be determined fails PKIX validation, so the
			// handshake fails.
			params.setRevocationEnabled(factoryParams.getEffectiveCheckRevocation());
			// The default trust manager algorithm must accept CertPathTrustManagerParameters. If
			// it does not, init throws InvalidAlgorithmParameterException, which is why the
			// constructor declares that exception.
			tmff.init(new CertPathTrustManagerParameters(params));
			if (factoryParams.getEffectiveCheckExpiration()) {
				final TrustManager[] trustManagers = tmff.getTrustManagers();
				// The new array keeps the length and order of the factory's array. SSLContext.init
				// uses the first X509TrustManager it finds, so reordering the array could change
				// which manager decides.
				tmf = new TrustManager[trustManagers.length];
				int i = 0;
				for (TrustManager tm : trustManagers) {
					// Only X509 trust managers are wrapped. Any other kind is passed through as is
					// and gets no expiration check.
					if (tm instanceof X509TrustManager) {
						tm = new CheckExpTrustManager((X509TrustManager) tm);
					}
					tmf[i++] = tm;
				}
			} else {
				tmf = tmff.getTrustManagers();
			}
		} else {
			// With no anchors, the context still gets built, but every handshake that asks this
			// trust manager for a decision fails with a CertificateException. Falling through to
			// the provider's default trust manager here would silently trust the platform's CA set
			// instead of the given stores.
			tmf = new TrustManager[] {TrustStoreSSLSocketFactory.REJECT_ALL_TRUSTMANAGER};
		}
		// Passing null key managers means this factory adds no key material of its own, and null
		// randomness leaves the provider default in place. Only the trust side is customised here,
		// so whatever the JSSE provider does by default for the local identity applies unchanged.
		c.init(null, tmf, null);
		this.m_delegate = c.getSocketFactory();
	}
	
	/**
	 * The delegate is exposed, so callers can reach the underlying SSLContext factory directly.
	 * Its behaviour matches this object's, since every method below just forwards.
	 */
	public SSLSocketFactory getDelegate() {
		return this.m_delegate;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		// Cipher suite lists come from the context built in the constructor, not from the
		// platform's default factory.
		return getDelegate().getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return getDelegate().getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
		// Layering over an existing socket follows the delegate's rules, including closing the
		// underlying socket when autoClose is true.
		return getDelegate().createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
		return getDelegate().createSocket(host, port);
	}

	@Override
	public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException,
	UnknownHostException {
		return getDelegate().createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(final InetAddress host, final int port) throws IOException {
		return getDelegate().createSocket(host, port);
	}

	@Override
	public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
		return getDelegate().createSocket(address, port, localAddress, localPort);
	}
	/**
	 * Installed only when no trust anchors were found. Both directions always throw, so no peer
	 * certificate chain is ever accepted.
	 */
	private static class RejectAllTrustManager implements X509TrustManager {
		/**
		 * One shared zero-length array is enough, because an empty array has no elements a caller
		 * could change.
		 */
		private static final X509Certificate[] NO_ISSUERS = new X509Certificate[0];

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			throw new CertificateException("This X509TrustManager implementation rejects all certificates"); //$NON-NLS-1$
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			throw new CertificateException("This X509TrustManager implementation rejects all certificates"); //$NON-NLS-1$
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// An empty array, not null, is returned so callers can iterate over it without a null
			// check.
			return NO_ISSUERS;
		}
	}

	/**
	 * A simple decorator to enable certificates expiration checks.
	 */
	public static class CheckExpTrustManager implements X509TrustManager {
		private final X509TrustManager m_delegate;

		/**
		 * Standard constructor.
		 * 
		 * @param delegate To set as delegate.
		 */
		public CheckExpTrustManager(final X509TrustManager delegate) {
			this.m_delegate = delegate;
		}

		/**
		 * Retrieves the delegate this class wraps.
		 * 
		 * @return The {@link #m_delegate delegate}.
		 */
		protected X509TrustManager getDelegate() {
			return this.m_delegate;
		}

		@Override
		public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			// The delegate's trust decision runs first, so a chain that fails PKIX validation
			// reports that failure rather than an expiry. The validity loop runs only once the
			// chain is otherwise accepted.
			getDelegate().checkClientTrusted(chain, authType);
			// Each certificate in the chain as sent is checked against the current time.
			// CertificateExpiredException and CertificateNotYetValidException are both
			// CertificateExceptions, so either one rejects the peer.
			for (final X509Certificate c : chain) {
				c.checkValidity();
			}
		}

		@Override
		public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
			getDelegate().checkServerTrusted(chain, authType);
			// The same order applies to server chains: trust first, then the validity of every
			// certificate, including any anchor the peer chose to include.
			for (final X509Certificate c : chain) {
				c.checkValidity();
			}
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// The issuer list is unaffected by the expiration check, so it is passed through
			// unchanged.
			return getDelegate().getAcceptedIssuers();
		}
	}
	
	/**
	 * Reads the revocation check default from {@link #PROP_SYSTEM_CHECK_REVOCATION}; {@code true} if the property
	 * is missing or not a boolean.
	 * 
	 * @return Whether to check revocation or not.
	 */
	private static boolean getRevocationCheckDefault() {
		// The default is true, so revocation checking stays on unless the property explicitly says
		// false.
		boolean result = true;
		final String value = System.getProperty(PROP_SYSTEM_CHECK_REVOCATION);
		// Only "true" or "false" are accepted, in any letter case. For example, "FALSE" gives
		// false, while "0", "no" or an empty value keep the default of true.
		if (Boolean.TRUE.toString().equalsIgnoreCase(value) || Boolean.FALSE.toString().equalsIgnoreCase(value)) {
			result = Boolean.parseBoolean(value);
		}
		return result;
	}

	/**
	 * Reads the expiration check default from {@link #PROP_SYSTEM_CHECK_EXP}; {@code false} if the property is
	 * missing or not a boolean.
	 * 
	 * @return Whether to check expiration or not.
	 */
	private static boolean getCertExpCheckDefault() {
		// The default is false, so expiration is checked only when the property explicitly says
		// true.
		boolean result = false;
		final String value = System.getProperty(PROP_SYSTEM_CHECK_EXP);
		// The same parsing rule applies here: "True" gives true, while "yes" or "1" keep the
		// default of false.
		if (Boolean.TRUE.toString().equalsIgnoreCase(value) || Boolean.FALSE.toString().equalsIgnoreCase(value)) {
			result = Boolean.parseBoolean(value);
		}
		return result;
	}

	/**
	 * Object to contain additional parameters to create an {@link SSLSocketFactory} instance based on this
	 * implementation (see {@link TrustStoreSSLSocketFactory} and all overloads gaining the {@link FactoryParameters}
	 * parameter).
	 */
	public static class FactoryParameters implements HasBuildString {
		/**
		 * The m_checkRevocation property.
		 */
		private TernaryValue m_checkRevocation;

		/**
		 * The m_checkExpiration property.
		 */
		private TernaryValue m_checkExpiration;

		/**
		 * Standard constructor.
		 */
		public FactoryParameters() {
			// Both fields start as UNDEFINED rather than null. The effective getters call getValue
			// on them, so they must never be null.
			setCheckRevocation((TernaryValue) null);
			setCheckExpiration((TernaryValue) null);
		}

		/**
		 * Retrieves the m_checkRevocation property.
		 * 
		 * @return The {@link #m_checkRevocation}.
		 */
		public TernaryValue getCheckRevocation() {
			return this.m_checkRevocation;
		}

		/**
		 * Updates the m_checkRevocation property. {@code null} values are converted to
		 * {@link TernaryValue#UNDEFINED}.
		 * 
		 * @param checkRevocation The {@link #m_checkRevocation} to set.
		 * @return This very instance.
		 */
		public FactoryParameters setCheckRevocation(final TernaryValue checkRevocation) {
			// Null is normalised to UNDEFINED to keep that non-null invariant for every caller of
			// the getter.
			this.m_checkRevocation = checkRevocation != null ? checkRevocation : TernaryValue.UNDEFINED;
			return this;
		}

		/**
		 * Updates the m_checkRevocation property.
		 * 
		 * @param checkRevocation The {@link #m_checkRevocation} to set.
		 * @return This very instance.
		 */
		public FactoryParameters setCheckRevocation(final boolean checkRevocation) {
			// The boolean form can only set an explicit value. To return to the system-property
			// default, pass null or UNDEFINED to the TernaryValue overload.
			setCheckRevocation(checkRevocation ? TernaryValue.TRUE : TernaryValue.FALSE);
			return this;
		}

		/**
		 * Retrieves the m_checkExpiration property.
		 * 
		 * @return The {@link #m_checkExpiration}.
		 */
		public TernaryValue getCheckExpiration() {
			return this.m_checkExpiration;
		}

		/**
		 * Updates the m_checkExpiration property. {@code null} values are converted to
		 * {@link TernaryValue#UNDEFINED}.
		 * 
		 * @param checkExpiration The {@link #m_checkExpiration} to set.
		 * @return This very instance.
		 */
		public FactoryParameters setCheckExpiration(final TernaryValue checkExpiration) {
			// Null is normalised to UNDEFINED here too, so getEffectiveCheckExpiration never sees
			// null.
			this.m_checkExpiration = checkExpiration != null ? checkExpiration : TernaryValue.UNDEFINED;
			return this;
		}

		/**
		 * Updates the m_checkExpiration property.
		 * 
		 * @param checkExpiration The {@link #m_checkExpiration} to set.
		 * @return This very instance.
		 */
		public FactoryParameters setCheckExpiration(final boolean checkExpiration) {
			setCheckExpiration(checkExpiration ? TernaryValue.TRUE : TernaryValue.FALSE);
			return this;
		}

		/**
		 * Retrieves the boolean value of the revocation flag, taking into account the system defaults if necessary.
		 * 
		 * @return The value of {@link #getCheckRevocation()}, or the default derived from the current environment
		 * settings if {@link TernaryValue#UNDEFINED} is returned by the latter.
		 * @see #PROP_SYSTEM_CHECK_REVOCATION
		 */
		public boolean getEffectiveCheckRevocation() {
			// The system property is read on every call, not cached. The constructor calls this
			// once per factory, which fixes the value for that instance.
			return getCheckRevocation().getValue(TrustStoreSSLSocketFactory.getRevocationCheckDefault());
		}

		/**
		 * Retrieves the boolean value of the expiration flag, taking into account the system defaults if necessary.
		 * 
		 * @return The value of {@link #getCheckExpiration()}, or the default derived from the current environment
		 * settings if {@link TernaryValue#UNDEFINED} is returned by the latter.
		 * @see #PROP_SYSTEM_CHECK_EXP
		 */
		public boolean getEffectiveCheckExpiration() {
			// The property is read fresh on each call here too, so what the constructor reads is
			// the value in effect when the factory is built.
			return getCheckExpiration().getValue(TrustStoreSSLSocketFactory.getCertExpCheckDefault());
		}

		/* 
		 * See interface documentation.
		 */
		@Override
		public StringBuilder buildString(final StringBuilder out, final int i) {
			// The class header goes at indent level i, and each flag is printed one level deeper.
			StringUtil.toStringSimpleClass(out, this, i);
			StringUtil.toString(out, "Check certificate revocation", getCheckRevocation(), i + 1); //$NON-NLS-1$
			StringUtil.toString(out, "Check certificate expiration", getCheckExpiration(), i + 1); //$NON-NLS-1$
			return out;
		}

		@Override
		public final String toString() {
			// toString is final, so subclasses change their text through buildString; 64 is only
			// the initial buffer size.
			return buildString(new StringBuilder(64), 0).toString();
		}
	}
}
