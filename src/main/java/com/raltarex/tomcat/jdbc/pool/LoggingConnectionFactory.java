/*
 * DBCP2 connection factory that adds optional logging to connection creation. The parent creates
 * each connection. When this class's java.util.logging logger is enabled for FINE, a record naming
 * the connection is logged with a new Exception attached, so the creating call stack appears in
 * the log.
 */
package com.raltarex.tomcat.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp2.DataSourceConnectionFactory;

/**
 * This class is intended to print stack trace for any created connection if
 * logging level of logger is set to FINE
 *
 */
public class LoggingConnectionFactory extends DataSourceConnectionFactory {
    public LoggingConnectionFactory(final DataSource dataSource) {
        super(dataSource);
    }

    public LoggingConnectionFactory(final DataSource dataSource,
            final String userName, final char[] userPassword) {
        super(dataSource, userName, userPassword);
    }

    public LoggingConnectionFactory(final DataSource dataSource,
            final String userName, final String userPassword) {
        super(dataSource, userName, userPassword);
    }

    @Override
    public Connection createConnection() throws SQLException {
        Connection connection = super.createConnection();

        // The check skips building the message and the Exception when FINE is off, since capturing
        // a stack trace is costly.
        if(getLogger().isLoggable(Level.FINE)){
            getLogger().log(Level.FINE, "Created connection" + connection, new Exception("Logging connection creation"));            
        }

        return connection;
    }

    private Logger getLogger() {
        // The logger name follows the runtime class, so a subclass logs under its own name.
        return Logger.getLogger(getClass().getName());
    }
}
