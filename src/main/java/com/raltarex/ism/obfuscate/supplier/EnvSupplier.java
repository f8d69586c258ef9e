/*
 * Resolves one of two fixed password keys to a master password held in an environment variable.
 * getPassword checks the key and maps it to the store-pass or key-pass variable name.
 * getPassFromEnv then reads that variable, Base64-decodes it as UTF-8 text and wraps the
 * characters in a PasswordHolder. The class keeps no state, so each call reads the environment
 * again. Message texts come from the shared resource bundle through getBundle, which subclasses
 * reuse.
 */
package com.raltarex.ism.obfuscate.supplier;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.codec.binary.Base64;

public class EnvSupplier  {

    /**
     * Environment variable that contain the password for provided key store
     * in Base64 form
     */
    public static final String ENV_MASTER_STOREPASS = "IAC_MASTER_STOREPASS";
    
    /**
     * Environment variable that contain the password for key inside provided
     * key store in Base64 form
     */
    public static final String ENV_MASTER_KEYPASS   = "IAC_MASTER_KEYPASS";

    
    /**
     * Any key other than the two listed ones throws IllegalArgumentException. The message is the
     * bundle's PASSKEY_UNKNONW pattern with the key filled in as argument {0}.
     */
    public char[] getPassword(String passwordKey)
    {
        if ( !StringUtil.isDefined(passwordKey) )
        {
            String message = getBundle().getString("PASSKEY_NOT_NULL");
            throw new IllegalArgumentException(message);           
        }
        
        String envVar = null;
        switch ( passwordKey )
        {
            case "com.microfocus.ism.master-storepass":
                envVar = ENV_MASTER_STOREPASS;
                break;
            case "com.microfocus.ism.master-keypass":
                envVar = ENV_MASTER_KEYPASS;
                break;
            default:
                String message = MessageFormat.format(getBundle()
                                                .getString("PASSKEY_UNKNONW"),
                                passwordKey);
                throw new IllegalArgumentException(message);
        }
       
        return getPassFromEnv(envVar).getPassword();
    }   
    
    private PasswordHolder getPassFromEnv(String envVar)
    {
        // An unset variable, or one that StringUtil.isDefined rejects, gives a holder built from
        // null rather than an exception.
        String encodedPass = System.getenv(envVar);

        PasswordHolder pHold = null;
        if ( StringUtil.isDefined(encodedPass) ) {
            String plainPass = new String(
                    Base64.decodeBase64(encodedPass), 
                    StandardCharsets.UTF_8);
            pHold = new PasswordHolder(plainPass.toCharArray());
        } else {
            pHold = new PasswordHolder(null);
        }

        return pHold;
    }
    
    protected static ResourceBundle getBundle()
    {
        return ResourceBundle.getBundle("com.raltarex.ism.obfuscate.ObfuscateCoreRsrc",
                Locale.getDefault());
    }
    
    
}
