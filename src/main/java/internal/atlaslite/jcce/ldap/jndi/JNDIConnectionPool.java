package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The connections of one replica: admin connections bound as the store's administrator and user
 * connections bound as the users they authenticate, together at most the replica's maximum. An idle
 * admin connection is reused; an idle user connection is rebound to the next user when the store
 * allows it. A connection that is invalid, idle past the store's idle timeout or returned to a closed
 * pool is dropped and left to {@link JNDIConnectionList} to close. When the pool is full a request
 * waits for a connection to come back, up to its wait timeout.
 */
public class JNDIConnectionPool implements IJNDIXML
{
    /** Default wait, in milliseconds, for a connection of a full pool. */
    private static final long WAIT_RESERVATION_TIMEOUT_DEFAULT = 5000L;

    private final JNDIStore m_userStore;

    private final JNDIStoreReplica m_replica;

    private final int m_maxConnections;

    private final String m_socketFactoryClassname;

    private final String m_secureSocketFactoryClassname;

    private final Deque<JNDIConnection> m_idleAdmin = new ArrayDeque<JNDIConnection>();

    private final Deque<JNDIConnection> m_idleUser = new ArrayDeque<JNDIConnection>();

    private final Collection<JNDIConnection> m_inUse = new ArrayList<JNDIConnection>();

    /** Connections being created; they count towards the maximum. */
    private int m_reserved;

    /** Requests waiting for a connection. */
    private int m_waiting;

    /** Waiting requests beyond which a request does not wait; zero for no limit. */
    private int m_skipCount;

    /** Authenticated user connections held for this replica, added to its load. */
    private int m_referenceCount;

    private long m_adminWaitTimeout = WAIT_RESERVATION_TIMEOUT_DEFAULT;

    private long m_userWaitTimeout = WAIT_RESERVATION_TIMEOUT_DEFAULT;

    private boolean m_open;

    private boolean m_shutdown;

    /**
     * A closed pool; {@link #open} opens it.
     * @param store the store
     * @param replica the replica whose connections these are
     * @param maxConnections the most connections at once
     * @param socketFactoryClassname the socket factory for plain connections, or null
     * @param secureSocketFactoryClassname the socket factory for SSL and StartTLS, or null
     */
    public JNDIConnectionPool(final JNDIStore store, final JNDIStoreReplica replica, final int maxConnections,
                              final String socketFactoryClassname, final String secureSocketFactoryClassname)
    {
        m_userStore = store;
        m_replica = replica;
        m_maxConnections = maxConnections;
        m_socketFactoryClassname = socketFactoryClassname;
        m_secureSocketFactoryClassname = secureSocketFactoryClassname;
    }

    /**
     * Open the pool by connecting one admin connection.
     * @param restart true when a restart reopens the pool
     * @return true if the pool is open
     */
    public boolean open(final boolean restart, final LogMessageBuilder builder, final int indent)
    {
        synchronized(this)
        {
            if(m_open || m_shutdown)
                return m_open;
            m_reserved++;
        }
        JNDIConnection connection = new JNDIConnection(m_replica, JNDIConnection.ConnectionType.ADMIN_CONNECTION,
                                                       m_socketFactoryClassname, m_secureSocketFactoryClassname);
        try(PasswordHolder password = m_userStore.getAdminPassword())
        {
            connection.connect(m_userStore.getAdminUsername(), password);
        }
        catch(JNDIException e)
        {
            m_userStore.log(new JNDILogEvent((restart ? "Reopening" : "Opening") + " the connection pool of "
                    + m_replica.getServerUrl() + " failed.", Level.WARNING, new Object[] { e }));
            synchronized(this)
            {
                m_reserved--;
            }
            return false;
        }
        synchronized(this)
        {
            m_reserved--;
            m_open = true;
            m_idleAdmin.addFirst(connection);
            return true;
        }
    }

    public synchronized boolean isOpen()
    {
        return m_open;
    }

    /**
     * Refuse new requests; connections in use may still be returned.
     */
    public synchronized void setShutdown()
    {
        m_shutdown = true;
        notifyAll();
    }

    /**
     * Close the pool: every connection is invalidated, the idle ones are dropped.
     */
    public synchronized void close()
    {
        m_open = false;
        for(JNDIConnection connection : getAllConnections())
            connection.setInvalidated();
        m_idleAdmin.clear();
        m_idleUser.clear();
        notifyAll();
    }

    /**
     * Invalidate every connection to this replica, in the pool or not, and drop the idle ones.
     */
    public void invalidateAllConnections()
    {
        JNDIConnectionList.getInstance().invalidateAllConnectionsOnReplica(m_replica);
        synchronized(this)
        {
            m_idleAdmin.clear();
            m_idleUser.clear();
        }
    }

    /**
     * @return the connections in use and idle
     */
    public synchronized Collection<JNDIConnection> getAllConnections()
    {
        Collection<JNDIConnection> all = new ArrayList<JNDIConnection>(m_inUse);
        all.addAll(m_idleAdmin);
        all.addAll(m_idleUser);
        return all;
    }

    /**
     * @return an admin connection
     * @throws JNDIException if the pool is closed or full, or the connection fails
     */
    public JNDIConnection getAdminConnection(final LogMessageBuilder builder, final int indent) throws JNDIException
    {
        JNDIConnection connection = reserve(JNDIConnection.ConnectionType.ADMIN_CONNECTION);
        if(null != connection)
        {
            m_replica.incAdminConnectionReservationExisting();
            return connection;
        }
        connection = create(JNDIConnection.ConnectionType.ADMIN_CONNECTION, null, null, builder, indent);
        m_replica.incAdminConnectionReservationNonExisting();
        return connection;
    }

    /**
     * @param name the user's DN
     * @param credential the user's password
     * @return a connection bound as the user
     * @throws JNDIException if the bind fails, or the pool is closed or full
     */
    public JNDIConnection getUserConnection(final String name, final PasswordHolder credential,
                                            final LogMessageBuilder builder, final int indent) throws JNDIException
    {
        // An LDAP simple bind with an empty password is an anonymous bind, which would pass.
        if(null == credential || null == credential.getPassword() || 0 == credential.getPassword().length)
            throw new JNDIExceptionIncorrectPassword("No password given for " + name);
        JNDIConnection connection = reserve(JNDIConnection.ConnectionType.USER_CONNECTION);
        if(null == connection)
        {
            connection = create(JNDIConnection.ConnectionType.USER_CONNECTION, name, credential, builder, indent);
            m_replica.incUserConnectionReservationNonExisting();
            return connection;
        }
        try
        {
            connection.rebind(name, credential);
        }
        catch(JNDIException e)
        {
            putConnection(connection, builder, indent);
            restartOnCommunicationFailure(e, builder, indent);
            throw e;
        }
        m_replica.incUserConnectionReservationRebind();
        return connection;
    }

    /**
     * Give a checked-out idle connection of the type, or null once a slot is reserved for a new one.
     * The replica is told of waits and skips after the pool's lock is released, since a replica
     * restart takes the replica's lock before the pool's.
     */
    private JNDIConnection reserve(final JNDIConnection.ConnectionType type) throws JNDIException
    {
        Collection<Runnable> events = new ArrayList<Runnable>();
        try
        {
            return reserve(type, events);
        }
        finally
        {
            for(Runnable event : events)
                event.run();
        }
    }

    private synchronized JNDIConnection reserve(final JNDIConnection.ConnectionType type,
                                                final Collection<Runnable> events) throws JNDIException
    {
        boolean admin = JNDIConnection.ConnectionType.ADMIN_CONNECTION == type;
        Deque<JNDIConnection> idle = admin ? m_idleAdmin : m_idleUser;
        long deadline = 0L;
        while(true)
        {
            if(!m_open || m_shutdown)
                throw new JNDIExceptionLDAPServiceNotAvailable("The connection pool of "
                        + m_replica.getServerUrl() + " is not open");
            JNDIConnection connection;
            while(null != (connection = idle.pollFirst()))
            {
                long idleTimeout = m_userStore.getIdleLdapConnectionTimeout();
                if(0L == connection.getInvalidatedInterval() && connection.isConnectionEstablished()
                        && (0L == idleTimeout || connection.getLastTimeUsedInterval() <= idleTimeout))
                {
                    checkOut(connection);
                    return connection;
                }
                connection.setInvalidated();
            }
            if(getConnectionCount() < m_maxConnections)
            {
                m_reserved++;
                return null;
            }
            // Make room by dropping an idle connection of the other type.
            connection = (admin ? m_idleUser : m_idleAdmin).pollFirst();
            if(null != connection)
            {
                connection.setInvalidated();
                if(admin)
                    events.add(m_replica::incUserConnectionsInvalidatedForPendingAdminWait);
                else
                    events.add(m_replica::incAdminConnectionsInvalidatedForPendingUserWait);
                m_reserved++;
                return null;
            }
            if(0L == deadline)
            {
                int maxWaiting = m_userStore.getMaxWaitReservations();
                if(JNDIStore.MAX_WAIT_RESERVATIONS_ALLOWED_VALUE_UNLIMITED != maxWaiting && m_waiting >= maxWaiting)
                {
                    if(admin)
                        events.add(m_replica::incAdminConnectionReservationWaitsHitMaxSkipped);
                    else
                        events.add(m_replica::incUserConnectionReservationWaitsHitMaxSkipped);
                    throw new JNDIExceptionLDAPServiceNotAvailable("Too many requests wait for a connection to "
                            + m_replica.getServerUrl());
                }
                if(0 < m_skipCount && m_waiting >= m_skipCount)
                {
                    if(admin)
                        events.add(m_replica::incAdminConnectionReservationWaitsSkipped);
                    else
                        events.add(m_replica::incUserConnectionReservationWaitsSkipped);
                    throw new JNDIExceptionLDAPServiceNotAvailable("Skipped waiting for a connection to "
                            + m_replica.getServerUrl());
                }
                if(admin)
                    events.add(m_replica::incAdminConnectionReservationWait);
                else
                    events.add(m_replica::incUserConnectionReservationWait);
                deadline = System.currentTimeMillis() + (admin ? m_adminWaitTimeout : m_userWaitTimeout);
            }
            long remaining = deadline - System.currentTimeMillis();
            if(remaining <= 0L)
            {
                if(admin)
                    events.add(m_replica::incAdminConnectionReservationWaitsExpired);
                else
                    events.add(m_replica::incUserConnectionReservationWaitsExpired);
                throw new JNDIExceptionLDAPServiceNotAvailable("No connection to " + m_replica.getServerUrl()
                        + " came free in time");
            }
            m_waiting++;
            try
            {
                wait(remaining);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new JNDIExceptionLDAPServiceNotAvailable("Interrupted while waiting for a connection", e);
            }
            finally
            {
                m_waiting--;
            }
        }
    }

    /**
     * Connect a new connection in a reserved slot, as the store's administrator when no credential
     * is given. A failure to reach the server restarts the replica.
     */
    private JNDIConnection create(final JNDIConnection.ConnectionType type, final String name,
                                  final PasswordHolder credential, final LogMessageBuilder builder,
                                  final int indent) throws JNDIException
    {
        JNDIConnection connection = new JNDIConnection(m_replica, type, m_socketFactoryClassname,
                                                       m_secureSocketFactoryClassname);
        try
        {
            if(null == credential)
                try(PasswordHolder password = m_userStore.getAdminPassword())
                {
                    connection.connect(m_userStore.getAdminUsername(), password);
                }
            else
                connection.connect(name, credential);
        }
        catch(JNDIException e)
        {
            synchronized(this)
            {
                m_reserved--;
                notifyAll();
            }
            restartOnCommunicationFailure(e, builder, indent);
            throw e;
        }
        boolean closed;
        synchronized(this)
        {
            m_reserved--;
            checkOut(connection);
            closed = !m_open || m_shutdown;
        }
        if(closed)
        {
            putConnection(connection, builder, indent);
            throw new JNDIExceptionLDAPServiceNotAvailable("The connection pool of "
                    + m_replica.getServerUrl() + " closed");
        }
        return connection;
    }

    private void restartOnCommunicationFailure(final JNDIException e, final LogMessageBuilder builder,
                                               final int indent)
    {
        if(e instanceof JNDIExceptionCommunication || e instanceof JNDIExceptionConnectionTimeout
                || e instanceof JNDIExceptionSocketTimeout || e instanceof JNDIExceptionSSLHandshake)
            m_replica.restart("Connection to the LDAP server failed: " + e.getMessage(), builder, indent);
    }

    private void checkOut(final JNDIConnection connection)
    {
        connection.setCheckedOut(true);
        m_inUse.add(connection);
    }

    /**
     * Take a connection back.
     * @return true if the connection was dropped, to be closed by the connection list
     */
    public boolean putConnection(final JNDIConnection connection, final LogMessageBuilder builder,
                                 final int indent)
    {
        boolean rebindDisallowed = false;
        synchronized(this)
        {
            if(!m_inUse.remove(connection))
                return false;
            connection.setCheckedOut(false);
            notifyAll();
            if(m_open && !m_shutdown && 0L == connection.getInvalidatedInterval()
                    && connection.isConnectionEstablished())
            {
                if(JNDIConnection.ConnectionType.ADMIN_CONNECTION == connection.getType())
                {
                    m_idleAdmin.addFirst(connection);
                    return false;
                }
                if(m_userStore.isUserConnectionRebindAllowed())
                {
                    m_idleUser.addFirst(connection);
                    return false;
                }
                rebindDisallowed = true;
            }
            connection.setInvalidated();
        }
        if(rebindDisallowed)
            m_replica.incUserConnectionsInvalidatedForReBindDisallowed();
        return true;
    }

    private int getConnectionCount()
    {
        return m_inUse.size() + m_idleAdmin.size() + m_idleUser.size() + m_reserved;
    }

    public synchronized int getConnectionsInUse()
    {
        return m_inUse.size();
    }

    /**
     * @return the connections in use plus the authenticated user connections held for the replica
     */
    public synchronized int getLoad()
    {
        return m_inUse.size() + m_referenceCount;
    }

    /**
     * @param expectedReplicaShareHint the change in authenticated user connections held
     */
    public synchronized void updateConnectionCount(final int expectedReplicaShareHint)
    {
        m_referenceCount = Math.max(0, m_referenceCount + expectedReplicaShareHint);
    }

    public int getMaxConnections()
    {
        return m_maxConnections;
    }

    public synchronized void setSkipCount(final int skipCount)
    {
        m_skipCount = skipCount;
    }

    /**
     * @param adminTimeout the wait for an admin connection of a full pool, in milliseconds
     * @param userTimeout the wait for a user connection of a full pool, in milliseconds
     */
    public synchronized void setWaitReservationTimeouts(final long adminTimeout, final long userTimeout)
    {
        m_adminWaitTimeout = adminTimeout;
        m_userWaitTimeout = userTimeout;
    }

    public JNDIStore getUserStore()
    {
        return m_userStore;
    }

    @Override
    public synchronized void toXml(final XMLStreamWriter writer) throws XMLStreamException
    {
        XMLUtil.startElementNS(writer, Namespace.NULL, "ConnectionPool");
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "open", m_open);
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "inUse", m_inUse.size());
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "idleAdmin", m_idleAdmin.size());
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "idleUser", m_idleUser.size());
        XMLUtil.endElementNS(writer);
    }

    @Override
    public synchronized StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        StringUtil.toStringSimpleClass(sb, this, indent);
        StringUtil.toString(sb, "Open", m_open, indent + 1);
        StringUtil.toString(sb, "Max connections", m_maxConnections, indent + 1);
        StringUtil.toString(sb, "In use", m_inUse.size(), indent + 1);
        StringUtil.toString(sb, "Idle admin", m_idleAdmin.size(), indent + 1);
        StringUtil.toString(sb, "Idle user", m_idleUser.size(), indent + 1);
        return sb;
    }
}
