/*
 * Makes test keys with the JDK's keytool and then runs real TLS handshakes on 127.0.0.1. The
 * handshakes check that sockets from TrustStoreSSLSocketFactory accept a server only when its
 * certificate, or the CA that issued it, is in the trust stores given. makeKeys runs once before
 * any test and fills KEYS, and trustStore and handshake both read KEYS, so every test depends on
 * that setup. trustStore writes a PKCS12 file holding chosen certificates. handshake serves one
 * entry's key and reports whether the client finished. Other tests cover alias selection, the
 * expiry and revocation options, and how load failures are raised.
 */
package internal.atlaslite.jcce.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.enumerations.TernaryValue;
import internal.atlaslite.jcce.net.TrustStoreSSLSocketFactory.FactoryParameters;
import internal.atlaslite.jcce.util.LoadKeyStoreParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client sockets that trust only given stores, against a TLS server on 127.0.0.1. The servers' keys are made
 * with keytool: self-signed "a", "b" and "exp" (expired), and "srv" issued by the CA "ca".
 */
class TrustStoreSSLSocketFactoryTest
{
	/**
	 * One password is used for every store file, every entry protection and the key managers, and
	 * keytool gets it as -storepass.
	 */
	static final char[] PASSWORD = "store-secret".toCharArray();
	static final KeyStore.PasswordProtection PROTECTION = new KeyStore.PasswordProtection(PASSWORD);
	/**
	 * Holds the private key entries from all the generated stores, keyed by alias. The aliases a,
	 * b, exp, ca and srv are all different, so no entry overwrites another.
	 */
	static final Map<String, KeyStore.PrivateKeyEntry> KEYS = new HashMap<>();

	@TempDir
	static Path g_dir;

	@BeforeAll
	static void makeKeys() throws Exception
	{
		// The three single-key stores are made at the same time, and their processes are waited on
		// only after the chain steps below have run.
		final List<Process> running = new ArrayList<>();
		running.add(keytool("a.p12", "-genkeypair", "-alias", "a", "-dname", "CN=a"));
		running.add(keytool("b.p12", "-genkeypair", "-alias", "b", "-dname", "CN=b"));
		// Starting three days back with one day of validity gives a certificate that expired two
		// days ago.
		running.add(keytool("exp.p12", "-genkeypair", "-alias", "exp", "-dname", "CN=exp", "-startdate", "-3d", "-validity", "1"));
		final String req = g_dir.resolve("srv.csr").toString();
		final String crt = g_dir.resolve("srv.crt").toString();
		// All these steps work on chain.p12 and each needs the output of the one before, so they
		// run in turn. They make the CA with basic constraints set to CA, make srv, request a
		// certificate for srv, have ca sign it, and import the signed certificate in place of
		// srv's self-signed one.
		for (final String[] step : new String[][] {
				{ "-genkeypair", "-alias", "ca", "-dname", "CN=ca", "-ext", "bc:c" },
				{ "-genkeypair", "-alias", "srv", "-dname", "CN=srv" },
				{ "-certreq", "-alias", "srv", "-file", req },
				{ "-gencert", "-alias", "ca", "-infile", req, "-outfile", crt },
				{ "-importcert", "-alias", "srv", "-file", crt } })
		{
			// A nonzero exit code stops the setup here, before a later step can read output that
			// was never written.
			assertEquals(0, keytool("chain.p12", step).waitFor());
		}
		for (final Process p : running)
		{
			assertEquals(0, p.waitFor());
		}
		for (final String name : new String[] { "a", "b", "exp", "chain" })
		{
			final KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(g_dir.resolve(name + ".p12").toFile()))
			{
				store.load(in, PASSWORD);
			}
			// chain.p12 gives two entries, ca and srv, and srv's entry now carries the certificate
			// that ca issued.
			for (final String alias : java.util.Collections.list(store.aliases()))
			{
				KEYS.put(alias, (KeyStore.PrivateKeyEntry) store.getEntry(alias, PROTECTION));
			}
		}
	}

	static Process keytool(final String store, final String... args) throws IOException
	{
		// The common options come first; -J passes its flag to the JVM that runs keytool, and
		// -keyalg EC makes generated keys elliptic-curve keys.
		final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool",
				"-J-XX:TieredStopAtLevel=1", "-keystore", g_dir.resolve(store).toString(), "-storetype", "PKCS12",
				"-storepass", new String(PASSWORD), "-keyalg", "EC", "-noprompt"));
		command.addAll(List.of(args));
		// remove(Object) drops the first match, and that is always the common pair added above,
		// because args are appended after it.
		if (!"-genkeypair".equals(args[0]))
		{
			command.remove("-keyalg");
			command.remove("EC");
		}
		// Output is thrown away so a full pipe cannot block keytool; callers learn whether it
		// worked from the exit code that waitFor returns.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	/** A trust store file holding the certificates of the given entries under their aliases. */
	static File trustStore(final String name, final String... aliases) throws Exception
	{
		final KeyStore store = KeyStore.getInstance("PKCS12");
		// load(null, null) sets up an empty store, and entries cannot be added before this is
		// done.
		store.load(null, null);
		for (final String alias : aliases)
		{
			// Only the certificate is stored, not the private key, so the file serves purely as a
			// trust store.
			store.setCertificateEntry(alias, KEYS.get(alias).getCertificate());
		}
		final File file = g_dir.resolve(name).toFile();
		try (OutputStream out = new FileOutputStream(file))
		{
			store.store(out, PASSWORD);
		}
		return file;
	}

	/** Serves one handshake on 127.0.0.1 with the given entry's key; true iff the client completes it. */
	static boolean handshake(final SSLSocketFactory client, final String alias) throws Exception
	{
		// The server's key store holds just this one entry, so the key manager has no other
		// certificate to present.
		final KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setEntry(alias, KEYS.get(alias), PROTECTION);
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		final SSLContext context = SSLContext.getInstance("TLS");
		// Passing null for the trust managers and the random source takes the provider defaults;
		// the server does not ask for a client certificate.
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks any free port, and a backlog of 1 is enough for the single connection.
		try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1,
				InetAddress.getByName("127.0.0.1")))
		{
			// The server handshakes on its own thread because each side blocks in startHandshake
			// until the other side answers.
			final Thread serving = new Thread(() -> {
				try (SSLSocket socket = (SSLSocket) server.accept())
				{
					socket.setSoTimeout(5000);
					socket.startHandshake();
				}
				catch (final IOException refused)
				{
					// the client's verdict is what the test reads
				}
			});
			serving.start();
			try (SSLSocket socket = (SSLSocket) client.createSocket("127.0.0.1", server.getLocalPort()))
			{
				// The five-second timeouts on both sockets stop a stalled handshake from hanging
				// the test.
				socket.setSoTimeout(5000);
				socket.startHandshake();
				return true;
			}
			catch (final SSLHandshakeException refused)
			{
				// Only a handshake failure counts as refusal; any other IOException propagates and
				// fails the test.
				return false;
			}
			finally
			{
				// join runs on both the accept and refuse paths, so the server thread has ended,
				// or ten seconds have passed, before the server socket is closed.
				serving.join(10000);
			}
		}
	}

	@AfterEach
	void clearProperty()
	{
		// The system property is shared by the whole JVM, so it is cleared after each test to keep
		// one test's setting out of the next.
		System.clearProperty(TrustStoreSSLSocketFactory.PROP_SYSTEM_CHECK_EXP);
	}

	@Test
	void trustsOnlyServersInItsStore() throws Exception
	{
		final SSLSocketFactory factory = TrustStoreSSLSocketFactory.newInstance(trustStore("trust-a.p12", "a").getPath(), PASSWORD);
		assertTrue(handshake(factory, "a"));
		// The store trusts only a, so b's self-signed certificate is refused.
		assertFalse(handshake(factory, "b"));
	}

	@Test
	void trustsEveryStoreGiven() throws Exception
	{
		// Two stores are combined, so each server is accepted even though neither store holds both
		// certificates.
		final SSLSocketFactory factory = TrustStoreSSLSocketFactory.newInstance(List.of(
				new LoadKeyStoreParams(trustStore("only-a.p12", "a"), new PasswordHolder(PASSWORD), null),
				new LoadKeyStoreParams(trustStore("only-b.p12", "b"), new PasswordHolder(PASSWORD), null)));
		assertTrue(handshake(factory, "a"));
		assertTrue(handshake(factory, "b"));
	}

	@Test
	void emptyStoreRefusesAll() throws Exception
	{
		final KeyStore empty = KeyStore.getInstance("PKCS12");
		empty.load(null, null);
		// With no trust anchors at all, even a is refused.
		assertFalse(handshake(TrustStoreSSLSocketFactory.newInstance(empty), "a"));
	}

	@Test
	void aliasTrustsOnlyThatEntry() throws Exception
	{
		final File both = trustStore("trust-ab.p12", "a", "b");
		// Alias b picks one entry from a store that holds both, so a is refused; an alias the
		// store does not contain raises KeyStoreException.
		final SSLSocketFactory factory = TrustStoreSSLSocketFactory.newInstance(both, new PasswordHolder(PASSWORD), "b",
				new FactoryParameters());
		assertTrue(handshake(factory, "b"));
		assertFalse(handshake(factory, "a"));
		assertThrows(KeyStoreException.class, () -> TrustStoreSSLSocketFactory.newInstance(both, PASSWORD, "none"));
	}

	@Test
	void expirationCheckRefusesExpiredCertificate() throws Exception
	{
		final File trust = trustStore("trust-exp.p12", "exp");
		// By default the expired certificate is accepted; setCheckExpiration(true), or the system
		// property set to TRUE, makes the client refuse it.
		assertTrue(handshake(TrustStoreSSLSocketFactory.newInstance(trust, PASSWORD), "exp"));
		assertFalse(handshake(TrustStoreSSLSocketFactory.newInstance(trust, PASSWORD,
				new FactoryParameters().setCheckExpiration(true)), "exp"));
		System.setProperty(TrustStoreSSLSocketFactory.PROP_SYSTEM_CHECK_EXP, "TRUE");
		assertFalse(handshake(TrustStoreSSLSocketFactory.newInstance(trust, PASSWORD), "exp"));
		// The value "yes" does not turn the check on, while TernaryValue.TRUE set on the
		// parameters does.
		System.setProperty(TrustStoreSSLSocketFactory.PROP_SYSTEM_CHECK_EXP, "yes");
		assertFalse(new FactoryParameters().getEffectiveCheckExpiration());
		assertTrue(new FactoryParameters().setCheckExpiration(TernaryValue.TRUE).getEffectiveCheckExpiration());
	}

	@Test
	void revocationCheckNeedsRevocationData() throws Exception
	{
		final File trust = trustStore("trust-ca.p12", "ca");
		// With revocation checking off, srv is trusted through the ca anchor, which shows the
		// chain itself is sound.
		assertTrue(handshake(TrustStoreSSLSocketFactory.newInstance(trust, PASSWORD,
				new FactoryParameters().setCheckRevocation(false)), "srv"));
		// srv names no CRL or OCSP source, so its status cannot be determined
		assertFalse(handshake(TrustStoreSSLSocketFactory.newInstance(trust, PASSWORD,
				new FactoryParameters().setCheckRevocation(true)), "srv"));
	}

	@Test
	void loadingFailuresSurfaceAsIOException() throws Exception
	{
		final File trust = trustStore("trust-bad.p12", "a");
		// A wrong password gives an IOException that is not a FileNotFoundException, so it can be
		// told apart from a missing file, which gives FileNotFoundException.
		final IOException wrong = assertThrows(IOException.class, () -> TrustStoreSSLSocketFactory.newInstance(trust,
				"wrong".toCharArray()));
		assertFalse(wrong instanceof FileNotFoundException);
		assertThrows(FileNotFoundException.class, () -> TrustStoreSSLSocketFactory.newInstance(
				new File(g_dir.toFile(), "none.p12"), PASSWORD, "a"));
	}
}
