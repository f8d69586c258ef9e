/*
 * Registers each of three custom DataSource factories twice as context resources in an embedded
 * Tomcat with naming enabled, once with the correct password enciphered and once with a wrong one
 * enciphered, then looks them up through java:comp/env and runs a query. A held H2 connection
 * keeps the in-memory database alive while the class runs. Other tests call the factories directly
 * with a foreign Reference, and they capture java.util.logging output from the pool interceptor
 * and the logging connection factory through a temporary handler.
 */
package com.raltarex.tomcat.jdbc.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltarex.ism.obfuscate.CryptoUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.naming.ContextBindings;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The three factories as the factory of context resources in an embedded Tomcat, looked up from
 * java:comp/env over an H2 in-memory database whose password is "db-secret"; the pool logging.
 */
class DataSourceFactoryTest
{
    /**
     * An H2 in-memory URL: the database lives only while at least one connection to it is open,
     * which s_holder provides.
     */
    private static final String URL = "jdbc:h2:mem:factories";
    private static final String PASSWORD = "db-secret";

    @TempDir
    static Path s_dir;
    private static Connection s_holder;
    private static Tomcat s_tomcat;
    private static Context s_context;

    @BeforeAll
    static void startTomcat() throws Exception
    {
        // H2 delays each failed log-in, longer after each failure
        System.setProperty("h2.delayWrongPasswordMin", "0");
        // This first connection creates the database with user sa and this password, and holding
        // it open keeps the database from being dropped between lookups.
        s_holder = DriverManager.getConnection(URL, "sa", PASSWORD);
        s_tomcat = new Tomcat();
        s_tomcat.setBaseDir(s_dir.toString());
        s_tomcat.enableNaming();
        s_context = s_tomcat.addContext("", s_dir.toString());
        // This adds six resources: each factory class with the correct password and with "wrong".
        // The Hikari factory names its URL property jdbcUrl, and the other two use url.
        for ( String password : new String[] { PASSWORD, "wrong" } )
        {
            addResource("dbcp", CustomBasicDataSourceFactory.class, "url", password);
            addResource("hikari", CustomHikariDataSourceFactory.class, "jdbcUrl", password);
            addResource("tomcat", CustomDatasourceFactory.class, "url", password);
        }
        s_tomcat.start();
    }

    private static void addResource(final String name, final Class<?> factory, final String urlName,
            final String password)
    {
        ContextResource resource = new ContextResource();
        // The good resources are shared singletons that Tomcat closes through close(). The wrong
        // ones are not singletons, so each lookup asks the factory again.
        if ( password.equals(PASSWORD) )
        {
            resource.setName("jdbc/" + name);
            resource.setCloseMethod("close");
        }
        else
        {
            resource.setName("jdbc/" + name + "-wrong");
            resource.setSingleton(false);
        }
        resource.setType(DataSource.class.getName());
        resource.setProperty("factory", factory.getName());
        resource.setProperty("driverClassName", "org.h2.Driver");
        resource.setProperty(urlName, URL);
        resource.setProperty("username", "sa");
        // The password is stored enciphered, so a connection succeeds only if the factory
        // deciphers it before the pool hands it to H2.
        resource.setProperty("password", CryptoUtils.encipher(password.getBytes(StandardCharsets.UTF_8)));
        s_context.getNamingResources().addResource(resource);
    }

    @AfterAll
    static void stopTomcat() throws Exception
    {
        s_tomcat.stop();
        s_tomcat.destroy();
        s_holder.close();
        // enableNaming set these two JNDI system properties; clearing them keeps later test
        // classes in the same JVM from picking up Tomcat's naming.
        System.clearProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY);
        System.clearProperty(javax.naming.Context.URL_PKG_PREFIXES);
    }

    private static void query(final String name) throws Exception
    {
        // java:comp/env resolves only on a thread bound to the context; the finally unbinds even
        // when the lookup or query fails, so the next call starts unbound.
        ContextBindings.bindThread(s_context, s_context.getNamingToken());
        try ( Connection connection = ((DataSource) new InitialContext().lookup("java:comp/env/jdbc/" + name))
                .getConnection(); ResultSet result = connection.createStatement().executeQuery("SELECT 42") )
        {
            result.next();
            assertEquals(42, result.getInt(1));
        }
        finally
        {
            ContextBindings.unbindThread(s_context, s_context.getNamingToken());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "dbcp", "hikari", "tomcat" })
    void resourceWithEncipheredPasswordConnects(final String name) throws Exception
    {
        query(name);
        // The failure may be wrapped by the naming or pool layer, so the loop walks to the root
        // cause. That root cause must be an SQLException with the standard state 28000 for a
        // rejected login, which shows that the deciphered wrong password reached the driver.
        Throwable e = assertThrows(Exception.class, () -> query(name + "-wrong"));
        while ( e.getCause() != null )
        {
            e = e.getCause();
        }
        assertEquals("28000", ((SQLException) e).getSQLState(), e.toString());
    }

    @Test
    void referenceOfAnotherClassGivesNull() throws Exception
    {
        for ( ObjectFactory factory : new ObjectFactory[] { new CustomBasicDataSourceFactory(),
                new CustomHikariDataSourceFactory(), new CustomDatasourceFactory() } )
        {
            // A Reference for String, rather than for a DataSource, makes each factory return null
            // instead of throwing.
            assertNull(factory.getObjectInstance(new Reference(String.class.getName()), null, null, null));
        }
    }

    @Test
    void interceptorLogsCountsAndStacks() throws Throwable
    {
        PoolProperties properties = new PoolProperties();
        properties.setUrl(URL);
        properties.setUsername("sa");
        properties.setPassword(PASSWORD);
        properties.setDriverClassName("org.h2.Driver");
        // The interceptor is attached by class name, and logAbandoned is on; the second captured
        // record is expected to hold a stack trace through this test class.
        properties.setJdbcInterceptors(ConnectionPoolLoggingInterceptor.class.getName());
        properties.setLogAbandoned(true);
        org.apache.tomcat.jdbc.pool.DataSource pool = new org.apache.tomcat.jdbc.pool.DataSource(properties);
        List<LogRecord> records = capture(ConnectionPoolLoggingInterceptor.class.getName(), Level.FINEST, () ->
        {
            pool.getConnection();
            pool.close(true);
        });
        // There are three records: a FINE count after the borrow, a FINER stack, then a closing
        // stack from pool.close(true). With the pool's default initial size of 10, borrowing one
        // connection leaves 9 idle and 1 active.
        assertEquals(3, records.size());
        assertEquals(Level.FINE, records.get(0).getLevel());
        assertEquals("Idle Conenctions: 9 Active Connections: 1", records.get(0).getMessage());
        assertEquals(Level.FINER, records.get(1).getLevel());
        assertTrue(records.get(1).getMessage().contains(getClass().getName()), records.get(1).getMessage());
        assertTrue(records.get(2).getMessage().startsWith("Connection closed, stack:java.lang.Exception"));
    }

    @Test
    void loggingConnectionFactoryLogsCreationAtFine() throws Throwable
    {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(URL);
        LoggingConnectionFactory factory = new LoggingConnectionFactory(dataSource, "sa", PASSWORD);
        // The thrown element is a marker whose stack starts inside the factory, so frame 1 is the
        // caller, here the lambda body compiled into this class.
        List<LogRecord> fine = capture(LoggingConnectionFactory.class.getName(), Level.FINE,
                () -> factory.createConnection().close());
        assertEquals(1, fine.size());
        assertEquals(Level.FINE, fine.get(0).getLevel());
        assertTrue(fine.get(0).getMessage().startsWith("Created connection"));
        assertEquals(getClass().getName(), fine.get(0).getThrown().getStackTrace()[1].getClassName());
        // At INFO nothing is captured, so creating a connection logs nothing above FINE.
        assertTrue(capture(LoggingConnectionFactory.class.getName(), Level.INFO,
                () -> factory.createConnection().close()).isEmpty());
    }

    private static List<LogRecord> capture(final String loggerName, final Level level, final Executable action)
            throws Throwable
    {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler()
        {
            @Override
            public void publish(final LogRecord record)
            {
                records.add(record);
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        // The handler accepts every level, so the logger's own level alone decides what is
        // captured.
        handler.setLevel(Level.ALL);
        Logger logger = Logger.getLogger(loggerName);
        Level old = logger.getLevel();
        logger.setLevel(level);
        logger.addHandler(handler);
        try
        {
            action.execute();
        }
        finally
        {
            // The handler and the old level are restored even when the action throws, so later
            // tests see the logger unchanged.
            logger.removeHandler(handler);
            logger.setLevel(old);
        }
        return records;
    }
}
