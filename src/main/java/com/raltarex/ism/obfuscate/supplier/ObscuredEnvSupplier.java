/*
 * Variant of the environment supplier whose variables hold ciphered values rather than Base64
 * ones. getPassword repeats the parent's key check and its mapping to the two variable names.
 * getObscuredPassFromEnv then passes the variable's value through CryptoUtils.decipher and reads
 * the resulting bytes as UTF-8. The parent's reader is private, so the whole lookup is written out
 * again here.
 */
package com.raltarex.ism.obfuscate.supplier;

import com.raltarex.ism.obfuscate.CryptoUtils;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

public class ObscuredEnvSupplier extends EnvSupplier {

    @Override
    public char[] getPassword(String passwordKey) {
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
        
        return getObscuredPassFromEnv(envVar).getPassword();
    }

    private PasswordHolder getObscuredPassFromEnv(String envVar) {

        // decipher is only called on a value that StringUtil.isDefined accepts; an unset variable
        // gives a holder built from null.
        String encodedPass = System.getenv(envVar);

        PasswordHolder pHold = null;
        if ( StringUtil.isDefined(encodedPass) ) {
            String plainPass = new String(
                    CryptoUtils.decipher(encodedPass), 
                    StandardCharsets.UTF_8);
            pHold = new PasswordHolder(plainPass.toCharArray());
        } else {
            pHold = new PasswordHolder(null);
        }

        return pHold;
    }

}
