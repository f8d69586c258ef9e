/*
 * Tests JNDIStore and its replicas against InMemoryLdap: pooling and shutdown, binds, searches and
 * reads, writes, schema access, failover when a server stops, and how socket timeouts and lost
 * connections map to the store's exception types. Each test starts with a fresh server holding
 * alice and bob, and an iPlanet-type store whose two replicas both point at that server. An
 * interceptor on the server refuses root DSE searches while m_refuseRootDse is set and delays
 * searches under ou=slow, so tests can cause these failures on demand. After each test the store
 * is shut down, the JVM-wide JNDIConnectionList is emptied, and the server is closed.
 */
package internal.atlaslite.jcce.ldap.jndi;

import static internal.atlaslite.jcce.ldap.jndi.InMemoryLdap.BASE;
import static internal.atlaslite.jcce.ldap.jndi.InMemoryLdap.PEOPLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.datasource.SimpleWritableDataSource;
import internal.atlaslite.jcce.ldap.jndi.util.DirType;
import internal.atlaslite.jcce.store.StorageCache;

import java.io.StringWriter;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

/**
 * The store's jobs against an in-memory directory reached through the JDK's JNDI LDAP provider.
 */
class JNDIStoreTest
{
    private InMemoryLdap m_ldap;
    private JNDIStore m_store;
    private String m_alice;
    /**
     * Volatile because the test thread writes it while the server's request threads read it inside
     * the interceptor.
     */
    private volatile boolean m_refuseRootDse;

    @BeforeEach
    void start() throws Exception
    {
        m_ldap = new InMemoryLdap(config -> config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor()
        {
            @Override
            public void processSearchRequest(final InMemoryInterceptedSearchRequest request) throws LDAPException
            {
                // An empty base DN is the root DSE search; UNAVAILABLE makes that read fail while
                // the flag is set.
                if(m_refuseRootDse && request.getRequest().getBaseDN().isEmpty())
                    throw new LDAPException(ResultCode.UNAVAILABLE);
                // A search under "ou=slow" answers after the replicas' read timeout.
                if(request.getRequest().getBaseDN().startsWith("ou=slow"))
                    sleep(3500L);
            }
        }));
        m_alice = m_ldap.addUser("alice");
        m_ldap.addUser("bob");
        // Two replicas on the same port, so the store has two pools against one server.
        m_store = m_ldap.newStore(DirType.IPLANET, m_ldap.getPort(), m_ldap.getPort());
    }

    @AfterEach
    void stop()
    {
        // Shutdown is always two steps, initiate and then shutdown, the same order the tests use
        // when they check isReadyForShutdown between them.
        m_store.initiateShutdown();
        m_store.shutdown();
        // The connection list is shared by every store in the JVM; emptying it here keeps one
        // test's connections out of the next.
        JNDIConnectionList.cleanupIfNecessary();
        m_ldap.close();
    }

    private static void sleep(final long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            // Restores the interrupt flag instead of swallowing it, so code further up can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Threads running the JDK LDAP provider's connection code; a thread with several matching
     * frames is added once per frame, which only repeats its join.
     */
    private static List<Thread> ldapConnectionThreads()
    {
        List<Thread> threads = new ArrayList<Thread>();
        for(Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for(StackTraceElement frame : thread.getValue())
                if(frame.getClassName().startsWith("com.sun.jndi.ldap.Connection"))
                    threads.add(thread.getKey());
        return threads;
    }

    @Test
    void replicasLoadAndShutdownLeaveNoConnectionOrThread() throws Exception
    {
        // A replica without a host is refused, and the store does not keep it.
        assertThrows(InvalidParameterException.class, () -> new JNDIStoreReplica("nohost", null, m_store,
                InMemoryLdap.params(m_ldap.getPort()).setHost(null)));
        assertEquals(2, m_store.getUserStoreReplicas().size());
        // A URI without a port takes the port of its scheme.
        assertEquals(636, new JNDIStoreReplica.JNDIStoreReplicaParams().setConnection("ldaps://ldap1").getPort());
        assertEquals(389, new JNDIStoreReplica.JNDIStoreReplicaParams().setConnection("ldap://ldap1").getPort());
        assertTrue(m_store.buildString(new StringBuilder(), 0).length() > 0);
        JNDIStoreReplica replica = m_store.getUserStoreReplicas().iterator().next();
        // A failed root DSE read is not kept: the next call reads again.
        m_refuseRootDse = true;
        // While the read is refused, getRootDse returns an empty map rather than throwing.
        assertEquals(Map.of(), replica.getRootDse());
        m_refuseRootDse = false;
        assertEquals(List.of(BASE), new ArrayList<String>(replica.getRootDse().get("defaultNamingContext")));
        // The root DSE's connection is back in its pool.
        assertEquals(List.of(0, 0), new ArrayList<Integer>(m_store.getLoad()));

        // A connection out holds the shutdown back.
        JNDIConnection out = replica.getAdminConnection();
        // An admin connection that is out counts as load 1 on its replica.
        assertEquals(1, replica.getReplicaLoad());
        m_store.initiateShutdown();
        assertFalse(m_store.isReadyForShutdown());
        replica.putConnection(out);
        assertTrue(m_store.isReadyForShutdown());
        m_store.shutdown();
        assertTrue(m_store.isShutdown());

        JNDIConnectionList list = JNDIConnectionList.getInstance();
        // Shutting the store down leaves its connections in the shared list; only
        // cleanupIfNecessary empties it.
        assertTrue(list.size() > 0);
        JNDIConnectionList.cleanupIfNecessary();
        assertEquals(0, list.size());
        // Each reader thread gets up to 2 s to end after its connection is closed; after that none
        // may remain.
        for(Thread thread : ldapConnectionThreads())
            thread.join(2000L);
        assertEquals(List.of(), ldapConnectionThreads());
    }

    @Test
    void authenticateUserPassesOrNamesTheFailure() throws Exception
    {
        StorageCache cache = new StorageCache();
        m_store.authenticateUser(m_alice, "pw-alice", cache);
        // The second bind reuses the idle user connection.
        m_store.authenticateUser(m_alice, "pw-alice", cache);
        // The monitoring proxy's record shows the second bind rebinding a pooled user connection.
        assertTrue(m_ldap.m_monitorCalls.contains("createdUserConnectionReservationRebind"));
        assertThrows(JNDIExceptionIncorrectPassword.class, () -> m_store.authenticateUser(m_alice, "wrong", cache));
        // An empty password is refused as incorrect, just like a wrong one.
        assertThrows(JNDIExceptionIncorrectPassword.class, () -> m_store.authenticateUser(m_alice, "", cache));

        m_store.setUserConnectionRebindAllowed(false);
        m_store.authenticateUser(m_alice, "pw-alice", cache);
        assertTrue(m_ldap.m_monitorCalls.contains("userConnectionsInvalidatedForReBindDisallowed"));
        // Admin reads keep working after the user connections have been invalidated.
        assertEquals("alice", m_store.getObject(m_alice, List.of("cn"), cache).getAttributes().get("cn").get());
    }

    @Test
    void searchAndRead() throws Exception
    {
        StorageCache cache = new StorageCache();
        // The base is a domain and people an organizationalUnit, so only alice and bob match.
        Iterator<SearchResult> found = m_store.doAdminSearch(BASE, "(objectClass=inetOrgPerson)", List.of("mail"),
                                                             SearchControls.SUBTREE_SCOPE, cache);
        List<String> names = new ArrayList<String>();
        found.forEachRemaining(result -> names.add(result.getNameInNamespace()));
        assertEquals(2, names.size());
        assertTrue(names.contains(m_alice));

        int count = 0;
        // With a null attribute list, mail still comes back; only bob matches cn=b* one level
        // below PEOPLE.
        for(SearchResult result : m_store.doAdminSearchEx(PEOPLE, "(cn=b*)", null, SearchControls.ONELEVEL_SCOPE,
                                                          cache))
        {
            assertEquals("bob@example.com", result.getAttributes().get("mail").get());
            count++;
        }
        assertEquals(1, count);
        // A missing base is no hit.
        assertFalse(m_store.doAdminSearch("ou=missing," + BASE, "(cn=*)", null, SearchControls.SUBTREE_SCOPE, cache)
                .hasNext());

        SearchResult alice = m_store.getObject(m_alice, List.of("mail", "sn"), cache);
        // Only the two requested attributes come back.
        assertEquals(2, alice.getAttributes().size());
        SimpleWritableDataSource data = new SimpleWritableDataSource(m_alice, null);
        // The data-source form copies the entry's values into data; SN is found there even though
        // the entry spells it sn.
        m_store.getObject(m_alice, null, data, cache);
        assertEquals(List.of("alice"), data.getValues("SN"));

        Collection<? extends SimpleWritableDataSource> children =
                m_store.getChildren(PEOPLE, List.of("cn"), "inetOrgPerson", cache);
        // Both people match inetOrgPerson, and each child's category is that class name.
        assertEquals(2, children.size());
        assertEquals("inetOrgPerson", children.iterator().next().getCategory());
        assertEquals(0, m_store.getChildren(PEOPLE, null, "groupOfNames", cache).size());
    }

    @Test
    void write() throws Exception
    {
        StorageCache cache = new StorageCache();
        List<Map.Entry<String, List<Object>>> attributes = List.of(
                Map.entry("objectClass", List.of("inetOrgPerson")), Map.entry("sn", List.of("Carol")),
                Map.entry("mail", List.of()));
        // mail with an empty value list is passed to the create, and the create still succeeds.
        m_store.createObject(PEOPLE, "cn=carol", attributes, cache);
        assertThrows(JNDIExceptionDuplicateName.class, () -> m_store.createObject(PEOPLE, "cn=carol", attributes,
                                                                                  cache));
        String carol = "cn=carol," + PEOPLE;
        m_store.modifyAttribute(carol, "mail", "carol@example.com", cache);
        // A list value is stored as one value per element, which gives two telephone numbers.
        m_store.modifyAttribute(carol, "telephoneNumber", List.of("1", "2"), cache);
        // An empty value list removes mail, as the read below shows.
        m_store.modifyAttributes(carol, List.of(Map.entry("description", List.of("d")),
                                                Map.entry("mail", List.<Object>of())), cache);
        SearchResult read = m_store.getObject(carol, null, cache);
        assertEquals(2, read.getAttributes().get("telephoneNumber").size());
        assertEquals("d", read.getAttributes().get("description").get());
        assertEquals(null, read.getAttributes().get("mail"));
        assertThrows(JNDIExceptionNameNotFound.class,
                     () -> m_store.modifyAttribute("cn=nobody," + PEOPLE, "mail", "x", cache));
        // A schema violation is a plain JNDIException.
        JNDIException violation = assertThrows(JNDIException.class,
                () -> m_store.modifyAttribute(carol, "noSuchAttribute", "x", cache));
        assertEquals(JNDIException.class, violation.getClass());
        m_store.deleteObject(carol, cache);
        assertThrows(JNDIExceptionNameNotFound.class, () -> m_store.getObject(carol, null, cache));
    }

    @Test
    void schemaIdentitySchemaAndStoreIdentifier() throws Exception
    {
        // Both an empty DN and a user's DN lead to the schema.
        assertNotNull(m_store.getSchema("").getObjectClass("inetOrgPerson"));
        assertTrue(m_store.getSchema(m_alice).getAttributeNames("inetOrgPerson").contains("telephoneNumber"));
        // For the iPlanet type, uid is among the identity schema's user attributes.
        assertTrue(m_store.getIdentitySchema(null).getUserAttributeNames().contains("uid"));
        // The identifier is the base entry's nsUniqueId set in InMemoryLdap.
        assertEquals("0b1e2f30-1dd211b2", m_store.getStoreIdentifier());
    }

    @Test
    void stoppedReplicaIsSkippedAndMonitoringLogAndAuditReceiveIt() throws Exception
    {
        // The second server has its own alice at the same DN with the same password, so it can
        // answer once the first server stops.
        try(InMemoryLdap second = new InMemoryLdap(null))
        {
            second.addUser("alice");
            JNDIStore store = m_ldap.newStore(DirType.IPLANET, m_ldap.getPort(), second.getPort());
            try
            {
                JNDIStoreReplica first = store.getUserStoreReplicas().iterator().next();
                // A second idle connection stays in the pool when the first fails: the restart audits it.
                JNDIConnection idle = first.getAdminConnection();
                first.putConnection(first.getAdminConnection());
                first.putConnection(idle);
                StorageCache cache = new StorageCache();
                // Puts the first replica's id under the store's id in the cache; the search below
                // then goes to that replica, as its restart shows.
                cache.putItem(store.getId(), first.getId());
                m_ldap.m_server.shutDown(true);

                Iterator<SearchResult> found = store.doAdminSearch(BASE, "(cn=alice)", null,
                                                                   SearchControls.SUBTREE_SCOPE, cache);
                // The search still finds alice, through the second replica.
                assertTrue(found.hasNext());
                assertTrue(first.isBeingRestarted());
                assertTrue(first.isShutdown());
                // A restarting replica reports load Integer.MAX_VALUE and an empty root DSE.
                assertEquals(Integer.MAX_VALUE, first.getReplicaLoad());
                assertEquals(Map.of(), first.getRootDse());
                // The bind goes through on the second server, which holds the same DN.
                store.authenticateUser(m_alice, "pw-alice", cache);

                // Retires the shared list's connections before the recorded calls are checked.
                JNDIConnectionList.getInstance().retire(false);
                assertTrue(m_ldap.m_monitorCalls.containsAll(List.of("beginReplicaRestart", "searchFailure",
                        "searchDuration", "createConnectionDuration", "replicaConsideredForConnection",
                        "connectionCountsOverview")));
                // The audit sink received a LostConnection entry and the log a Base context
                // message.
                assertTrue(m_ldap.m_audits.stream().anyMatch(audit -> audit.toString().contains("LostConnection")));
                assertTrue(m_ldap.m_logEntries.stream().anyMatch(entry -> entry.toString().contains("Base context")));

                StringWriter xml = new StringWriter();
                XMLStreamWriter writer = XMLOutputFactory.newFactory().createXMLStreamWriter(xml);
                store.toXml(writer);
                writer.close();
                // The XML shows the store restarting with a closed connection pool, and
                // buildString still lists the second replica's port.
                assertTrue(xml.toString().matches("<UserStore id=\"store\\d+\".*inRestart=\"true\".*"
                        + "<ConnectionPool open=\"false\".*</UserStore>"), xml.toString());
                assertTrue(store.buildString(new StringBuilder(), 0).toString().contains("Port: " + second.getPort()));
            }
            finally
            {
                // The extra store is shut down even when an assertion fails, so stop() does not
                // inherit it.
                store.initiateShutdown();
                store.shutdown();
            }
        }
    }

    @Test
    void fullPoolMakesRoomThenWaitsThenGivesUp() throws Exception
    {
        JNDIStoreReplica replica = m_store.getUserStoreReplicas().iterator().next();
        // 100 for both reservation waits, so the refused request below gives up quickly.
        replica.setWaitReservationTimeouts(100L, 100L);
        // One idle user connection from alice's bind sits in the pool before the admin requests
        // begin.
        replica.putConnection(replica.getUserConnection(m_alice, "pw-alice"));
        List<JNDIConnection> out = new ArrayList<JNDIConnection>();
        // params caps each replica at 4 connections, and the idle user connection already holds
        // one place.
        for(int i = 0; i < 4; i++)
            out.add(replica.getAdminConnection());
        // The fourth took the place of the idle user connection.
        assertTrue(m_ldap.m_monitorCalls.contains("userConnectionInvalidatedForPendingAdminWait"));
        // A fifth request waits out the reservation timeout and gets null.
        assertEquals(null, replica.getAdminConnection());
        assertTrue(m_ldap.m_monitorCalls.contains("adminConnectionReservationWaitExpired"));
        for(JNDIConnection connection : out)
            replica.putConnection(connection);
        // The last connection put back is the one handed out again, reused from the pool rather
        // than newly created.
        assertEquals(out.get(3), replica.getAdminConnection());
        assertTrue(m_ldap.m_monitorCalls.contains("createdAdminConnectionReservationExisting"));
    }

    @Test
    void connectionMapsCommunicationAndTimeoutFailures() throws Exception
    {
        JNDIStoreReplica replica = m_store.getUserStoreReplicas().iterator().next();
        JNDIConnection connection = replica.getAdminConnection();
        try
        {
            // The ou=slow interceptor sleeps 3500, past the 3000 read timeout; the store maps this
            // to JNDIExceptionSocketTimeout and marks the connection invalidated.
            assertThrows(JNDIExceptionSocketTimeout.class,
                         () -> connection.getObject("ou=slow," + BASE, null, null, 0));
            assertTrue(connection.getInvalidatedInterval() > 0);
            JNDIConnection other = replica.getAdminConnection();
            replica.putConnection(other);
            // Once the server stops, a pooled connection's read fails with
            // JNDIExceptionCommunication.
            m_ldap.m_server.shutDown(true);
            assertThrows(JNDIExceptionCommunication.class, () -> other.getObject(BASE, null, null, 0));
            // A pool that cannot reach its server restarts its replica.
            assertThrows(JNDIExceptionCommunication.class,
                         () -> replica.getUserConnection(m_alice, "pw-alice"));
            assertTrue(replica.isBeingRestarted());
        }
        finally
        {
            // The first connection is put back so that stop() can shut the store down, since a
            // connection that is out holds shutdown back.
            replica.putConnection(connection);
        }
    }
}
