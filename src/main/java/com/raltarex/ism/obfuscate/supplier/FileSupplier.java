/*
 * Resolves the same two password keys as the environment-based supplier, but reads them from a
 * properties file whose path is given by a system property. The constructor finds the file and
 * loads all of its entries into a map once, so an existing instance does not see later edits to
 * the file. getPassword checks the key, and readPassFromProps Base64-decodes the stored value as
 * UTF-8 text into a PasswordHolder. getValue gives subclasses access to the loaded map so they can
 * decode values their own way.
 */
package com.raltarex.ism.obfuscate.supplier;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.codec.binary.Base64;

public class FileSupplier {

    /**
     * This property contain the path to the file containing all kind of password in Base64 form.
     * <p>The file must exist, otherwise an exception is thrown.</p>
     */
    public static final String PROP_ISM_MASTER_PASSFILE = "com.microfocus.ism.master-pass-file";
    
    private File                m_passFile;
    private Map<String, String> m_properties;
    
    public FileSupplier()
    {
        // m_passFile must be set before readProps runs, because readProps opens that field; keep
        // these two assignments in this order.
        m_passFile = getPropFile(System.getProperty(PROP_ISM_MASTER_PASSFILE));
        m_properties = readProps();
    }
    
    public char[] getPassword(String passwordKey)
    {
        if ( !StringUtil.isDefined(passwordKey) )
        {
            String message = getBundle().getString("PASSKEY_NOT_NULL");
            throw new IllegalArgumentException(message);           
        }
        
        switch ( passwordKey )
        {
            case "com.microfocus.ism.master-storepass":
            case "com.microfocus.ism.master-keypass":
                return readPassFromProps(passwordKey).getPassword();                
            default:
                String message = MessageFormat.format(getBundle()
                                                .getString("PASSKEY_UNKNONW"),
                                passwordKey);
                throw new IllegalArgumentException(message);
        }
    }    
    
    /**
     * Throws IllegalArgumentException when the system property is unset or the path does not
     * exist. A path that exists but is a directory passes here and fails later in readProps,
     * because FileInputStream cannot open it.
     */
    private File getPropFile(String passFileName)
    {
        if(passFileName == null)
        {
            String message = getBundle().getString("FILE_NOT_NULL");
            throw new IllegalArgumentException(message);
        }
        
        File passFile = new File(passFileName);
        
        if(!passFile.exists())
        {
            String message = MessageFormat.format(getBundle()
                            .getString("FILE_NOT_EXIST")
                            , passFile.getAbsolutePath());
            throw new IllegalArgumentException(message);
        }
        
        return passFile;
    }
    
    /**
     * Copies every entry of the loaded Properties into a string map keyed by property name. For
     * example, a line holding the key-pass key maps that name to its encoded value. Any
     * IOException becomes IllegalArgumentException with the bundle's NO_READ_PROPS text.
     */
    private Map<String, String> readProps()
    {
        Map<String, String> properties = new HashMap<>();
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(m_passFile)){
            props.load(in);
            props.forEach((key, value)-> {
                properties.put(key.toString(), value.toString());
            });
            
            return properties;
        } catch (IOException e) {
            String message = getBundle().getString("NO_READ_PROPS");
            throw new IllegalArgumentException(message);
        }
    }
    
    protected String getValue(String key)
    {
        return m_properties.get(key);
    }
    
    private PasswordHolder readPassFromProps(String passKey)
    {
        // A key that is absent from the file gives null here, and so a holder built from null
        // rather than an exception.
        String encodedPass = getValue(passKey);               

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
