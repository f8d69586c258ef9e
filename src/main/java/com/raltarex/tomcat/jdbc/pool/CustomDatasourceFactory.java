/*
 * Tomcat JDBC pool factory that initialises the crypto module, deciphers the password property and
 * then hands the properties to the standard factory.
 */
package com.raltarex.tomcat.jdbc.pool;

import com.raltarex.ism.obfuscate.CryptoUtils;
import com.raltarex.ism.obfuscate.init.CryptoEncryptInit;

import java.util.Properties;

import javax.naming.Context;
import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;

public class CustomDatasourceFactory extends DataSourceFactory {

    public CustomDatasourceFactory() {
    }

    @Override
    public DataSource createDataSource(Properties properties, Context context,
            boolean xa) throws Exception {

        // Init crypto module from system properties
        CryptoEncryptInit.fromSystemProps();

        String val = properties.getProperty("password");
        // A null or empty password is passed through unchanged.
        if (val != null && val.length() > 0) {
            // The caller's Properties object is changed in place, so it holds the plain password
            // after this call.
            properties.replace("password", new String(CryptoUtils.decipher(val)));
        }
        return super.createDataSource(properties, context, xa);
    }
}
