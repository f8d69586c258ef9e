/*
 * Variant of the file supplier whose property values are ciphered. The inherited constructor still
 * finds and loads the file named by the system property. getPassword fetches the value through the
 * inherited getValue, runs it through CryptoUtils.decipher and reads the bytes as UTF-8.
 */
package com.raltarex.ism.obfuscate.supplier;

import com.raltarex.ism.obfuscate.CryptoUtils;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

public class ObscuredFileSupplier extends FileSupplier {
    

    /**
     * The implicit super() call does all of the file loading, so construction throws
     * IllegalArgumentException on a missing or unreadable file, just as the parent does.
     */
    public ObscuredFileSupplier() {
    }

    @Override
    public char[] getPassword(String passwordKey) {
        if ( !StringUtil.isDefined(passwordKey) )
        {
            String message = getBundle().getString("PASSKEY_NOT_NULL");
            throw new IllegalArgumentException(message);           
        }
        
        switch ( passwordKey )
        {
            case "com.microfocus.ism.master-storepass":
            case "com.microfocus.ism.master-keypass":
                return readObscuredPassFromProps(passwordKey).getPassword();                
            default:
                String message = MessageFormat.format(getBundle()
                                                .getString("PASSKEY_UNKNONW"),
                                passwordKey);
                throw new IllegalArgumentException(message);
        }
    }
    
    private PasswordHolder readObscuredPassFromProps(String passKey)
    {
        String encodedPass = getValue(passKey);               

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
