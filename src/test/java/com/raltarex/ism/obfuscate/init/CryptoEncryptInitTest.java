/*
 * Checks that CryptoEncryptInit.loadMasterKey reads an AES key from a JCEKS store whose passwords
 * sit enciphered in a properties file, and rejects a missing alias or store file. The test drives
 * everything through system properties, which the after-each hook removes so later tests in the
 * same JVM start without them.
 */
package com.raltarex.ism.obfuscate.init;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltarex.ism.obfuscate.CryptoUtils;
import com.raltarex.ism.obfuscate.supplier.FileSupplier;
import com.raltarex.ism.obfuscate.supplier.ObscuredFileSupplier;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The obscured suppliers and the crypto set-up. fromSystemProps() acts once per JVM and other tests
 * call it too, so the key-store path is tested through loadMasterKey(), which it calls, and no test
 * replaces the built-in key.
 */
class CryptoEncryptInitTest
{
    /**
     * Keeps the pass-file property name up to and including its last dot, so "a.b.c" gives "a.b.",
     * and the other property names share that namespace.
     */
    static final String PREFIX = FileSupplier.PROP_ISM_MASTER_PASSFILE.substring(0,
            FileSupplier.PROP_ISM_MASTER_PASSFILE.lastIndexOf('.') + 1);

    @AfterEach
    void clearProperties()
    {
        // Lists every property the test sets, so none leaks into a later test.
        for ( String name : new String[] { FileSupplier.PROP_ISM_MASTER_PASSFILE, PREFIX + "master-keystore",
                PREFIX + "master-keyalias", PREFIX + "master-pass-obscured" } )
        {
            System.clearProperty(name);
        }
    }

    @Test
    void masterKeyFromKeyStoreWithObscuredFilePasswords(@TempDir Path dir) throws Exception
    {
        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        KeyStore store = KeyStore.getInstance("JCEKS");
        // A KeyStore must be loaded before setEntry; a null stream gives an empty store.
        store.load(null, null);
        store.setEntry("master", new KeyStore.SecretKeyEntry(key),
                new KeyStore.PasswordProtection("key-pw".toCharArray()));
        Path storeFile = dir.resolve("master.jceks");
        try ( OutputStream out = Files.newOutputStream(storeFile) )
        {
            store.store(out, "store-pw".toCharArray());
        }
        Path passFile = dir.resolve("pass.properties");
        // Both passwords are written enciphered, which the obscured flag set below tells the
        // supplier to expect.
        Files.writeString(passFile, PREFIX + "master-storepass=" + enciphered("store-pw") + "\n"
                + PREFIX + "master-keypass=" + enciphered("key-pw") + "\n");
        System.setProperty(FileSupplier.PROP_ISM_MASTER_PASSFILE, passFile.toString());
        System.setProperty(PREFIX + "master-pass-obscured", "true");
        System.setProperty(PREFIX + "master-keyalias", "master");
        // The supplier must decipher the store password before the key-store path is tried.
        assertArrayEquals("store-pw".toCharArray(), new ObscuredFileSupplier().getPassword(PREFIX + "master-storepass"));

        System.setProperty(PREFIX + "master-keystore", storeFile.toString());
        assertArrayEquals(key.getEncoded(), CryptoEncryptInit.loadMasterKey().getEncoded());
        System.clearProperty(PREFIX + "master-keyalias");
        // With the alias property cleared, loading is rejected.
        assertThrows(IllegalArgumentException.class, CryptoEncryptInit::loadMasterKey);

        System.setProperty(PREFIX + "master-keystore", dir.resolve("missing.p12").toString());
        // The message must name the absent file.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, CryptoEncryptInit::loadMasterKey);
        assertTrue(e.getMessage().contains("missing.p12"));
    }

    private static String enciphered(final String text)
    {
        // Enciphers the UTF-8 bytes into the string form written as a property value.
        return CryptoUtils.encipher(text.getBytes(StandardCharsets.UTF_8));
    }
}
