package com.raltarex.tomcat.jdbc.pool;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.jdbc.pool.ConnectionPool;
import org.apache.tomcat.jdbc.pool.JdbcInterceptor;
import org.apache.tomcat.jdbc.pool.PooledConnection;

/**
 * This class is interceptor that add logging functionality to
 * pool connection object. If You activate it you can set log level to DEBUG to
 * get information about idle and active connections each time when the
 * connection is retrieved from a pool or set log level to TRACE to get
 * information about closed connection and it's stack when the connection is
 * returned to a pool.
 *
 */
public class ConnectionPoolLoggingInterceptor extends JdbcInterceptor {

    /**
     * Runs when a connection is handed out. Pool counts are logged at DEBUG and the recorded stack
     * at TRACE. Both message strings are built even when the level is off.
     */
    @Override
    public void reset(ConnectionPool parent, PooledConnection con) {
        if (parent != null) {
            getLogger().debug(
                    "Idle Conenctions: " + parent.getIdle() + " Active Connections: " + parent.getActive());
        }
        if (con != null) {
            String stack = con.getStackTrace();
            getLogger().trace(
                    "Connection obtained, stack:" + stack);
        }

    }

    @Override
    public void disconnected(ConnectionPool parent, PooledConnection con,
            boolean finalizing) {
        // Delegates before logging, so the rest of the chain sees the disconnect whatever the
        // logging does.
        super.disconnected(parent, con, finalizing);

        // Any failure while logging is caught, so closing the connection is never interrupted by
        // it.
        try {
            if (con != null) {
                String stack = con.getStackTrace();
                getLogger().trace(
                        "Connection closed, stack:" + stack);
            }
        } catch (Throwable t) {
            getLogger().error("Unexpected throwable",t);
        }
    }

    private static Log getLogger() {
        return LogFactory.getLog(ConnectionPoolLoggingInterceptor.class);
    }
}
