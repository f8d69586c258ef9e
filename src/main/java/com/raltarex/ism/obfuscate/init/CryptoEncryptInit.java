package com.raltarex.ism.obfuscate.init;

import com.raltarex.ism.obfuscate.CryptoUtils;
import com.raltarex.ism.obfuscate.supplier.EnvSupplier;
import com.raltarex.ism.obfuscate.supplier.FileSupplier;
import com.raltarex.ism.obfuscate.supplier.ObscuredEnvSupplier;
import com.raltarex.ism.obfuscate.supplier.ObscuredFileSupplier;

import internal.atlaslite.jcce.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.function.Function;

import javax.crypto.SecretKey;

/**
 * Sets the crypto module up once per JVM from system properties: the master key is read from the
 * key store they name, with the passwords of the master password suppliers.
 */
public final class CryptoEncryptInit
{
    private static final String PREFIX = FileSupplier.PROP_ISM_MASTER_PASSFILE.substring(0,
            FileSupplier.PROP_ISM_MASTER_PASSFILE.lastIndexOf('.') + 1);
    private static final String PROP_KEYSTORE  = PREFIX + "master-keystore";
    private static final String PROP_KEYALIAS  = PREFIX + "master-keyalias";
    private static final String PROP_OBSCURED  = PREFIX + "master-pass-obscured";
    private static final String KEY_STOREPASS  = PREFIX + "master-storepass";
    private static final String KEY_KEYPASS    = PREFIX + "master-keypass";

    private static boolean s_initialized;

    private CryptoEncryptInit()
    {
    }

    /**
     * The first call hands the master key to CryptoUtils, or keeps the built-in key when no key
     * store is named; later calls return at once. A failed call is tried again by the next one.
     *
     * @throws IllegalArgumentException if the key store or the key cannot be read
     */
    public static synchronized void fromSystemProps()
    {
        if ( !s_initialized )
        {
            SecretKey key = loadMasterKey();
            if ( key != null )
            {
                CryptoUtils.setMasterKey(key);
            }
            s_initialized = true;
        }
    }

    /**
     * @return the key under the alias in the key store named by the system property, null when
     *         none is named
     */
    static SecretKey loadMasterKey()
    {
        String storeFile = System.getProperty(PROP_KEYSTORE);
        if ( !StringUtil.isDefined(storeFile) )
        {
            return null;
        }
        boolean obscured = Boolean.getBoolean(PROP_OBSCURED);
        Function<String, char[]> passwords;
        if ( System.getProperty(FileSupplier.PROP_ISM_MASTER_PASSFILE) != null )
        {
            passwords = (obscured ? new ObscuredFileSupplier() : new FileSupplier())::getPassword;
        }
        else
        {
            passwords = (obscured ? new ObscuredEnvSupplier() : new EnvSupplier())::getPassword;
        }
        String alias = System.getProperty(PROP_KEYALIAS);
        Key key;
        try
        {
            KeyStore store = KeyStore.getInstance(new File(storeFile), passwords.apply(KEY_STOREPASS));
            key = (alias != null) ? store.getKey(alias, passwords.apply(KEY_KEYPASS)) : null;
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new IllegalArgumentException("The key store " + storeFile + " could not be read.", e);
        }
        if ( !(key instanceof SecretKey) )
        {
            throw new IllegalArgumentException("The key store " + storeFile + " holds no secret key " + alias + ".");
        }
        return (SecretKey) key;
    }
}
