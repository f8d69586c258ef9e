/*
 * Runs a loopback LDAP server on UnboundID's in-memory directory for the JNDI store tests, and
 * builds JNDIStore instances whose monitoring listener, log sink and audit sink do nothing but
 * record what they receive. The constructor builds the config and extends the schema, lets the
 * caller's setup adjust the config, then creates the server, adds the base and people entries, and
 * starts listening last. Tests add users with addUser, build stores with newStore, and inspect the
 * three recording lists afterwards; close stops the server.
 */
package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.ldap.jndi.JNDIStoreReplica.JNDIStoreReplicaParams;
import internal.atlaslite.jcce.ldap.jndi.util.DirType;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.schema.Schema;

/**
 * An in-memory directory on 127.0.0.1 and an ephemeral port, whose schema also knows the account
 * attributes of eDirectory, Active Directory and iPlanet; and stores over it that record what their
 * monitoring listener, log sink and audit sink receive.
 */
final class InMemoryLdap implements AutoCloseable
{
    static final String BASE = "dc=example,dc=com";
    static final String PEOPLE = "ou=people," + BASE;
    static final String ADMIN = "cn=admin," + BASE;
    static final String ADMIN_PASSWORD = "secret";

    /**
     * Account attributes added to the schema so that entries and modifications may carry them;
     * these share one syntax, and BINARY_TYPES get another.
     */
    private static final String[] STRING_TYPES = { "loginDisabled", "loginExpirationTime", "lockedByIntruder",
            "loginIntruderResetTime", "passwordExpirationTime", "loginGraceLimit", "loginGraceRemaining",
            "userAccountControl", "msDS-User-Account-Control-Computed", "lockoutTime", "accountExpires", "pwdLastSet",
            "msDS-UserPasswordExpiryTimeComputed", "sAMAccountName", "userPrincipalName", "nsAccountLock",
            "accountUnlockTime", "nsUniqueId" };
    private static final String[] BINARY_TYPES = { "GUID", "objectGUID", "objectSid", "loginAllowedTimeMap",
            "logonHours" };
    /**
     * Shared by all instances so that store and replica names stay unique within the JVM: each
     * newStore call takes one number for the store and one more per replica.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    final InMemoryDirectoryServer m_server;
    /**
     * Filled by the recording callbacks from whatever thread calls them; the synchronized wrappers
     * lock each single list call.
     */
    final List<String> m_monitorCalls = Collections.synchronizedList(new ArrayList<String>());
    final List<LogEntry> m_logEntries = Collections.synchronizedList(new ArrayList<LogEntry>());
    final List<LogEntry> m_audits = Collections.synchronizedList(new ArrayList<LogEntry>());

    /**
     * @param setup completes the server's configuration, or null
     */
    InMemoryLdap(final Consumer<InMemoryDirectoryServerConfig> setup) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // Binds as ADMIN with ADMIN_PASSWORD succeed even though no entry for ADMIN is ever added
        // to the tree.
        config.addAdditionalBindCredentials(ADMIN, ADMIN_PASSWORD);
        // Port 0 asks for an ephemeral port on the loopback address; getPort reads back the port
        // actually bound.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(),
                                                                          0, null));
        // Schema additions as one LDIF subschema entry: a user class under inetOrgPerson allowing
        // three of the added attributes, followed by one attributeTypes line per name.
        List<String> schema = new ArrayList<String>(List.of("dn: cn=schema", "objectClass: top",
                "objectClass: subschema", "cn: schema", "objectClasses: ( 1.3.6.1.4.1.32473.2.1 NAME 'user' "
                + "SUP inetOrgPerson STRUCTURAL MAY ( sAMAccountName $ userPrincipalName $ userAccountControl ) )"));
        // The pre-increment numbers types from 1: the 18 string types take 1 to 18 and the 5
        // binary types 19 to 23, while the user class sits under a separate .2.1 arc so the two
        // cannot collide.
        int oid = 0;
        for(String name : STRING_TYPES)
            schema.add("attributeTypes: ( 1.3.6.1.4.1.32473.1." + ++oid + " NAME '" + name
                    + "' SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )");
        for(String name : BINARY_TYPES)
            schema.add("attributeTypes: ( 1.3.6.1.4.1.32473.1." + ++oid + " NAME '" + name
                    + "' SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 )");
        // Merged onto the standard schema, so inetOrgPerson, domain, organizationalUnit and the
        // other stock classes stay defined.
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
                                             new Schema(new Entry(schema.toArray(new String[0])))));
        // The root DSE advertises BASE as defaultNamingContext, which the store tests read back
        // through getRootDse.
        config.setCustomRootDSEAttributes(List.of(new Attribute("defaultNamingContext", BASE)));
        // Runs after the defaults and before the server is built from the config, so a caller can
        // add interceptors or override any setting made above; null skips it.
        if(null != setup)
            setup.accept(config);
        m_server = new InMemoryDirectoryServer(config);
        // extensibleObject lets the base entry carry nsUniqueId and the binary GUID values, whose
        // double colon marks base64 in LDIF; the store reports this nsUniqueId as its identifier.
        m_server.add("dn: " + BASE, "objectClass: domain", "objectClass: extensibleObject", "dc: example",
                     "nsUniqueId: 0b1e2f30-1dd211b2", "GUID:: AAECAwQFBgcICQoLDA0ODw==",
                     "objectGUID:: AAECAwQFBgcICQoLDA0ODw==");
        m_server.add("dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people");
        // Listening starts only after both entries exist, so no client ever sees an empty tree.
        m_server.startListening();
    }

    /**
     * @return the DN of a new inetOrgPerson under PEOPLE with the password "pw-" + cn
     */
    String addUser(final String cn, final String... attributes) throws Exception
    {
        String dn = "cn=" + cn + ',' + PEOPLE;
        List<String> lines = new ArrayList<String>(List.of("dn: " + dn, "objectClass: inetOrgPerson",
                "objectClass: extensibleObject", "cn: " + cn, "sn: " + cn, "mail: " + cn + "@example.com",
                "userPassword: pw-" + cn));
        lines.addAll(List.of(attributes));
        m_server.add(lines.toArray(new String[0]));
        return dn;
    }

    int getPort()
    {
        return m_server.getListenPort();
    }

    static JNDIStoreReplicaParams params(final int port)
    {
        return new JNDIStoreReplicaParams().setHost("127.0.0.1").setPort(port).setBindTimeout(2000L)
                .setReadTimeout(3000L).setMaxConnections(4);
    }

    /**
     * A store of the directory type with one replica per port, recording into this object.
     */
    JNDIStore newStore(final DirType type, final int... ports)
    {
        // A dynamic proxy implements every listener method at once: the Object methods use
        // identity so that the proxy works as a key in sets and maps, and any other call records
        // its method name and answers TRUE where the return type is boolean, otherwise null.
        IJNDIMonitoringListener listener = (IJNDIMonitoringListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { IJNDIMonitoringListener.class },
                (proxy, method, args) ->
                {
                    switch(method.getName())
                    {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "monitor";
                        default:
                            m_monitorCalls.add(method.getName());
                            return boolean.class == method.getReturnType() ? Boolean.TRUE : null;
                    }
                });
        // Both sinks accept every level and taxonomy, so nothing is filtered out before it is
        // recorded.
        LoggingSink log = new LoggingSink()
        {
            @Override
            public boolean isLoggable(final Level level)
            {
                return true;
            }

            @Override
            public void log(final LogEntry entry)
            {
                m_logEntries.add(entry);
            }
        };
        AuditSink audit = new AuditSink()
        {
            @Override
            public boolean isAuditable(final XdasTaxonomy taxonomy, final Level level)
            {
                return true;
            }

            @Override
            public void audit(final LogEntry entry)
            {
                m_audits.add(entry);
            }
        };
        int id = IDS.incrementAndGet();
        // Example: the first newStore call in a JVM with two ports names the store store1 and its
        // replicas replica2 and replica3.
        JNDIStore store = new JNDIStore(listener, log, audit, null, "store" + id, "Store " + id, ADMIN,
                                        ADMIN_PASSWORD, type, null);
        // The replica is not kept here; the tests reach the replicas through the store's
        // getUserStoreReplicas, which lists the ones built in this loop.
        for(int port : ports)
            new JNDIStoreReplica("replica" + IDS.incrementAndGet(), null, store, params(port));
        return store;
    }

    @Override
    public void close()
    {
        // true also closes the open client connections, which is how tests make a replica lose its
        // server.
        m_server.shutDown(true);
    }
}
