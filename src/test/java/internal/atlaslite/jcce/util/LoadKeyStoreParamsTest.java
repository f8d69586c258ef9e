/*
 * Checks LoadKeyStoreParams, which loads a key store file only on the first getKeyStore call and
 * keeps it. The store type comes from the file extension unless a type is given. The static
 * inferType and getTypeFromAlias helpers are checked directly. The tests also cover how load
 * failures are wrapped and that toString leaves out the password.
 */
package internal.atlaslite.jcce.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.crypto.PasswordHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Key stores loaded lazily, the type inferred from the file name.
 */
class LoadKeyStoreParamsTest
{
	static final char[] PASSWORD = "store-secret".toCharArray();

	@TempDir
	Path m_dir;

	/** Writes a store of the given type holding one secret key under "k". */
	File store(final String name, final String type) throws IOException, GeneralSecurityException
	{
		final KeyStore store = KeyStore.getInstance(type);
		store.load(null, null);
		store.setEntry("k", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
				new KeyStore.PasswordProtection(PASSWORD));
		final File file = m_dir.resolve(name).toFile();
		try (OutputStream out = new FileOutputStream(file))
		{
			store.store(out, PASSWORD);
		}
		return file;
	}

	@Test
	void loadsOnceWithTypeFromName() throws Exception
	{
		final LoadKeyStoreParams params = new LoadKeyStoreParams(store("keys.pfx", "PKCS12").getPath(),
				new PasswordHolder(PASSWORD), null);
		// The first call loads the store; assertSame below shows that later calls return the same
		// object instead of loading again.
		final KeyStore loaded = params.getKeyStore();
		assertEquals("PKCS12", loaded.getType());
		assertTrue(loaded.isKeyEntry("k"));
		assertSame(loaded, params.getKeyStore());
		// Only the extension decides the type. .jceks gives jceks, and a .jks file is reported as
		// jks even though it was written as PKCS12. A name ending in a bare dot gets
		// KeyStore.getDefaultType().
		assertEquals("jceks", new LoadKeyStoreParams(store("keys.jceks", "JCEKS"), PASSWORD, null).getKeyStore().getType());
		// keytool's default format in a file named .jks, read through the JKS type
		assertEquals("jks", new LoadKeyStoreParams(store("keys.jks", "PKCS12"), PASSWORD, null).getKeyStore().getType());
		assertEquals(KeyStore.getDefaultType(),
				new LoadKeyStoreParams(store("keys.", "PKCS12"), PASSWORD, null).getKeyStore().getType());
		// Protection for entry k reuses the store password.
		final KeyStore.PasswordProtection protection = (KeyStore.PasswordProtection) params.getProtectionParameter("k");
		assertEquals(new String(PASSWORD), new String(protection.getPassword()));
	}

	@Test
	void infersTypeFromName()
	{
		// Extensions match without regard to case, and only the last one counts, so "b.KEY.P12"
		// gives PKCS12.
		assertEquals("PKCS12", LoadKeyStoreParams.inferType("a/b.KEY.P12"));
		// A known extension wins over the fallback type. An unknown extension or a null name gives
		// the fallback, or KeyStore.getDefaultType() when no fallback is given.
		assertEquals("PKCS12", LoadKeyStoreParams.inferType(new File("x.pfx"), "JCEKS"));
		assertEquals("JCEKS", LoadKeyStoreParams.inferType("x.ks", "JCEKS"));
		// A name with no dot is still matched, here as the jceks extension.
		assertEquals("jceks", LoadKeyStoreParams.inferType("jceks"));
		assertEquals(KeyStore.getDefaultType(), LoadKeyStoreParams.inferType("x.unknown"));
		assertEquals("JCEKS", LoadKeyStoreParams.inferType((String) null, "JCEKS"));
		assertEquals("PKCS12", LoadKeyStoreParams.getTypeFromAlias("pfx"));
	}

	@Test
	void failuresAndToString() throws Exception
	{
		final File file = store("keys.p12", "PKCS12");
		final LoadKeyStoreParams wrong = new LoadKeyStoreParams(file, "wrong".toCharArray(), null);
		// Load failures come out as KeyStoreException. A wrong password has an IOException as its
		// cause, a missing file has a FileNotFoundException, and an unknown type name also gives
		// KeyStoreException.
		assertInstanceOf(IOException.class, assertThrows(KeyStoreException.class, wrong::getKeyStore).getCause());
		assertInstanceOf(FileNotFoundException.class, assertThrows(KeyStoreException.class,
				() -> new LoadKeyStoreParams(new File(m_dir.toFile(), "none.p12"), PASSWORD, null).getKeyStore()).getCause());
		assertThrows(KeyStoreException.class, () -> new LoadKeyStoreParams(file, PASSWORD, "NOSUCHTYPE").getKeyStore());
		// toString names the type and the file but not the password.
		final String text = new LoadKeyStoreParams(file, PASSWORD, "PKCS12", null).toString();
		assertTrue(text.contains("PKCS12") && text.contains("keys.p12"), text);
		assertFalse(text.contains(new String(PASSWORD)), text);
	}
}
