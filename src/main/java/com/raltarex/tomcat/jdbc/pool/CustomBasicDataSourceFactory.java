/*
 * JNDI object factory for DBCP2 data sources whose password attribute is stored ciphered.
 * getObjectInstance accepts only a Reference for javax.sql.DataSource and initialises the crypto
 * module from system properties. It then builds a copy of the reference in which the password
 * address holds its deciphered text, while every other address is carried over in its original
 * order. The copy goes to the DBCP2 factory, so the stored reference keeps its ciphered value.
 */
package com.raltarex.tomcat.jdbc.pool;

import com.raltarex.ism.obfuscate.CryptoUtils;
import com.raltarex.ism.obfuscate.init.CryptoEncryptInit;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;

public class CustomBasicDataSourceFactory extends BasicDataSourceFactory {
    private static final String PROP_PASSWORD = "password";
    
    public CustomBasicDataSourceFactory() {
    }

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
            Hashtable<?, ?> environment) throws SQLException {
        //Validate object
        if (obj == null || (!(obj instanceof Reference))) {
            // Under the ObjectFactory contract, returning null means this factory cannot create an
            // object for obj.
            return null;
        }
        
        //Check is this Data source reference
        Reference ref = (Reference) obj;
        String refClassName = ref.getClassName();
        if ( !refClassName.equals(DataSource.class.getName()) )
        {
            // For any other class name the crypto module is never initialised.
            return null;
        }
        
        // Init crypto module from system properties
        CryptoEncryptInit.fromSystemProps();
       
        // Prepare Reference copy with deciphered password
        Reference newRef = new Reference(refClassName, ref.getFactoryClassName(),
                ref.getFactoryClassLocation());
        for ( int i = 0; i < ref.size(); i++ )
        {
            RefAddr current = ref.get(i);
            String currentType = current.getType();
            // Only the password property is deciphered
            if ( PROP_PASSWORD.equals( currentType ))
            {
                String content = (String)current.getContent();
                String password = new String(CryptoUtils.decipher(content));
                StringRefAddr pswdAddr = new StringRefAddr(currentType, password);
                newRef.add(pswdAddr);
            } else {
                newRef.add(current);
            }           
        }

        return super.getObjectInstance(newRef, name, nameCtx, environment);
    }
}
