package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.crypto.CryptoException;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.crypto.PasswordInMemory;
import internal.atlaslite.jcce.datasource.SimpleWritableDataSource;
import internal.atlaslite.jcce.datasource.WritableDataSource;
import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.ldap.jndi.schema.SchemaDescriptor;
import internal.atlaslite.jcce.ldap.jndi.util.DirType;
import internal.atlaslite.jcce.ldap.jndi.util.SearchScope;
import internal.atlaslite.jcce.logging.AuditSink;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogAudience;
import internal.atlaslite.jcce.logging.LogEntry;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.logging.LoggingSink;
import internal.atlaslite.jcce.store.StorageCache;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Represents a partition (aka. a directory server) that contains User(s),
 * Group(s), etc.
 *
 */
public class JNDIStore extends CoreIdentifiers implements IJNDIXML
{
//------------------------------
// class data
//------------------------------
    public static final long IDLELDAP_CONN_TIMEOUT_NONE = 0;
    /**
     * The value is in milliseconds. Non-zero timeouts below this are raised to it by
     * setIdleLdapConnectionTimeout.
     */
    public static final long IDLELDAP_CONN_TIMEOUT_MIN = 3000;
    /**
     * The default idle LDAP connection timeout.
     */
    public static final long IDLELDAP_CONN_TIMEOUT_DEFAULT = 10000;
    /**
     * When a connection on behalf of a client (user) is not available such that
     * the request immediately fails and doesn't try a deferred backoff strategy
     * fail backoff to delay and allow things to recover.
     */
    private static final long NO_LDAP_SERVICE_SLEEP = 4000;

//------------------------------
// instance data
//------------------------------

    /**
     * If non-null, that value is returned from getId().
     */
    private String m_shutdownId;
    /**
     * This may be null. Every use in this class checks it first.
     */
    private final IJNDIMonitoringListener m_monitoringListener;
    /**
     * Used for logging directory operations.
     */
    private final LoggingSink m_logEventListener;
    /**
     * Used for auditing directory operations.
     */
    private final AuditSink m_auditEventListener;
    private final String       m_adminUsername;
    /**
     * This is decrypted on demand by getAdminPassword; buildString reports only whether it is
     * empty.
     */
    private final PasswordInMemory m_adminPassword;
    /**
     * The type of LDAP directory.
     */
    private final DirType m_dirType;
    /**
     * If enabled, user connections can be re-binded.
     */
    private static final boolean ALLOW_USERCONNECTION_REBIND_DEFAULT = true;
    /**
     * This field is public and is also set by setUserConnectionRebindAllowed; both write the same
     * value.
     */
    public boolean m_allowReBind = ALLOW_USERCONNECTION_REBIND_DEFAULT;

    public static final int MAX_WAIT_RESERVATIONS_ALLOWED_VALUE_UNLIMITED = -1;
    /**
     * A value of minus one (-1) indicates that the number of wait reservations
     * is unlimited.
     */
    public static final int MAX_WAIT_RESERVATIONS_ALLOWED_DEFAULT  =
            MAX_WAIT_RESERVATIONS_ALLOWED_VALUE_UNLIMITED;

    /**
     * This is always -1 (unlimited) or non-negative; setMaxWaitReservations enforces that.
     */
    private int m_maxWaitReservations = MAX_WAIT_RESERVATIONS_ALLOWED_DEFAULT;

    private boolean m_shuttingDown;
    /**
     * The replicas, aka. LDAP servers, of this store.
     */
    private final Collection<JNDIStoreReplica> m_replicas;
    /**
     * The timeout used to determine if we should close the idle LDAP connection.
     */
    private long m_idleConnectionTimeout;
    /**
     * The plugin for the user's directory type.
     */
    private final LDAPStorePlugin m_ldapStorePlugin;
    /**
     * This is unmodifiable and ordered by StringUtil.CS_CASE_IGNORE_COMPARATOR.
     */
    private final Collection<? extends String> m_binaryAttributeNames;
    /**
     * This field is volatile so getStoreIdentifier can read it without a lock. It is null until a
     * replica returns an identifier, and it is written at most once.
     */
    private volatile String m_storeIdentifier;
    /**
     * logger for this component
     */
    private CommonLogger m_logger;

//------------------------------
//
//------------------------------
    /**
     *
     * @param id
     * @param displayName
     * @param adminUsername
     * @param adminPassword
     * @param dirType
     * @throws InvalidParameterException
     */
    public JNDIStore(final String id, final String displayName,
            final String adminUsername,
            final String adminPassword,
            final DirType dirType) throws InvalidParameterException,
                                          IllegalStateException {
        // A null password becomes a PasswordHolder over a null array. It is not rejected here.
        this(id, displayName,
             adminUsername,
             new PasswordHolder(null != adminPassword
                                ? adminPassword.toCharArray() : null),
             dirType);
    }

    /**
     *
     * @param id
     * @param displayName
     * @param adminUsername
     * @param adminPassword
     * @param dirType
     * @throws InvalidParameterException
     */
    public JNDIStore(final String id, final String displayName,
            final String adminUsername,
            final PasswordHolder adminPassword,
            final DirType dirType) throws InvalidParameterException,
                                          IllegalStateException {
        // This constructor passes no listeners and no plugin, so the plugin comes from dirType,
        // and no additional binary attribute names are added.
        this(null, null, null, null,
             id, displayName,
             adminUsername, adminPassword, dirType, null);
    }

    /**
     *
     * @param monitoringListener
     * @param logEventListener
     * @param auditEventListener
     * @param ldapStorePlugin
     * @param id
     * @param displayName
     * @param adminUsername
     * @param adminPassword
     * @param dirType
     * @param additionalBinaryAttributeNames additional binary attribute names
     * to add to those provided by the directory type plugin or null.
     * @throws InvalidParameterException
     */
    public JNDIStore(final IJNDIMonitoringListener monitoringListener,
            final LoggingSink logEventListener,
            final AuditSink auditEventListener,
            final LDAPStorePlugin ldapStorePlugin,
            final String id, final String displayName,
            final String adminUsername,
            final String adminPassword,
            final DirType dirType,
            final Collection<? extends String> additionalBinaryAttributeNames)
            throws InvalidParameterException, IllegalStateException {
        this(monitoringListener, logEventListener, auditEventListener,
             ldapStorePlugin,
             id, displayName,
             adminUsername,
             new PasswordHolder(null != adminPassword
                                ? adminPassword.toCharArray() : null),
             dirType,
             additionalBinaryAttributeNames);
    }

    /**
     *
     * @param monitoringListener
     * @param logEventListener
     * @param auditEventListener
     * @param ldapStorePlugin
     * @param id
     * @param displayName
     * @param adminUsername
     * @param adminPassword
     * @param dirType
     * @param additionalBinaryAttributeNames additional binary attribute names
     * to add to those provided by the directory type plugin or null.
     * @throws InvalidParameterException
     */
    public JNDIStore(final IJNDIMonitoringListener monitoringListener,
            final LoggingSink logEventListener,
            final AuditSink auditEventListener,
            final LDAPStorePlugin ldapStorePlugin,
            final String id, final String displayName,
            final String adminUsername,
            final PasswordHolder adminPassword,
            final DirType dirType,
            final Collection<? extends String> additionalBinaryAttributeNames)
            throws InvalidParameterException, IllegalStateException {
        // super must run first, so the id check comes after it. When displayName is not defined by
        // StringUtil.isDefined, the id is used as the display name.
        super(id, StringUtil.isDefined(displayName) ? displayName : id);
        
        // The id must be defined. Otherwise construction stops here with
        // InvalidParameterException.
        if (!StringUtil.isDefined(id))
            throw new InvalidParameterException(
                    "User Store Id must not be null.");

        m_replicas = new ArrayList<JNDIStoreReplica>();

        m_monitoringListener = monitoringListener;

        // Log event listener
        m_logEventListener = logEventListener;
        // audit event listener
        m_auditEventListener = auditEventListener;
        
        m_shuttingDown = false;
        // The timeout is set through the setter so the minimum rule applies. The default of 10000
        // ms is at or above 3000 ms and is kept unchanged.
        setIdleLdapConnectionTimeout(IDLELDAP_CONN_TIMEOUT_DEFAULT);
        m_adminUsername = adminUsername;
        
        try
        {
            // The admin password is held in a PasswordInMemory. A CryptoException here is turned
            // into an unchecked IllegalStateException, so construction fails.
            m_adminPassword = new PasswordInMemory(adminPassword);
        }
        catch (CryptoException e)
        {
            // This should never happen, but if it does it is non-recoverable
            // error.
            throw new IllegalStateException("Unexpected error initializing LDAP admin password",
                    e);
        }
        m_dirType = dirType;

        // Check if a specialized LDAP Plugin is required.
        LDAPStorePlugin ldapPlugin = ldapStorePlugin;
        // A plugin is chosen from the directory type only when none was supplied. Any other type
        // needs an explicit plugin. A null dirType makes the enum switch throw
        // NullPointerException.
        if(null == ldapPlugin)
            switch(getDirType())
            {
                case EDIR:
                    ldapPlugin = new LDAPStorePluginEDir();
                    break;
                case ACTIVE_DIRECTORY:
                    ldapPlugin = new LDAPStorePluginActiveDirectory();
                    break;
                case IPLANET:
                    ldapPlugin = new LDAPStorePluginIPlanet();
                    break;
                default:
                    throw new InvalidParameterException(
                            "Missing directory plugin for custom type");
            }
        // After this point the plugin is non-null; every path to here either sets one or throws.
        m_ldapStorePlugin = ldapPlugin;

        if (null == m_ldapStorePlugin)
            throw new InvalidParameterException(
                    "LDAP Directory Type Plugin is not Specified.");

        // Build the set binary names from the directory type's binary
        // attributes and the user's binary attributes.
        Collection binaryNames =
                new TreeSet(StringUtil.CS_CASE_IGNORE_COMPARATOR);
        // getDirTypePlugin reads m_ldapStorePlugin, so the assignment above must come first. The
        // set is ordered by StringUtil.CS_CASE_IGNORE_COMPARATOR. Names that it compares as equal
        // are kept once, and the first one added wins, so a plugin name takes precedence over an
        // additional name that compares equal.
        binaryNames.addAll(getDirTypePlugin().getBinaryAttributeNames());

        // A null or empty additional collection adds nothing.
        if(!CollectionUtil.isEmpty(additionalBinaryAttributeNames))
            binaryNames.addAll(additionalBinaryAttributeNames);

        // The view is unmodifiable, and getBinaryAttributeNames returns it directly.
        m_binaryAttributeNames = Collections.unmodifiableCollection(binaryNames);
    }

    /**
     * Return the logger of this component
     * @return the logger of this component
     */
    public CommonLogger getLogger() {
        return m_logger;
    }

    /**
     * Set the logger of this component
     * @param logger logger to be used by this component
     */
    public void setLogger(final CommonLogger logger) {
        m_logger = logger;
    }

//------------------------------
//
//------------------------------
    public synchronized void initiateShutdown()
    {
        // Grab a reference to the current thread.
        Thread shutdownThread = Thread.currentThread();
        // The id becomes "<thread name>:<id>". For example, thread "main" and id "store1" give
        // "main:store1". getId() is also the cache key for replica selection.
        m_shutdownId = shutdownThread.getName() + ":" + getId();
        // The flag is set before the replicas are told, so a concurrent isShuttingDown call can
        // already see true while the replicas are still being told.
        m_shuttingDown = true;
        for(JNDIStoreReplica replica : m_replicas)
            replica.initiateShutdown();
    }

    /**
     *
     * @return true if it is possible to shutdown the replicas; otherwise, false.
     */
    public synchronized boolean isReadyForShutdown()
    {
        // With no replicas this returns true.
        for(JNDIStoreReplica replica : m_replicas)
            if(!replica.isReadyForShutdown())
                return false;
        return true;
    }

    /**
     * Shutdown all of the withheld AuthenticatedConnection(s).
     */
    public synchronized void shutdown()
    {
        // This runs under the store lock, the same lock used by initiateShutdown and
        // isReadyForShutdown.
        for(JNDIStoreReplica replica : m_replicas)
            replica.shutdown();
    }

    /**
     * Determine if a shutdown has been requested.
     *
     * @return true if a shutdown has been requested; otherwise, false.
     */
    public boolean isShuttingDown()
    {
        return m_shuttingDown;
    }

    /**
     * Based on the current perspective, determine if everything related
     * to the user store has been shutdown.  If one or more connections are
     * still connected and/or the user store is still shutting down, and will
     * return false.
     *
     * @return true if everything related to the user store has been shutdown;
     * othwerise, false is returned.
     */
    public boolean isShutdown()
    {
        // With no replicas this returns true.
        for(JNDIStoreReplica replica : m_replicas)
            if(!replica.isShutdown())
                return false;
        return true;
    }

    /**
     * Return a possible transformed (shutdown) id.
     * @return a possible transformed (shutdown) id.
     */
    @Override
    public String getId() {
        // After initiateShutdown, the shutdown id replaces the id from CoreIdentifiers.
        return null == m_shutdownId ? super.getId(): m_shutdownId;
    }
    
    /**
     * Overriden to give us a more explicit name.
     *
     * @return the explicit "loggable" name for this object.
     */
    @Override
    public String getLoggableName()
    {
        return StringUtil.buildLoggableName(this);
    }
//------------------------------
//
//------------------------------
    /**
     * Return admin username
     * @return admin username
     */
    public String getAdminUsername() {
        return m_adminUsername;
    }

    /**
     * Return admin password
     * @return admin password
     */
    public PasswordHolder getAdminPassword()
        throws JNDIException
    {
        try
        {
            // The password is decrypted on each call. A CryptoException is rethrown as
            // JNDIException so callers handle a single exception type.
            return m_adminPassword.getPassword();
        }
        catch (CryptoException e)
        {
            throw new JNDIException(
                    "Unexpected error decrypting LDAP admin password", e);
        }
    }    

    public DirType getDirType()
    {
        return m_dirType;
    }

    /**
     * Get the current idle connection timeout.
     * @return the current current idle connection timeout.
     */
    public long getIdleLdapConnectionTimeout()
    {
        return m_idleConnectionTimeout;
    }

    /**
     * Set the current idle connection timeout. If zero then the idle LDAP
     * connection timeout is disabled; any other value below the minimum is
     * raised to the minimum.
     * @param timeout the number of milliseconds to use when closing idle LDAP
     * connections.
     */
    public void setIdleLdapConnectionTimeout(long timeout)
    {
        // Zero disables the idle timeout. Any other value below 3000 ms is raised to 3000 ms. For
        // example, 0 stays 0, 1000 becomes 3000, -5 becomes 3000, and 15000 stays 15000.
        if((0 == timeout) || timeout >= IDLELDAP_CONN_TIMEOUT_MIN)
            m_idleConnectionTimeout = timeout;
        else
            m_idleConnectionTimeout = IDLELDAP_CONN_TIMEOUT_MIN;
    }

    /**
     * Add a cookie/value pair to the collection of cookies for this authenitcated
     * LDAP connection in support of LDAP plugins.
     * @param cookie the cookie/key whose associated value is to be added
     * @param value the value to associate with the specified cookie
     * @deprecated
     */
    @Deprecated
    public void addAuthenticatedPluginCookie(final String cookie,
                final Object value)
    {
    }
    
    /**
     * Returns the value to which the supplied cookie is mapped 
     * @param cookie the cooke whose associated value is to be returned
     * @return the value to which the specified cookie is mapped,
     * or null if this map contains no mapping for the cookie
     * @deprecated
     */
    @Deprecated
    public Object getAuthenticatedPluginCookieValue(final String cookie)
    {
        // This always returns null; the matching add method stores nothing.
        return null;
    }        

    public LDAPStorePlugin getDirTypePlugin()
    {
        return m_ldapStorePlugin;
    }

    /**
     *
     * @return true the directory type supported by this store is EDir;
     * otherwise, false.
     */
    public boolean isEDir()
    {
        // DirType values are compared with == here, as is usual for enum constants.
        return getDirType() == DirType.EDIR;
    }

    /**
     *
     * @return true the directory type supported by this store is Active Directory;
     * otherwise, false.
     */
    public boolean isActiveDirectory()
    {
        return getDirType() == DirType.ACTIVE_DIRECTORY;
    }

    /**
     *
     * @return true the directory type supported by this store is iPlanet;
     * otherwise, false.
     */
    public boolean isIPlanet()
    {
        return getDirType() == DirType.IPLANET;
    }
    
    /**
     * Determine if any of the replicas are secure connections.
     * @return true if any replica connections are secure
     */
    public boolean areAnyReplicasLDAPS()
    {
        // With no replicas this returns false.
        for(JNDIStoreReplica replica : m_replicas)
            if(replica.isSecureConnection())
                return true;
        return false;
    }

    /**
     * Return an unmodifiable Collection of String instances that contain
     * the binary attribute names for this user store.
     *
     * @return the names of the binary attributes.
     */
    public Collection<? extends String> getBinaryAttributeNames()
    {
        return m_binaryAttributeNames;
    }

    /**
     * Return a String containing space separated the binary attributes for this
     * user store.
     *
     * @return a String containing the binary attributes for this user store.
     */
    public String getSpaceSeperatedBinaryLdapAttributeNames()
    {
        // The names are joined with single spaces in the set's comparator order.
        return StringUtil.toSingleString(getBinaryAttributeNames(), " ");
    }
    
//------------------------------
//
//------------------------------
    /**
     * Add a user store replica
     * @param replica the replica to be added
     */
    public void addUserStoreReplica(final JNDIStoreReplica replica) {
        // Replicas are told apart by getId(). Two replicas that share an id count as one during
        // selection, so only the first one reached is ever tried for an operation. No duplicate
        // check is made here.
        m_replicas.add(replica);
    }
    
    /**
     * Return the number of user store replicas defined for this
     * user store
     * @return the number of user store replicas defined for this user store
     */
    public int getUserStoreReplicaCount() {
        return m_replicas.size();
    }
    
    /**
     * Return an unmodifiable collection of user store replicas defined
     * for this user store
     * @return an unmodifiable collection of user store replicas defined
     * for this user store
     */
    public Collection<? extends JNDIStoreReplica> getUserStoreReplicas() {
        // This is a live read-only view, so replicas added later appear in it.
        return Collections.unmodifiableCollection(m_replicas);
    }    
    
    /**
     * Return the current load for this user store
     * @return the current load for this user store
     */
    public Collection<? extends Integer> getLoad() {
        // The loads are a snapshot in replica list order. With no replicas the result is an
        // immutable empty list.
        if(!m_replicas.isEmpty()) {
            Collection<Integer> loads = new ArrayList<Integer>(m_replicas.size());
            for(JNDIStoreReplica replica : m_replicas)
                loads.add(replica.getReplicaLoad());
            return loads;
        }
        return Collections.<Integer>emptyList();
    }
    
    /**
     * Return a collection of user store replicas for this user store
     * in the order of least loaded to most loaded
     * @return a collection of user store replicas for this user store
     * in the order of least loaded to most loaded
     */
    private Collection<? extends JNDIStoreReplica> getUserStoreReplicasInLoadOrder() {
        // Optimize the case of a single replica
        if(m_replicas.size() <= 1)
            return getUserStoreReplicas();
        // Sort the replicas by load
        List<JNDIUserStoreReplicaLoad> replicaLoad =
                new ArrayList<JNDIUserStoreReplicaLoad>(m_replicas.size());
        // Obtain the load as much as possible to minimize get load calls
        Iterator<JNDIStoreReplica> it = m_replicas.iterator();
        // With zero or one replica, the method returns the unmodifiable view instead. From here on
        // at least two replicas exist, so the first it.next() cannot fail. Each replica's load is
        // read once.
        JNDIStoreReplica replica = it.next();
        int previousLoad = replica.getReplicaLoad();
        replicaLoad.add(new JNDIUserStoreReplicaLoad(replica,previousLoad));
        boolean loadsDiffer = false;
        while(it.hasNext()) {
            replica = it.next();
            int load = replica.getReplicaLoad();
            replicaLoad.add(new JNDIUserStoreReplicaLoad(replica,load));
            // loadsDiffer becomes true as soon as two neighbouring loads differ.
            loadsDiffer = (loadsDiffer || load != previousLoad);
            previousLoad = load;
        }
        // Loads 3,1,2 are sorted to 1,2,3. Collections.sort is stable, so replicas with equal
        // loads keep their list order among themselves. Loads 2,2,2 are shuffled, so replicas with
        // equal loads share first place at random.
        if(loadsDiffer) {
            // Sort by load
            Collections.sort(replicaLoad);
        }else {
            // All of the loads are equal; therefore, shuffle
            Collections.shuffle(replicaLoad);
        }
        // The result is a fresh list. Changes to m_replicas after this call do not affect it.
        Collection<JNDIStoreReplica> replicas = new ArrayList<JNDIStoreReplica>(replicaLoad.size());
        for(JNDIUserStoreReplicaLoad replicaload : replicaLoad)
            replicas.add(replicaload.getReplica());
        return replicas;
    }
    
    /**
     * Simple load class for sort order processing
     */
    private class JNDIUserStoreReplicaLoad implements Comparable<JNDIUserStoreReplicaLoad> {
        /**
         * This pairs a replica with a load read once, so the sort compares fixed values instead of
         * calling getReplicaLoad again during the sort.
         */
        private JNDIStoreReplica m_replica;
        private int              m_iLoad = 0;

        public JNDIUserStoreReplicaLoad(final JNDIStoreReplica replica, final int load) {
            m_replica = replica;    
            m_iLoad = load;
        }

        public JNDIStoreReplica getReplica() {
            return m_replica;
        }

        public int getLoad() {
            return m_iLoad;
        }

        @Override
        public int compareTo(final JNDIUserStoreReplicaLoad object) {
            // The order is by ascending load: equal loads give 0, a higher load gives 1, and a
            // lower load gives -1. A null argument fails the instanceof test and also gives -1.
            if(object instanceof JNDIUserStoreReplicaLoad) {
                int thisLoad = getLoad();
                int objectLoad = object.getLoad();
                if(thisLoad == objectLoad)
                    return 0;
                else if(thisLoad > objectLoad)
                    return 1;
            }
            return -1;
        }
    }    
    
    /**
     * Update the user authenticated connection reference count by the
     * supplied reference count value
     * @param refCount the refernce count value
     */
    public synchronized void updateConnectionCount(final int refCount) {
        // The same delta, positive or negative, is applied to every replica.
        for(JNDIStoreReplica replica : m_replicas)
            replica.updateConnectionCount(refCount);
    }
    
    /**
     * Enable use of a connection to rebind the user,
     * thereby preventing the need to throw away authenticated
     * connections between different users to save on resources
     * @param allow true to allow rebinding the user to an existing
     * authenticated connection
     */
    public void setUserConnectionRebindAllowed(final boolean allow) {
        m_allowReBind = allow;
    }
    
    /**
     * Return true if the use of authenticated connection user
     * rebing is enabled
     * @return true if the user of authenticated connection reuse
     * into another user's session is allowed
     */
    protected boolean isUserConnectionRebindAllowed() {
        return m_allowReBind;
    }

    /**
     * 
     * @param maxWaitReservations
     */
    public void setMaxWaitReservations(final int maxWaitReservations) {
        // Any negative value becomes -1, which means unlimited. Zero is kept as zero.
        m_maxWaitReservations = maxWaitReservations;
        // Check that the value is within specifications.
        if(0 > m_maxWaitReservations)
            m_maxWaitReservations = MAX_WAIT_RESERVATIONS_ALLOWED_VALUE_UNLIMITED;
    }

    protected int getMaxWaitReservations() {
        return m_maxWaitReservations;
    }

//------------------------------
//
//------------------------------
    public String getStoreIdentifier()
        throws JNDIException
    {
        return getStoreIdentifier(null, 0);
    }

    public String getStoreIdentifier(final LogMessageBuilder builder,
            final int depth)
        throws JNDIException
    {
        // Check to see in safe mode, no-lock, if there is a Store Identifier
        //  that needs to be processed.
        String uniqueIdentifier = m_storeIdentifier;
        // This is a double-checked read. The volatile field is read without a lock, and only the
        // final store is synchronized. The directory itself is queried outside the lock, so
        // concurrent first callers may each query it.
        if(null == uniqueIdentifier)
        {
            // Nope, attempt to do processing. Do an unlocked read first then if
            //  necessary a locked update.
            if(null == builder)
                log(new JNDILogEvent("Read directory identifier", Level.FINEST));
            else if(builder.isLoggableTerse())
                StringUtil.labelTerse(builder, "Read directory identifier",
                        depth);
            // Obtain a connection
            JNDIConnection connection = null;
            Set<String> attemptedReplicas = new HashSet<String>();
            String resultIdentifier = null;
            // The loop stops at the first non-null identifier. A null identifier returned without
            // an exception counts as a failed attempt: the next getNextAdminConnection call
            // restarts that connection's replica and moves on.
            while(null == resultIdentifier && ((connection =
                    getNextAdminConnection(connection,
                    null,
                    attemptedReplicas,
                    builder, depth+1)) != null))
            {
                // Read the identifier.
                try
                {
                    // Only communication failures and socket timeouts are absorbed here. Any other
                    // exception propagates after the finally block has returned the connection.
                    resultIdentifier = m_ldapStorePlugin.getStoreIdentifier(
                            connection);
                }
                catch(JNDIExceptionCommunication e)
                {
                    // TODO Trace
                }
                catch(JNDIExceptionSocketTimeout e)
                {
                    // TODO Trace
                }
                finally
                {
                    // Return connection.
                    putConnection(connection, builder, depth+1);
                }
            }
            // Update the Store Identifier.
            synchronized(this)
            {
                // The field is re-read under the lock so that a value stored by another thread
                // wins over this one. If no replica produced an identifier, the field stays null,
                // null is returned, and the next call queries the directory again.
                uniqueIdentifier = m_storeIdentifier;
                if(null == uniqueIdentifier)
                    uniqueIdentifier = m_storeIdentifier = resultIdentifier;
            }
        }
        return uniqueIdentifier;
    }

    public IdentitySchema getIdentitySchema(final StorageCache cache)
        throws JNDIException
    {
        return getIdentitySchema(cache, null, 0);
    }

    public IdentitySchema getIdentitySchema(final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
        throws JNDIException
    {
        // Obtain the Identity Schema from the directory.
        if(null == builder)
            log(new JNDILogEvent("Read directory schema", Level.FINEST));
        else if(builder.isLoggableTerse())
            StringUtil.labelTerse(builder, "Read directory schema", depth);
        // Find a connection following the policy for the Store.
        JNDIConnection connection = null;
        Set<String> attemptedReplicas = new HashSet<String>();
        // This retry loop is shared by the admin operations below. A communication failure or
        // socket timeout moves on to the next replica and restarts the failed one. Any other
        // JNDIException is rethrown at once. The finally block returns each connection to its
        // replica before the next one is requested.
        while((connection =
                getNextAdminConnection(connection, cache, attemptedReplicas,
                                       builder, depth+1)) != null)
        {
            // Read the identity schema and return it.
            try
            {
                // The schema comes from the first replica that answers. No result is merged across
                // replicas.
                return m_ldapStorePlugin.getSchema(connection);
            }
            catch(JNDIExceptionCommunication e)
            {
            // TODO: Translate from the connection to the replica reference
            //    and then to the UserStoreReplica instance and then invoke the
            //    handler to take acton.
            // Try the next replica.
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // TODO Trace
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Return connection.
                putConnection(connection,builder, depth+1);
            }
        }
        try
        {
            // This is reached only when every replica has been tried or is being restarted. The 4
            // s pause slows callers that would otherwise retry at once. An interruption ends the
            // pause and stays set on the thread, and the exception below is still thrown.
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }
    
    /**
     * Modify an LDAP entry attribute   
     * @param dn the dn of the target object that contains the attribute to be
     * modified
     * @param attrName the name of the attribute to be modified
     * @param value the new value of the attribute
     * @param cache the optional storage cache aka. user stack
     * @throws JNDIException if the Distinguished Name does not exist or the
     * attribute does not exist
     */
    public void modifyAttribute(final String dn, final String attrName,
                                final Object value, final StorageCache cache)
                                throws  JNDIException
    {
        modifyAttribute(dn, attrName, value, cache, null, 0);
    }

    /**
     *
     * @param dn the dn of the target object that contains the attribute to be
     * modified
     * @param attrName the name of the attribute to be modified
     * @param cache the optional storage cache aka. user stack
     * @param value a value
     * @param builder a builder with state
     * @param depth the temporal depth
     *
     * @throws JNDIException if the Distinguished Name does not exist or the
     * attribute does not exist
     */
    public void modifyAttribute(final String dn, final String attrName,
            final Object value, final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
                throws  JNDIException
    {
        // Without a builder, the plain log line is written at FINEST. With a builder, output
        // appears only when terse logging is enabled.
        if(null == builder)
            log(new JNDILogEvent("Target object dn: "+dn +
                                 ", Attribute: "+attrName, Level.FINEST));
        else if(builder.isLoggableTerse())
        {
            StringUtil.labelTerse(builder, "Modify attribute", depth);
            StringUtil.toStringTerse(builder, "DN", dn, depth+1);
            StringUtil.toStringTerse(builder, "Attribute", attrName, depth+1);
        }
        JNDIConnection connection = null;
        Set<String> attemptedReplicas = new HashSet<String>();
        while((connection = getNextAdminConnection(connection, cache,
                                     attemptedReplicas, builder, depth+1)) != null)
        {
            try
            {
                // Replace any of the processed in the DN before sending the request
                //    to the Store.
                final String processedDN = getDirTypePlugin().processDN(dn,
                                                                        connection);
                // With a builder, the call runs under pushLevel(Level.WARNING) inside
                // try-with-resources. The level state is closed when the call ends, even if it
                // throws, and before the finally block returns the connection.
                if(null != builder)
                {
                    // The normal operational warning must be suppressed.
                    try(LogMessageBuilder.LevelState state = builder.pushLevel(Level.WARNING))
                    {
                        connection.modifyAttribute(processedDN, attrName, value,
                                                   builder, depth+1);
                    }
                }
                else
                    connection.modifyAttribute(processedDN, attrName, value, null, 0);
                // The method returns after the first replica accepts the change, so a write is
                // never sent to more than one replica.
                return;
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
                //    and then to the UserStoreReplica instance and then invoke
                //    the handler to take acton.
                // Try the next replica.
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // Try the next replica.
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Return connection.
                putConnection(connection,builder, depth+1);
            }
        }
        // TODO Provide better information and details.
        try
        {
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }

    /**
     * Modify an LDAP entry's a set of attributes
     * @param dn the dn of the target object that contains the attribute to be
     * modified
     * @param attributes the attributes to be modified
     * @param cache the optional cache storage aka. stack
     * @throws JNDIException if the Distinguished Name does not exist or the
     * attribute does not exist
     */
    public void modifyAttributes(
            final String dn,
            final Collection<? extends Entry<? extends String,
                                            ? extends Collection<? extends Object>>>
                                                attributes,
            final StorageCache cache)
                throws  JNDIException
    {
        modifyAttributes(dn, attributes, cache, null, 0);
    }
    
    /**
     * Modify an LDAP entry's a set of attributes
     * @param dn the dn of the target object that contains the attribute to be
     * modified
     * @param attributes the attributes to be modified
     * @param cache the optional cache storage aka. stack
     * @throws JNDIException if the Distinguished Name does not exist or the
     * attribute does not exist
     */
    public void modifyAttributes(
            final String dn,
            final Collection<? extends Entry<? extends String,
                                            ? extends Collection<? extends Object>>>
                                                attributes,
            final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
                throws  JNDIException
    {
        if(null != builder)
        {
            if(builder.isLoggableTerse())
            {
                StringUtil.labelTerse(builder, "Modify attributes", depth);
                StringUtil.toStringTerse(builder, "DN", dn, depth+1);
                StringUtil.toStringTerse(builder, "Attributes",
                                         attrNamesToSingleString(attributes),
                                         depth+1);
            }
        }
        JNDIConnection connection = null;
        Set<String> attemptedReplicas = new HashSet<String>();
        // Here only JNDIExceptionCommunication moves on to the next replica. Any other
        // JNDIException is rethrown at once.
        while((connection = getNextAdminConnection(connection, cache, attemptedReplicas,
                builder, depth+1)) != null)
        {
            try
            {
                // Replace any of the processed in the DN before sending the request
                //    to the Store.
                final String processedDN = getDirTypePlugin().processDN(dn,
                                                                        connection);
                if(null != builder)
                {
                    try(LogMessageBuilder.LevelState state =
                            builder.pushLevel(Level.WARNING))
                    {
                        // The attribute entries are passed unchanged to the connection. The same
                        // collection is reused if a retry is needed.
                        connection.modifyAttributes(processedDN, attributes,
                                                    builder, depth+1);
                    }
                }
                else
                    connection.modifyAttributes(processedDN, attributes,
                                                null, 0);
                return;
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
                //    and then to the UserStoreReplica instance and then invoke
                //    the handler to take acton.
                // Try the next replica.
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Return connection.
                putConnection(connection,builder, depth+1);
            }
        }
        // TODO Provide better information and details.
        try
        {
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }
    
    /**
     * Modify an LDAP entry multi-value String attribute   
     * @param dn the dn of the target object that contains the attribute to be
     * modified
     * @param attrName the name of the attribute to be modified
     * @param values the values of the attribute to be modified
     * @param cache the optional cache storage aka. stack
     * @throws JNDIException if the Distinguished Name does not exist or the
     * attribute does not exist
     */
    public void modifyAttribute(
                       final String dn,
                       final String attrName, final Collection<? extends String> values,
                       final StorageCache cache)
                            throws JNDIException
    {
        modifyAttribute(dn, attrName, values, cache, null, 0);
    }

    /**
     * Modify an LDAP entry multi-value String attribute   
     * @param dn the dn of the target object that contains the attribute to be
     * modified
     * @param attrName the name of the attribute to be modified
     * @param values the values of the attribute to be modified
     * @param cache the optional cache storage aka. stack
     * @throws JNDIException if the Distinguished Name does not exist or the
     * attribute does not exist
     */
    public void modifyAttribute(
            final String dn,
            final String attrName, final Collection<? extends String> values,
            final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
                throws JNDIException
    {
        if(null != builder)
        {
            if(builder.isLoggableTerse())
            {
                StringUtil.labelTerse(builder, "Modify attribute", depth);
                StringUtil.toStringTerse(builder, "DN", dn, depth+1);
                StringUtil.toStringTerse(builder, "Attribute", attrName, depth+1);
            }
        }
        JNDIConnection connection = null;
        Set<String> attemptedReplicas = new HashSet<String>();
        while((connection =
                getNextAdminConnection(connection, cache, attemptedReplicas,
                                       builder, depth+1)) != null)
        {
            try
            {
                // Replace any of the processed in the DN before sending the request
                //    to the Store.
                final String processedDN = getDirTypePlugin().processDN(dn,
                                                                        connection);
                // If the Collection is populated get the elements.
                final String[] valueArray =
                        (null != values)
                            ? values.toArray(new String[values.size()])
                            : null;
                if(null != builder)
                {
                    try(LogMessageBuilder.LevelState state =
                            builder.pushLevel(Level.WARNING))
                    {
                        connection.modifyAttribute(processedDN, attrName,
                                                   valueArray,
                                                   builder, depth+1);
                    }
                }
                else
                    connection.modifyAttribute(processedDN, attrName,
                                               valueArray,
                                               null, 0);
                return;
            }
            catch(JNDIExceptionCommunication e)
            {
        // TODO: Translate from the connection to the replica reference
        //    and then to the UserStoreReplica instance and then invoke the
        //    handler to take acton.
                // Try the next replica.
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // Try the next replica.
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Return connection.
                putConnection(connection,builder, depth+1);
            }
        }
        // TODO Provide better information and details.
        try
        {
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }

    /**
     * Retrieve the underlying objects attributes
     * @param dn the dn of the object whose attributes are to be returned
     * @param attributes a collection of String instances the define
     * which attributes are to be returned, or if null, all attributes are
     * returned
     * @param dataSource the data source that receives the attributes of the
     * specified Distinguished Name
     * @param cache the optional cache storage aka. stack
     * @throws JNDIException if the Distinguished Name does not exist or the
     * attribute does not exist
     */
    public void getObject(final String dn,
            final Collection<? extends String> attributes,
            final WritableDataSource<String> dataSource,
            final StorageCache cache)
    throws JNDIException
    {
        getObject(dn, attributes, dataSource, cache, null, 0);
    }
    
    /**
     * Retrieve the underlying objects attributes
     * @param dn the dn of the object whose attributes are to be returned
     * @param attributes a collection of String instances the define which
     * attributes are to be returned, or if null, all attributes are returned
     * @param dataSource the data source that receives the attributes of the
     * specified Distinguished Name
     * @param cache the optional cache storage aka. stack
     * @throws JNDIException if the Distinguished Name does not exist or the
     * attribute does not exist
     */
    public void getObject(final String dn,
            final Collection<? extends String> attributes,
            final WritableDataSource<String> dataSource,
            final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
                throws JNDIException
    {
        if(null == builder)
        {
            StringBuilder logLine = new StringBuilder(256);
            logLine.append("Target object dn: ").append(dn).append('\n');
            // The FINEST line lists one " Attr:" entry per requested name. For a null or empty
            // collection it says "Attrs: null or zero." For example, dn "cn=a" with [cn, sn] gives
            // three lines.
            if((null != attributes) && !attributes.isEmpty())
                for(String attribute : attributes)
                    logLine.append(" Attr: ").append(attribute).append('\n');
            else
                logLine.append("Attrs: null or zero.");
            log(new JNDILogEvent(logLine.toString(), Level.FINEST));
        }
        else if(builder.isLoggableTerse())
        {
            StringUtil.labelTerse(builder, "Get object", depth);
            StringUtil.toStringTerse(builder, "DN", dn, depth+1);
            if(!CollectionUtil.isEmpty(attributes))
                StringUtil.toStringTerse(builder, "Attributes",
                                         StringUtil.toSingleString(attributes),
                                         depth+1);
            else
                StringUtil.messageTerse(builder, "No attributes requested",
                                        depth+1);
        }
        JNDIConnection connection = null;
        Set<String> attemptedReplicas = new HashSet<String>();
        // In this overload only communication failures are retried. Any other JNDIException is
        // rethrown.
        while((connection =
                getNextAdminConnection(connection, cache, attemptedReplicas,
                                       builder, depth+1)) != null)
        {
            try
            {
                // Replace any of the processed in the DN before sending the request
                //    to the Store.
                final String processedDN =
                                getDirTypePlugin().processDN(dn, connection);
                // The connection fills the caller's data source. If a communication failure occurs
                // partway through, the next replica writes into the same data source.
                connection.getObject(processedDN, attributes, dataSource,
                                     builder, depth+1);
                return;
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
                //    and then to the UserStoreReplica instance and then invoke
                //    the handler to take acton.
                // Try the next replica.
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Return connection.
                putConnection(connection, builder, depth+1);
            }
        }
        // TODO Provide better information and details.
        try
        {
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }    
    
    /**
     * Retrieve the underlying objects attributes
     * @param dn the dn of the object whose attributes are to be returned
     * @param attributes a collection of String instances the define which
     * attributes are to be returned, or if null, all attributes are returned
     * @return the search result for the specified object
     * @throws JNDIException a general wrapper exception that provides the ability
     * to use causal chaining
     */
    public SearchResult getObject(
            final String dn,
            final Collection<? extends String> attributes,
            final StorageCache cache)
                throws JNDIException
    {
        return getObject(dn, attributes, cache, null, 0);
    }

    /**
     * Retrieve the underlying objects attributes
     * @param dn the dn of the object whose attributes are to be returned
     * @param attributes a collection of String instances the define which
     * attributes are to be returned, or if null, all attributes are returned
     * @return the search result for the specified object
     * @throws JNDIException a general wrapper exception that provides the ability
     * to use causal chaining
     */
    public SearchResult getObject(
            final String dn,
            final Collection<? extends String> attributes,
            final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
                throws JNDIException
    {
        if(null == builder)
        {
            StringBuilder logLine = new StringBuilder(256);
            logLine.append("Target object dn: ").append(dn).append('\n');
            if((null != attributes) && !attributes.isEmpty())
                for(String attribute : attributes)
                    logLine.append(" Attr: ").append(attribute).append('\n');
            else
                logLine.append("Attrs: null or zero.");
            log(new JNDILogEvent(logLine.toString(), Level.FINEST));
        }
        else if(builder.isLoggableTerse())
        {
            StringUtil.labelTerse(builder, "Get object", depth);
            StringUtil.toStringTerse(builder, "DN", dn, depth+1);
            // This covers three cases: a non-empty collection lists the names; null means all
            // attributes were requested; an empty collection is logged as no attributes requested.
            if(!CollectionUtil.isEmpty(attributes))
                StringUtil.toStringTerse(builder, "Attributes",
                                         StringUtil.toSingleString(attributes),
                                         depth+1);
            else if(null == attributes)
                StringUtil.messageTerse(builder, "All attributes requested",
                                        depth+1);
            else
                StringUtil.messageTerse(builder, "No attributes requested",
                                        depth+1);
        }
        JNDIConnection connection = null;
        Set<String> attemptedReplicas = new HashSet<String>();
        while((connection =
                getNextAdminConnection(connection, cache, attemptedReplicas,
                                       builder, depth+1)) != null)
        {
            try
            {
                // Replace any of the processed in the DN before sending the request
                //    to the Store.
                final String processedDN = getDirTypePlugin().processDN(dn,
                                                                        connection);
                if(null != builder)
                {
                    try(LogMessageBuilder.LevelState state =
                            builder.pushLevel(Level.WARNING))
                    {
                        // Returning from inside try-with-resources closes the level state first.
                        // The outer finally then returns the connection.
                        return connection.getObject(processedDN, attributes, builder, depth+1);
                    }
                }
                else
                    return connection.getObject(processedDN, attributes, null, 0);
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
                //    and then to the UserStoreReplica instance and then invoke
                //    the handler to take acton.
                // Try the next replica.
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // Try the next replica.
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Return connection.
                putConnection(connection,builder, depth+1);
            }
        }
        // TODO Provide better information and details.
        try
        {
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }  
    
    /**
     * Delete the specified dn
     * @param dn the distinguished name to be deleted
     * @param cache the optional storage cache aka. the stack
     * @throws JNDIException if the delete operation fails
     */
    public void deleteObject(final String dn, final StorageCache cache)
                throws JNDIException
    {
        deleteObject(dn, cache, null, 0);
    }
    
    /**
     * Delete the specified dn
     * @param dn the distinguished name to be deleted
     * @param cache the optional storage cache aka. the stack
     * @throws JNDIException if the delete operation fails
     */
    public void deleteObject(final String dn,
            final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
                throws JNDIException
    {
        // No FINEST line is written here without a builder. Only the builder records the delete.
        JNDIConnection connection = null;
        if(null != builder)
        {
            if(builder.isLoggableTerse())
            {
                StringUtil.labelTerse(builder, "Delete object", depth);
                StringUtil.toStringTerse(builder, "DN", dn, depth+1);
            }
        }
        Set<String> attemptedReplicas = new HashSet<String>();
        while((connection =
                getNextAdminConnection(connection, cache, attemptedReplicas,
                                       builder, depth+1)) != null)
        {
            try
            {
                // Replace any of the processed in the DN before sending the request
                //    to the Store.
                final String processedDN = getDirTypePlugin().processDN(dn,
                                                                        connection);
                // The delete goes to the first replica that gives a connection; a successful
                // delete returns at once.
                connection.deleteObject(processedDN);
                return;
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
                //    and then to the UserStoreReplica instance and then invoke
                //    the handler to take acton.
                // Try the next replica.
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // Try the next replica.
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Return connection.
                putConnection(connection,builder, depth+1);
            }
        }
        // TODO Provide better information and details.
        try
        {
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }
    
    /**
     * Create a object in the container object
     * @param containerDn the dn of the container object
     * @param rdnAttrValue the relative distinguished name attribute value 
     * @param attributes the initial set of attributes
     * @param cache the storage cache aka. the stack
     * @throws JNDIException if the object already exists or this user does
     * not have proper authorization
     */
    public void createObject(
            final String containerDn,
            final String rdnAttrValue,
            final Collection<? extends Entry<? extends String,
                                             ? extends Collection<? extends Object>>>
                                                attributes,
            final StorageCache cache)
                throws JNDIException
    {
        createObject(containerDn, rdnAttrValue, attributes, cache, null, 0);
    }
    
    /**
     * Create a object in the container object
     * @param containerDn the dn of the container object
     * @param rdnAttrValue the relative distinguished name attribute value 
     * @param attributes the initial set of attributes
     * @param cache the storage cache aka. the stack
     * @throws JNDIException if the object already exists or this user does
     * not have proper authorization
     */
    public void createObject(
            final String containerDn,
            final String rdnAttrValue,
            final Collection<? extends Entry<? extends String,
                                             ? extends Collection<? extends Object>>>
                                                attributes,
            final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
            throws JNDIException
    {
        JNDIConnection connection = null;
        if(null != builder)
        {
            if(builder.isLoggableTerse())
            {
                StringUtil.labelTerse(builder, "Create object", depth);
                StringUtil.toStringTerse(builder, "Container", containerDn, depth+1);
                StringUtil.toStringTerse(builder, "Attributes",
                                         attrNamesToSingleString(attributes),
                                         depth+1);
            }
        }
        // BasicAttributes created with the no-argument constructor treats attribute ids as
        // case-sensitive. An entry whose id matches an earlier one exactly replaces it. The set is
        // built once, before the retry loop, so every replica receives the same attributes.
        Attributes createAttrs = new BasicAttributes();
        for(Entry<? extends String, ? extends Collection<? extends Object>> entry :
                attributes)
        {
            // Entries with an empty value collection are left out, because a BasicAttribute is
            // created from its first value. For example, {cn:[a], mail:[], ou:[x,y]} sends cn=a
            // and ou=x,y, and omits mail. A null value collection is not allowed here.
            if(!entry.getValue().isEmpty())
            {
                Iterator<? extends Object> iterator = entry.getValue().iterator();
                Attribute attr = new BasicAttribute(entry.getKey(), iterator.next());
                while(iterator.hasNext())
                    attr.add(iterator.next());
                createAttrs.put(attr);
            }
        }
        Set<String> attemptedReplicas = new HashSet<String>();
        while((connection =
                getNextAdminConnection(connection, cache, attemptedReplicas,
                                       builder, depth+1)) != null)
        {
            try
            {
                // Replace any of the processed in the DN before sending the request
                //    to the Store.
                final String processedDN = getDirTypePlugin().processDN(containerDn,
                                                                        connection);
                // Only the container DN goes through processDN; rdnAttrValue is passed unchanged.
                connection.createObject(processedDN, rdnAttrValue, createAttrs);
                return;
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
                //    and then to the UserStoreReplica instance and then invoke
                //    the handler to take acton.
                // Try the next replica.
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // Try the next replica.
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Return connection.
                putConnection(connection,builder, depth+1);
            }
        }
        // TODO Provide better information and details.
        try
        {
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }
    
    /**
     * Return a collection of data sources that are the collection of immediate 
     * children objects of the specified subtree dn   
     * @param dn the object whose immediate children objects are to be returned
     * @param attributes a String collection of attributes for the children or
     * null for all attributes
     * @param categoryName the optional category name for the search
     * @param cache the storage cache aka. the stack
     * @return a Collection of WritableDataSource instances
     * @throws JNDIException a general wrapper exception that provides the ability
     * to use causal chaining
     */
    public Collection<? extends SimpleWritableDataSource> getChildren(
            final String dn,
            final Collection<? extends String> attributes,
            final String categoryName,
            final StorageCache cache)
                throws JNDIException
    {
        // This method writes no log or builder output. The cached replica is still preferred on
        // the first attempt.
        JNDIConnection connection = null;
        Set<String> attemptedReplicas = new HashSet<String>();
        while((connection =
                getNextAdminConnection(connection, cache, attemptedReplicas,
                                       null, 0)) != null)
        {
            try
            {
                // Replace any of the processed in the DN before sending the request
                //    to the Store.
                final String processedDN = getDirTypePlugin().processDN(dn,
                                                                        connection);
                // The children come back as a finished collection, so the connection can be
                // returned in the finally block.
                return connection.getChildren(processedDN,
                                              attributes,
                                              categoryName);
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
                //    and then to the UserStoreReplica instance and then invoke
                //    the handler to take acton.
                // Try the next replica.
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // Try the next replica.
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Admin connection are pooled; therefore, we must always return them.
                // Return connection.
                putConnection(connection,null, 0);
            }
        }
        // TODO Provide better information and details.
        try
        {
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }
    
    /**
     * Retrieves an iterator of SearchResult instances that represent the 
     * search result   
     * @param dn the starting search location within the Store
     * @param filter the search filter
     * @param attributes The attributes to be returned
     * @param scope the search scope
     * @param cache the storage cache aka. stack
     * @return an iterator of SearchResult instances
     */
    public Iterator<SearchResult> doAdminSearch(final String dn, 
                                                final String filter,
                                                final Collection<? extends String> attributes,
                                                final int scope,  // SearchControls.SUBTREE_SCOPE                                                
                                                final StorageCache cache)
    {
        return doAdminSearch(dn, filter, attributes, scope, cache, null, 0);
    }

    /**
     * Retrieves an iterator of SearchResult instances that represent the 
     * search result   
     * @param dn the starting search location within the Store
     * @param filter the search filter
     * @param attributes The attributes to be returned
     * @param scope the search scope
     * @param cache the storage cache aka. stack
     * @return an iterator of SearchResult instances
     */
    public Iterator<SearchResult> doAdminSearch(
            final String dn, 
            final String filter,
            final Collection<? extends String> attributes,
            final int scope,  // SearchControls.SUBTREE_SCOPE
            final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
    {
        // Set up the search controls.
        SearchControls searchControls = new SearchControls();
        // scope is expected to be one of the SearchControls scope constants, such as
        // SUBTREE_SCOPE.
        searchControls.setSearchScope(scope);
        // When attributes is null, the returning attributes are left at the SearchControls
        // default, which requests all attributes. An empty collection sends an empty array.
        if(null != attributes)
            searchControls.setReturningAttributes(
                    attributes.toArray(new String[attributes.size()]));
        return doAdminSearch(dn, filter, searchControls, cache, builder, depth);
    }    

    /**
     * Retrieves an iterator of SearchResult instances that represent the
     * search result.
     * <p>
     * All of the exceptions from the doAdminSearch(String, String, SearchControls)
     * method are "eaten" because they are never thrown.
     * </p>
     * @param dn the starting search location within the Store
     * @param filter The attribute  value for lookup
     * @param attributes The attributes
     * @param searchScope the SearchControls.SUBTREE_SCOPE
     * @param cache the storage cache instance a.k.a. a stack
     * @return a iterator of SearchResult instances
     */
    public Iterable<? extends SearchResult> doAdminSearchEx(
            final String dn, 
            final String filter,
            final Collection<? extends String> attributes,
            final int searchScope,  // SearchControls.SUBTREE_SCOPE
            final StorageCache cache)
    {
        return doAdminSearchEx(dn, filter, attributes, searchScope, cache, null, 0);
    }

    /**
     * Retrieves an iterator of SearchResult instances that represent the
     * search result.
     * <p>
     * All of the exceptions from the doAdminSearch(String, String, SearchControls)
     * method are "eaten" because they are never thrown.
     * </p>
     * @param dn the starting search location within the Store
     * @param filter The attribute  value for lookup
     * @param attributes The attributes
     * @param searchScope the SearchControls.SUBTREE_SCOPE
     * @param cache the storage cache instance a.k.a. a stack
     * @return a iterator of SearchResult instances
     */
    public Iterable<? extends SearchResult> doAdminSearchEx(
            final String dn, 
            final String filter,
            final Collection<? extends String> attributes,
            final int searchScope,  // SearchControls.SUBTREE_SCOPE
            final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
    {
        // The search runs at once, when this method is called, not when the Iterable is traversed.
        return new SearchResultIterable<SearchResult>(doAdminSearch(dn, filter, attributes,
                                                          searchScope, cache, builder, depth));
    }

    /**
     * This wraps a single iterator. iterator() returns the same object on every call, so only the
     * first traversal sees the results; a second for-each finds it already exhausted.
     */
    private static class SearchResultIterable<T extends SearchResult> implements Iterable<T>
    {
        private final Iterator<T> it;

        SearchResultIterable(final Iterator<T> it)
        {
            this.it = it;
        }

        @Override
        public Iterator<T> iterator() {
            return it;
        }
    }    
    
    /**
     * Retrieves an iterator of SearchResult instances that represent the 
     * search result 
     * @param dn the starting search location within the Store
     * @param filter The attribute  value for lookup
     * @param searchControls the search controls
     * @param cache the storage cache aka. stack
     * @return an iterator of SearchResult instances
     */
    public Iterator<SearchResult> doAdminSearch(final String dn,
            final String filter,
            final SearchControls searchControls,
            final StorageCache cache)
    {
        return doAdminSearch(dn, filter, searchControls, cache, null, 0);
    }
    
    /**
     * Retrieves an iterator of SearchResult instances that represent the 
     * search result 
     * @param dn the starting search location within the Store
     * @param filter The attribute  value for lookup
     * @param searchControls the search controls
     * @param cache the storage cache aka. stack
     * @return an iterator of SearchResult instances
     */
    public Iterator<SearchResult> doAdminSearch(final String dn,
            final String filter,
            final SearchControls searchControls,
            final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
    {
        // This search uses no request controls and no holder for response controls.
        return doAdminSearch(dn, filter, searchControls, null, null, cache, builder, depth);
    }

    /**
     * Retrieves an iterator of SearchResult instances that represent the 
     * search result   
     * @param dn the starting search location within the Store
     * @param filter The attribute  value for lookup
     * @param searchControls The search controls
     * @param requestControls the request controls
     * @param responseControls the response controls
     * @param cache The storage cache aka. stack
     * @return an iterator of SearchResult instances
     */
    public Iterator<SearchResult> doAdminSearch(
            final String dn,
            final String filter,
            final SearchControls searchControls,
            final Control[] requestControls,
            final Control [] [] responseControls,
            final StorageCache cache)
    {
        return doAdminSearch(dn, filter, searchControls, requestControls, responseControls, cache, null, 0);
    }
    
    /**
     * Retrieves an iterator of SearchResult instances that represent the 
     * search result   
     * @param dn the starting search location within the Store
     * @param filter The attribute  value for lookup
     * @param searchControls The search controls
     * @param requestControls the request controls
     * @param responseControls the response controls
     * @param cache The storage cache aka. stack
     * @return an iterator of SearchResult instances
     */
    public Iterator<SearchResult> doAdminSearch(
            final String dn,
            final String filter,
            final SearchControls searchControls,
            final Control[] requestControls,
            final Control[][] responseControls,
            final StorageCache cache,
            final LogMessageBuilder builder, final int depth)
    {
        JNDIConnection connection = null;
        // Results are copied out of the NamingEnumeration into this list before returning. That
        // lets the finally block give the connection back to its pool. The returned iterator holds
        // no connection.
        List<SearchResult> enumSearchResults = new LinkedList<SearchResult>();
        // Create suitable variables for logging.
        String requestControlCount = (null == requestControls) ? "0"
                                                               : ""+requestControls.length;
        String attributeNames = "";
        // A null returning-attribute array means all attributes; it is logged as an empty string.
        String[] attributeNamesA = searchControls.getReturningAttributes();
        if(null != attributeNamesA)
            attributeNames = StringUtil.toSingleString(attributeNamesA);
        // The numeric scope is converted through SearchScope.fromNumber only for the log text. The
        // search itself uses searchControls unchanged.
        final String scope = SearchScope.fromNumber(searchControls.
                                                    getSearchScope()).toXml();
        // This will support either a builder or the traditional logging.
        if(null == builder)
        {
            log(new JNDILogEvent(
                "Base context: "+dn+
                ", Filter: "+filter+", Scope: "+scope+", Attributes: "+
                attributeNames+", Request Controls: "+requestControlCount,
                Level.FINEST));
        }
        else if(builder.isLoggableTerse())
        {
            StringUtil.labelTerse(builder, "Admin search", depth);
            StringUtil.toStringTerse(builder, "Context", dn, depth+1);
            StringUtil.toStringTerse(builder, "Scope", scope, depth+1);
            StringUtil.toStringTerse(builder, "Filter", filter, depth+1);
            if(builder.isLoggableVerbose())
            {
                StringUtil.toStringVerbose(builder, "Attributes",
                                           attributeNames, depth+1);
                StringUtil.toStringVerbose(builder, "Request controls",
                                           requestControls, depth+1);
                StringUtil.toStringVerbose(builder, "Response controls",
                                           responseControls, depth+1);
            }
        }
        Set<String> attemptedReplicas = new HashSet<String>();
        connection = getNextAdminConnection(connection, cache,
                                            attemptedReplicas, builder, depth+1);
        while(connection != null)
        {
            // This will support either a builder or the traditional logging.
            if(null == builder)
            {
                log(new JNDILogEvent(
                    "Try connection: "+connection.getUserStoreReplica().getHost(),
                    Level.FINEST));
            }
            else if(builder.isLoggableVerbose())
                StringUtil.toStringVerbose(builder, "Try connection",
                                           connection.getUserStoreReplica().getHost(), depth+1);
            try
            {
                try
                {
                    NamingEnumeration<SearchResult> enumSearchResultsLocal;
                    // Replace any of the processed in the DN before sending the request
                    //    to the Store.
                    final String processedDN = getDirTypePlugin().processDN(dn,
                                                                            connection);
                    if(null != builder)
                    {
                        // All warnings should be suppressed.
                        try(final LogMessageBuilder.LevelState state = builder.pushLevel(
                                Level.WARNING))
                        {
                            enumSearchResultsLocal =
                                    connection.doSearch(processedDN, searchControls,
                                                        filter, requestControls,
                                                        responseControls,
                                                        builder, depth+2);
                        }
                    }
                    else
                        enumSearchResultsLocal =
                                connection.doSearch(processedDN, searchControls,
                                                    filter, requestControls,
                                                    responseControls,
                                                    null, 0);
                    // The enumeration is drained completely while the connection is still held.
                    // For a large result set, the whole set is kept in memory.
                    while(enumSearchResultsLocal.hasMore())
                        enumSearchResults.add(
                                enumSearchResultsLocal.next());
                }
                catch(PartialResultException e)
                {
                    // This will support either a builder or the traditional logging.
                    if(null == builder)
                    {
                        // A PartialResultException while reading keeps the results gathered so far
                        // and still counts as success. The method returns them, and no other
                        // replica is tried.
                        log(new JNDILogEvent("Searching for LDAP object: " +
                                             "base: " + dn +
                                             ", filter: " + filter, Level.FINEST,
                                             new Object[]{e}));
                    }
                    else if(builder.isLoggableVerbose())
                    {
                        StringUtil.toStringVerbose(builder,
                                                   "Partial result reported",
                                                   e.toString(), depth+2);
                    }
                }
                // This will support either a builder or the traditional logging.
                if(null == builder)
                {
                    log(new JNDILogEvent("Found " + enumSearchResults.size() + " results.",
                        Level.FINEST));
                }
                else if(builder.isLoggableTerse())
                    StringUtil.toStringTerse(builder, "Result count",
                                             enumSearchResults.size(),
                                             depth+2);
                return enumSearchResults.iterator();
            }
            catch(JNDIExceptionCommunication e)
            {
        // TODO: Translate from the connection to the replica reference
        //    and then to the UserStoreReplica instance and then invoke the
        //    handler to take acton.
                // This will support either a builder or the traditional logging.
                if(null == builder)
                {
                    // A communication failure is only logged. The loop then asks for the next
                    // connection, and that call restarts this replica.
                    log(new JNDILogEvent("While performing a LDAP search: " +
                                     "Base context: " + dn + ", Filter: " + filter +
                                     ", Scope: " + searchControls.getSearchScope(),
                                     Level.FINEST, new Object[] {e}));
                }
                else if(builder.isLoggableTerse())
                {
                    StackUtil.logThrowable(builder, "Communication error while performing search",
                                           e, depth+2);
                }
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // This will support either a builder or the traditional logging.
                if(null == builder)
                {
                    // A socket timeout takes the same path as a communication failure: it is
                    // logged, the next replica is tried, and this replica is restarted.
                    log(new JNDILogEvent("While performing a LDAP search: " +
                                     "Base context: " + dn + ", Filter: " + filter +
                                     ", Scope: " + searchControls.getSearchScope(),
                                     Level.FINEST, new Object[] {e}));
                }
                else if(builder.isLoggableTerse())
                {
                    StackUtil.logThrowable(builder, "Communication error while performing search",
                                           e, depth+2);
                }
            }
            catch(JNDIExceptionNameNotFound e)
            {
                // This will support either a builder or the traditional logging.
                if(null == builder)
                {
                    // A missing base DN is treated as an empty answer, not as a failure. The loop
                    // stops without trying other replicas and without restarting this one.
                    log(new JNDILogEvent("No hits for search.",
                                         Level.FINEST, new Object[] {e}));
                }
                else if(builder.isLoggableTerse())
                {
                    StringUtil.toStringTerse(builder, "Result count",
                                             0, depth+2);
                }
                break;
            }
            catch(Exception e)
            {
                // This will support either a builder or the traditional logging.
                if(null == builder)
                {
                    // Any other exception also stops the search and is only logged. This method
                    // never throws, so a caller sees a failure the same way as an empty result.
                    log(new JNDILogEvent("While performing a LDAP search: " +
                                         "Base context: " + dn + ", Filter: " + filter +
                                         ", Scope: " + searchControls.getSearchScope(),
                                         Level.FINEST, new Object[] {e}));
                }
                else if(builder.isLoggableTerse())
                {
                    StackUtil.logThrowable(builder, "Error while performing search",
                                           e, depth+2);
                }
                break;
            }
            finally
            {
                // Return connection.
                putConnection(connection,builder, depth+1);
            }
            // This point is reached only after a communication error or a timeout. Passing the
            // failed connection makes getNextAdminConnection restart its replica.
            connection = getNextAdminConnection(connection, cache,
                                                attemptedReplicas,
                                                builder, depth+1);
        }
        // connection is null only when the replicas ran out. After a break it still refers to the
        // connection that was returned to the pool, so this message is not written in that case.
        if(null == connection)
        {
            // This will support either a builder or the traditional logging.
            if(null == builder)
                log(new JNDILogEvent("Unable to obtain non-null connection.",
                                     Level.FINEST));
            else if(builder.isLoggableTerse())
            {
                StringUtil.messageTerse(builder, "Unable to obtain a connection", depth+1);
            }
        }
        // The method returns whatever was gathered, which is an empty iterator when no replica
        // answered.
        return enumSearchResults.iterator();
    }

    /**
     * Perform the specified extended LDAP operation
     * @param request the request
     * @param cache the optional cache storage aka. stack
     * @return the extended operation response
     * @throws JNDIException
     */
    public ExtendedResponse extendedOperation(
            final ExtendedRequest request, final StorageCache cache)
            throws JNDIException
    {
        return extendedOperation(request, cache, null, 0);
    }

    /**
     * Perform the specified extended LDAP operation
     * @param request the request
     * @param cache the optional cache storage aka. stack
     * @param builder an optional builder that maintains state
     * @param depth the current depth
     * @return the extended operation response
     * @throws JNDIException
     */
    public ExtendedResponse extendedOperation(
                final ExtendedRequest request, final StorageCache cache,
                final LogMessageBuilder builder, final int depth)
            throws JNDIException
    {
        JNDIConnection connection = null;
        // Set the Attributes in the logger
        if(null != builder)
        {
            if(builder.isLoggableTerse())
            {
                StringUtil.labelTerse(builder, "Extended operation", depth);
                StringUtil.toStringTerse(builder, "Identifier", request.getID(),
                                         depth+1);
            }
        }
        Set<String> attemptedReplicas = new HashSet<String>();
        while((connection =
                getNextAdminConnection(connection, cache, attemptedReplicas,
                                       builder, depth+1)) != null)
        {
            try
            {
                // An extended request carries no DN parameter here, so no processDN step is
                // applied. The request is sent unchanged.
                return connection.extendedOperation(request, builder, depth+1);
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
                //    and then to the UserStoreReplica instance and then invoke
                //    the handler to take acton.
                // Try the next replica.
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // Try the next replica.
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Return connection.
                putConnection(connection,builder, depth+1);
            }
        }
        // TODO Provide better information and details.
        try
        {
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }
    

    /**
     * Get the Schema for the specified object
     * @param dn the dn of the object from which the schema is to be retrieved
     * @return The SchemaDescriptor for the given dn.
     * @throws JNDIException if it is not possible to retrieve the schema for 
     * the specified object
     */
    public SchemaDescriptor getSchema(final String dn)
            throws JNDIException
    {
        return getSchema(dn, null, 0);
    }

    /**
     * Get the Schema for the specified object
     * @param dn the dn of the object from which the schema is to be retrieved
     * @return The SchemaDescriptor for the given dn.
     * @throws JNDIException if it is not possible to retrieve the schema for 
     * the specified object
     */
    public SchemaDescriptor getSchema(final String dn,
            final LogMessageBuilder builder, final int depth)
                    throws JNDIException
    {
        JNDIConnection connection = null;
        // Set the Attributes in the logger
        if(null != builder)
        {
            if(builder.isLoggableTerse())
            {
                StringUtil.labelTerse(builder, "Read schema", depth);
                StringUtil.toStringTerse(builder, "DN", dn, depth+1);
            }
        }
        Set<String> attemptedReplicas = new HashSet<String>();
        // The null cache means no cached replica is preferred and the chosen replica is not
        // recorded.
        while((connection =
                getNextAdminConnection(connection, null, attemptedReplicas,
                                       builder, depth+1)) != null)
        {
            try
            {
                // Replace any of the processed in the DN before sending the request
                //    to the Store.
                final String processedDN = getDirTypePlugin().processDN(dn,
                                                                        connection);
                return connection.getSchema(processedDN);
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
                //    and then to the UserStoreReplica instance and then invoke
                //    the handler to take acton.
                // Try the next replica.
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // Try the next replica.
            }
            catch(final JNDIException e)
            {
                // TODO Trace
                throw e;
            }
            finally
            {
                // Return connection.
                putConnection(connection,builder, depth+1);
            }
        }
        // TODO Provide better information and details.
        try
        {
            Thread.sleep(NO_LDAP_SERVICE_SLEEP);
        }
        catch (Throwable e)
        {
            // TODO When sleep threw for builder.
            Thread.currentThread().interrupt();
        }
        throw new JNDIExceptionLDAPServiceNotAvailable();
    }
    
    /**
     * Attempt to authenticate a user in a one-shot connect-bind-disconnect
     * operation
     * @param dn the dn of the user to be authenticated
     * @param password the user's password
     * @param cache the optional storage cache aka. the stack
     * @throws JNDIException if the authentication failed
     */
    public void authenticateUser(final String dn,
                                 final String password,
                                 final StorageCache cache)
                throws JNDIException
    {
        // A null password becomes a PasswordHolder over a null array, and the call continues.
        authenticateUser(dn, new PasswordHolder(null != password ?
                                                password.toCharArray() : null),
                         cache);
    }
    
    /**
     * Attempt to authenticate a user in a one-shot connect-bind-disconnect
     * operation
     * @param dn the dn of the user to be authenticated
     * @param holder the holder for the user's password character array
     * @param cache the optional storage cache aka. the stack
     * @throws JNDIException if the authentication failed
     */
    public void authenticateUser(final String dn,
            final PasswordHolder holder,
            final StorageCache cache)
                throws JNDIException
    {
        authenticateUser(dn, holder, cache, null, 0);
    }

    /**
     * Attempt to authenticate a user in a one-shot connect-bind-disconnect
     * operation
     * @param dn the dn of the user to be authenticated
     * @param password the user's password
     * @param cache the optional storage cache aka. the stack
     * @throws JNDIException if the authentication failed
     */
    public void authenticateUser(final String dn,
                                 final String password,
                                 final StorageCache cache,
                                 final Map<String, Object> properties)
            throws JNDIException
    {
        authenticateUser(dn, new PasswordHolder(null != password ?
                                                password.toCharArray() : null),
                         cache, null, 0);
    }

    /**
     * Attempt to authenticate a user in a one-shot connect-bind-disconnect
     * operation
     * @param dn the dn of the user to be authenticated
     * @param password the user's password
     * @param cache the optional storage cache aka. the stack
     * @param builder the builder
     * @throws JNDIException if the authentication failed
     */
    public void authenticateUser(final String dn,
                                 final String password,
                                 final StorageCache cache,
                                 final LogMessageBuilder builder,
                                 final int depth)
            throws JNDIException
    {
        authenticateUser(dn, new PasswordHolder(null != password ?
                                                password.toCharArray() : null),
                         cache, builder, depth);
    }
    
    /**
     * Attempt to authenticate a user in a one-shot connect-bind-disconnect
     * operation
     * @param dn the dn of the user to be authenticated
     * @param password the user's password
     * @param cache the optional storage cache aka. the stack
     * @param builder the builder
     * @throws JNDIException if the authentication failed
     */
    public void authenticateUser(final String dn,
                                 final String password,
                                 final StorageCache cache,
                                 final Map<String, Object> properties,
                                 final LogMessageBuilder builder,
                                 final int depth)
            throws JNDIException
    {
        authenticateUser(dn, new PasswordHolder(null != password ?
                                                password.toCharArray() : null),
                         cache, builder, depth);
    }
    
    /**
     * Attempt to authenticate a user in a one-shot connect-bind-disconnect
     * operation
     * @param dn the dn of the user to be authenticated
     * @param holder the holder for the user's password character array
     * @param cache the optional storage cache aka. the stack
     * @param builder the builder
     * @throws JNDIException if the authentication failed
     */
    public void authenticateUser(final String dn,
                                 final PasswordHolder holder,
                                 final StorageCache cache,
                                 final LogMessageBuilder builder,
                                 final int depth)
            throws JNDIException
    {
        // The start time feeds the elapsed milliseconds that are reported to the monitoring
        // listener for each outcome.
        long start = System.currentTimeMillis();
        // Set the Attributes in the logger
        if(null == builder)
        {
            if(isLoggable(Level.INFO))
            {
                log(new JNDILogEvent("AuthenticateUser: User Store: "+
                                     getDisplayName()+", User DN: "+dn,
                                     Level.INFO, LogAudience.SUPPORT));
            }
        }
        else if(builder.isLoggableTerse())
        {
            StringUtil.labelTerse(builder, "Authenticate user", depth);
            StringUtil.toStringTerse(builder, "DN", dn, depth+1);
        }
        // Collect the operation details for monitoring.
        Map<String,Object> requestDetails = null;
        Map<String,Object> responseDetails = null;
        // The detail maps are created only when a monitoring listener is present and wants
        // operation details. Every later addOperationDetails call is guarded by responseDetails
        // being non-null, so the listener is only used when these maps exist.
        if(null != m_monitoringListener)
            if(m_monitoringListener.isOperationDetailsEnabled())
            {
                requestDetails = new HashMap<String,Object>();
                requestDetails.put("UserDN", dn);
                responseDetails = new HashMap<String,Object>();
            }
        JNDIConnection connection;
        // A communication failure or socket timeout restarts the loop with a fresh
        // getNextUserConnection call, and that call again considers every replica. Success, a null
        // connection, or any other JNDIException leaves the method. In a do-while(true), continue
        // jumps to the always-true condition.
        do
        {
            // Attempt to create the connection. If the list changes this
            //    will be ignored and the next one used, if present.
            //    This is really an acceptable condition.
            connection = null;
            // connection is reset to null at the top of every pass, so the finally block below
            // never returns a connection from an earlier pass a second time.
            try
            {
                // Replace any of the processed in the DN before sending the request
                //    to the Store.
                final String processedDN =
                        getDirTypePlugin().processDN(dn, connection);
                // Create a temporary connection but only for the DN and password
                //    specified.
                connection = getNextUserConnection(processedDN, holder, cache,
                                                   builder, depth+1);
                // A null connection means no replica could bind these credentials. The method
                // pauses for NO_LDAP_SERVICE_SLEEP and then throws
                // JNDIExceptionLDAPServiceNotAvailable. Monitoring details are recorded first only
                // when a detail map exists.
                if(null == connection)
                {
                    // TODO Attached URI to response that was attempted for the
                    //   connection bind.
                    if(null != responseDetails)
                    {
                        responseDetails.put("Exception",
                                "LDAP Service Not Available: Null Connection");
                        long delta = System.currentTimeMillis()-start;
                        m_monitoringListener.addOperationDetails(
                                "AuthenticateUser", "<unavailable>",
                                requestDetails, responseDetails, delta, false);
                        // Set the Attributes in the logger
                        if(isLoggable(Level.SEVERE))
                            log(new JNDILogEvent(
                                    "AuthenticateUser: LDAP service not available: " +
                                    "null connection.", Level.SEVERE));
                    }
                    // TODO Provide better information and details. Log the
                    //  connection's URL too.
                    try
                    {
                        Thread.sleep(NO_LDAP_SERVICE_SLEEP);
                    }
                    catch (Throwable e)
                    {
                        // TODO When sleep threw for builder.
                        Thread.currentThread().interrupt();
                    }
                    // Return the necessary exception
                    throw new JNDIExceptionLDAPServiceNotAvailable();
                }
                // Normal successful case.
                if(null != responseDetails)
                {
                    long delta = System.currentTimeMillis()-start;
                    m_monitoringListener.addOperationDetails(
                            "AuthenticateUser",
                            connection.getId(),
                            requestDetails, responseDetails, delta, true);
                    // Set the Attributes in the logger
                    if(isLoggable(Level.INFO))
                        log(new JNDILogEvent(
                                    "AuthenticateUser: success.", Level.INFO));
                }
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
                //    and then to the UserStoreReplica instance and then invoke
                //    the handler to take acton.
                // Reattempt a connection to a replica.
                continue;
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // Reattempt a connection to a replica.
                continue;
            }
            catch(JNDIException e)
            {
                // The exception text records at most four levels of the cause chain; see
                // getExceptionDescription.
                if(null != responseDetails)
                {
                    // Add the exception to the response details.
                    responseDetails.put("Exception", "The Connection Bind Threw: "+
                                        getExceptionDescription(e, 4));
                    long delta = System.currentTimeMillis()-start;
                    m_monitoringListener.addOperationDetails(
                            "AuthenticateUser",
                            (null != connection) ? connection.getId() : "[Unknown]",
                            requestDetails, responseDetails, delta, false);
                    // Set the Attributes in the logger
                    if(isLoggable(Level.WARNING))
                        log(new JNDILogEvent(
                                    "AuthenticateUser: Exception on Create Connection: "+e.toString(),
                                    Level.WARNING));
                }
                // Any JNDIException other than the communication and socket-timeout kinds ends the
                // authentication, and no further replica is tried.
                throw e;
            }
            finally
            {
                // The bound user connection goes back to its replica on every path that obtained
                // one, success included. A null from getNextUserConnection leaves nothing to
                // return.
                if(null != connection)
                    putConnection(connection,builder, depth+1);
            }
            // If we get to this point everything has worked just fine.
            return;
        } while(true);
    }

    /**
     * Allows the plugin for the specific directory type check the login
     * policy
     * @param dn the target object distinguished name
     * @throws JNDIException any exception thrown by this call; if the
     * direcory's plugin login policy check is successful, no exception
     * is thrown
     */
    public LDAPStorePlugin.LoginPolicyResult checkLoginPolicy(String dn)
            throws JNDIException
    {
        // Construct a LoagBuilder
        try(LogMessageBuilder builder = new LogMessageBuilder(Level.FINER,
                                                              Level.FINEST,
                                                              getLogger()))
        {
            // The builder logs at FINER and FINEST through whatever logger setLogger stored. That
            // logger is null until it is set. The builder is closed when the check returns or
            // throws.
            return checkLoginPolicy(dn, builder, 0);
        }
    }
    
    /**
     * Allows the plugin for the specific directory type check the login
     * policy
     * @param dn the target object distinguished name
     * @param builder the builder that currently holds the login state
     * @param depth the current tracing depth
     * @throws JNDIException any exception thrown by this call; if the
     * direcory's plugin login policy check is successful, no exception
     * is thrown
     */
    public LDAPStorePlugin.LoginPolicyResult checkLoginPolicy(String dn,
                                           LogMessageBuilder builder,
                                           final int depth)
            throws JNDIException
    {
        StringUtil.messageTerse(builder, "Perform login policy check, if available",
                                depth);
        JNDIConnection conn = null;
        Set<String> attemptedReplicas = new HashSet<String>();
        // This loop passes no cache. When no replica is left it throws a plain JNDIException
        // without the pause the other operations use. Exceptions other than communication failures
        // and timeouts propagate after the connection is returned.
        while((conn = getNextAdminConnection(conn, null, attemptedReplicas,
                                             builder, depth+1)) != null)
        {
            try
            {
                // Perform the directory type login policy check if
                //    available.
                return getDirTypePlugin().checkLoginPolicy(dn, conn, builder, depth+1);
            }
            catch(JNDIExceptionCommunication e)
            {
                // TODO Translate from the connection to the replica reference
            }
            catch(JNDIExceptionSocketTimeout e)
            {
                // TODO Record success or failure to a logging buffer.
            }
            finally
            {
                putConnection(conn,builder, depth+1);
            }
        }
        throw new JNDIException("No admin connection is available");
    }
    
    /**
     * Get the next authenticated connection, if possible. The list of store
     * replicas defines the replicas in fail-over order and may change dynamically
     *
     * @param dn
     * @param holder
     * @param cache
     * @param builder
     * @param depth
     *
     * @return
     * @throws JNDIException
     */
    private JNDIConnection getNextUserConnection(final String dn,
                                                 final PasswordHolder holder,
                                                 final StorageCache cache,
                                                 final LogMessageBuilder builder,
                                                 final int depth)
                throws JNDIException
    {
        // Unlike the admin path, the set of attempted replicas is local here, so every call starts
        // over across all replicas. The cached replica is tried first. A
        // JNDIExceptionLDAPServiceNotAvailable from that replica is swallowed so the loop can go
        // on. The same exception from a replica reached in the loop propagates to the caller.
        JNDIConnection connection = null;
        Set<String> attemptedReplicas = new HashSet<String>();
        ///// Is the cache available and can the connection be initialized
        /////   from it?
        if(null != cache)
        {
            // The cache maps this store's getId() to the id of the replica that last gave a
            // connection. Because getId() changes once initiateShutdown runs, entries stored under
            // the earlier id are no longer found after that.
            String dsReplicaId = cache.getItem(getId());
            if(null != dsReplicaId)
            {
                // Attempt to find the replica.
                JNDIStoreReplica replica = CollectionUtil.findById(
                                    dsReplicaId, m_replicas);
                // Check that the replica was actually found.
                if(null != replica)
                {
                    // Check that the replica is not being restarted this takes
                    //    high priority.
                    if(!replica.isBeingRestarted())
                    {
                        // Add the replica that was selected from the cache.
                        attemptedReplicas.add(replica.getId());
                        // Log the consideration of this replica.
                        replicaConsideredForConnection(replica);
                        try
                        {
                            // Acquire an authenticated connection against the LDAP
                            //    server using the bind credentials.
                            connection = replica.getUserConnection(
                                    getDirTypePlugin().processDN(dn,connection),
                                    holder,
                                    builder,depth+1);
                            // Check that the connection is non-null.
                            if(null != connection)
                            {
                                // Log the use of this connection.
                                // If that works, no further for-loop
                                //    processing is needed.
                                gotUserConnection(replica);
                                return connection;
                            }
                        }
                        catch(JNDIExceptionLDAPServiceNotAvailable e)
                        {
                            // Ignore and the loop will continue.
                        }
                    }
                    else
                    {
                        // Just log the attempt.
                        //  Add the current replica information and then continue.
                        replicaIgnored(replica);
                    }
                }
            }
        }
        // Loop through the list in fail-over memory of replicas.
        for(JNDIStoreReplica replica : getUserStoreReplicasInLoadOrder())
        {
            // If the replicas were shuffled or changed it is possible that
            //    the replica from the cache may appear again.
            //    Ignore it if it was attempted.
            if(!attemptedReplicas.contains(replica.getId()))
            {
                // Log the consideration of this replica.
                replicaConsideredForConnection(replica);
                // Add the considered replica.
                attemptedReplicas.add(replica.getId());
                // Check that the replica is not being restarted this takes
                //    high priority.
                if(!replica.isBeingRestarted())
                {
                    // Acquire an authenticated connection against the LDAP
                    //    server using the bind credentials.
                    connection = replica.getUserConnection(
                            getDirTypePlugin().processDN(dn,connection),
                            holder,
                            builder,depth+1);
                    // Check that the connection is non-null.
                    if(null != connection)
                    {
                        // This connection was selected, reuse and place in
                        //    the cache so that it is selected again.
                        if(null != cache)
                            // Add the Identifier associated with this replica.
                            cache.putItem(getId(),replica.getId());
                        // Log the use of this connection.
                        gotUserConnection(replica);
                        return connection;
                    }
                    // No connection was available for the replica, try the
                    //    next one.
                }
                // The replica is currently being restarted log the event
                else
                    // Just log the attempt.
                    replicaIgnored(replica);
            }
        }
        // Null means every replica was skipped, was being restarted, or returned no connection for
        // these credentials.
        return null;
    }
    
    /**
     * Get the next admin connection, if possible.  The list of store
     * replicas defines the replicas in fail-over order and may change dynamically
     * 
     * @param connection
     * @param cache
     * @param attemptedReplicas
     * @param builder
     * @param depth
     * @return
     */
    private JNDIConnection getNextAdminConnection(JNDIConnection connection,
                                                  final StorageCache cache,
                                                  final Set<String> attemptedReplicas,
                                                  final LogMessageBuilder builder,
                                                  final int depth)
    {
        // Each replica is tried at most once per operation. The caller owns attemptedReplicas and
        // passes the same set on every call, and the set keeps growing by replica id. The order
        // is: the cached replica, on the first call only; then the replicas by ascending load,
        // shuffled when all loads are equal. The method returns null once every replica has been
        // tried or is being restarted.
        if(null != builder)
            if(builder.isLoggableVerbose())
                StringUtil.labelVerbose(builder, "Get next available admin connection", depth);
        // Been here done that.
        // If the Replica failed then it is shutdown.
        if(null != connection)
        {
            // Any non-null connection passed in is treated as a failed attempt, and its replica is
            // restarted before another one is chosen. Callers have already handed that connection
            // to putConnection in their finally block, so the restart happens after the connection
            // is back with its replica. The first call of each operation passes null, so nothing
            // is restarted then.
            JNDIStoreReplica replica = connection.getUserStoreReplica();
            // TOOD: The replica of the connection should not be null;
            //   populated in buildLDAPConnection(). However, until this is
            //   resolved and present this will be a safe check.
            if(null != replica)
                replica.restart("Get next connection - failed replica",
                        builder, depth+1);
        }
        // Check that the cache is available and if it is check the next
        //  available replica. This will always be the first attempted in the
        //  case of failures but if the replicas are not being restarted the
        //  connections are reused.
        if(null != cache)
        {
            String dsReplicaId = cache.getItem(getId());
            // The cached replica is preferred only while the attempted set is still empty, which
            // means on the first call of an operation. On later calls it can only come up through
            // the load-ordered loop below. By then its id is already in the set if it was tried
            // here.
            if(attemptedReplicas.isEmpty() && (null != dsReplicaId))
            {
                // Attempt to find the replica.
                JNDIStoreReplica replica = CollectionUtil.findById(
                        dsReplicaId, m_replicas);
                // Check that the replica was actually found.
                // Check that the replica is not being restarted this takes
                //    high priority else this is not applicable.
                if((null != replica) && !replica.isBeingRestarted())
                {
                    // Add the replica that was selected.
                    attemptedReplicas.add(replica.getId());
                    // Log the consideration of this replica.
                    replicaConsideredForConnection(replica);
                    // Attempt to obtain a connection from the replica
                    connection = replica.getAdminConnection(builder,depth+1);
                    // A connection from the cached replica is returned without writing the cache
                    // again, because the cache already names this replica.
                    if(null != connection)
                    {
                        return connection;
                    }
                    // No connection was available for the replica, try the
                    //    next one.
                }
            }
        }
        // Loop through the list in fail-over memory of replicas.
        for(JNDIStoreReplica replica : getUserStoreReplicasInLoadOrder())
        {
            // If the replicas were shuffled or changed it is possible that
            //    the same replica may be referenced. Ignore that attempt.
            if(!attemptedReplicas.contains(replica.getId()))
            {
                // Log the consideration of this replica.
                replicaConsideredForConnection(replica);
                // Add the considered replica.
                attemptedReplicas.add(replica.getId());
                // Check that the replica is not being restarted this takes
                //    high priority else this is not applicable.
                if(!replica.isBeingRestarted())
                {
                    // Attempt to obtain a connection from the replica
                    connection = replica.getAdminConnection(builder,depth+1);
                    // Check that the connection is non-null.
                    if(null != connection)
                    {
                        // This connection was selected, reuse and place in
                        //    the cache so that it is selected again.
                        if(null != cache)
                            // Add the Identifier associated with this replica.
                            cache.putItem(getId(),replica.getId());
                        // Log the use of this connection.
                        gotAdminConnection(replica);
                        return connection;
                    }
                    // No connection was available for the replica, try the
                    //    next one.
                }
                // The replica is currently being restarted log the event
                else
                    // Just log the attempt.
                    replicaIgnored(replica);
            }
        }
        // Null tells the caller that no replica is left for this operation. Most callers then
        // sleep NO_LDAP_SERVICE_SLEEP and throw JNDIExceptionLDAPServiceNotAvailable.
        // doAdminSearch instead returns what it has, and checkLoginPolicy throws a plain
        // JNDIException.
        return null;
    }

    /**
     * Place the connection back into the pool.
     * @param connection
     * @param builder
     * @param depth
     */
    private void putConnection(JNDIConnection connection,
                               LogMessageBuilder builder, final int depth)
    {
        // The connection must be non-null. A connection that has no replica is not returned
        // anywhere.
        JNDIStoreReplica replica = connection.getUserStoreReplica();
        if(null != replica)
            replica.putConnection(connection, builder, depth);
    }

    /**
     *
     * @param replica
     */
    public void replicaConsideredForConnection(JNDIStoreReplica replica)
    {
        // This does nothing without a monitoring listener; the same holds for the three reporting
        // methods below.
        if(null != m_monitoringListener)
            m_monitoringListener.replicaConsideredForConnection(
                    replica.getDisplayName(),
                    replica.getHost());
    }

    /**
     *
     * @param replica
     */
    public void replicaIgnored(JNDIStoreReplica replica)
    {
        if(null != m_monitoringListener)
            m_monitoringListener.replicaIgnored(replica.getDisplayName(),
                                                replica.getHost());
    }

    /**
     *
     * @param replica
     */
    public void gotUserConnection(JNDIStoreReplica replica)
    {
        if(null != m_monitoringListener)
            m_monitoringListener.gotUserConnection(replica.getDisplayName(),
                                                   replica.getHost());
    }

    /**
     *
     * @param replica
     */
    public void gotAdminConnection(JNDIStoreReplica replica)
    {
        if(null != m_monitoringListener)
            m_monitoringListener.gotAdminConnection(replica.getDisplayName(),
                                                   replica.getHost());
    }

    @Override
    public void toXml(final XMLStreamWriter writer)
            throws XMLStreamException
    {
        // The element carries the store's settings as attributes, followed by one child written by
        // each replica.
        XMLUtil.startElementNS(writer, Namespace.NULL, "UserStore");
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "id",
                getId());
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "displayName",
                getDisplayName());
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "directoryName",
                               getDirectoryName());
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "adminUserName",
                getAdminUsername());
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "idleTimeout",
                getIdleLdapConnectionTimeout());
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "allowRebind",
                isUserConnectionRebindAllowed());
        XMLUtil.setAttributeNS(writer, Namespace.NULL, "maxWaitReservations",
                getMaxWaitReservations());
        // Now place each of the UserStoreReplicas into the writer
        try
        {
            // Each replica writes one child element.
            for(JNDIStoreReplica replica : m_replicas)
                replica.toXml(writer);
        }
        catch(Throwable e)
        {
            // A failure leaves the replica's element open, so it is passed on rather than closed
            // over with a truncated document.
            throw e;
        }
        XMLUtil.endElementNS(writer);
    }

    /**
     *
     * @param throwable
     * @return
     */
    private String getExceptionDescription(JNDIException throwable,
            int limitDepth)
    {
        // Provide a bound truly on the limit depth.
        StringBuilder descr = new StringBuilder(512);
        // Need to walk the exception chain and extract descriptions.
        if(limitDepth < 1)
            limitDepth = 1;
        // The result starts with the top exception's class, then adds the classes from getRoot()
        // down the cause chain until limitDepth names are written. The message comes from the
        // deepest throwable reached. For example, X with root R whose cause is C, at limit 4,
        // gives "X: R: C: <C's message>". At limit 2 it gives "X: R: <C's message>". A limit below
        // 1 is treated as 1.
        int depth = 0;
        Throwable srcThrowable = null;
        // A null exception gives an empty string.
        if(null != throwable)
        {
            srcThrowable = throwable;
            descr.append(throwable.getClass().getSimpleName());
            ++depth;
            // Get the exception root.
            Throwable rootThrowable = throwable.getRoot();
            while((null != rootThrowable) && (depth < limitDepth))
            {
                descr.append(": ").append(rootThrowable.getClass().getSimpleName());
                ++depth;
                if(null != (rootThrowable = rootThrowable.getCause()))
                    srcThrowable = rootThrowable;
            }
            descr.append(": ").append(srcThrowable.getLocalizedMessage());
        }
        return descr.toString();
    }

//------------------------------
// DataSource support
//------------------------------

    public String getDirectoryName()
    {
        // These methods delegate to the plugin chosen in the constructor, which is non-null once
        // construction succeeds.
        return m_ldapStorePlugin.getDirectoryName();
    }
    
    public String getGUIDAttributeName()
    {
        return m_ldapStorePlugin.getGUIDAttributeName();
    }

    public String getMemberAttributeName()
    {
        return m_ldapStorePlugin.getMemberAttributeName();
    }

    public String getUserClassName()
    {
        return m_ldapStorePlugin.getUserClassName();
    }
    
    public Collection<? extends String> getUserNamingAttrNames()
    {
        return m_ldapStorePlugin.getSearchUserAttrNames();
    }

    /**
     * The plugin receives the caller's Hashtable itself, so any entries it adds or changes are
     * visible in the caller's table.
     */
    public void onCreateConnection(Hashtable<String, Object> env)
    {
        // Delegate the operation to the directory type plug in.
        m_ldapStorePlugin.onCreateConnection(env);
    }

    public Map<? extends String,? extends Collection<? extends Object>>
                preUserAccountCreation(
                    String userName, String processedDn, String password,
                    Collection<? extends Entry<? extends String,
                                         ? extends Collection<? extends Object>>>
                                    attributes)
    {
        // Delegate the operation to the directory type plug in.
        return m_ldapStorePlugin.preUserAccountCreation(userName, processedDn,
                                                        password, attributes);
    }

    public Map<? extends String,? extends Collection<? extends Object>>
                postUserAccountCreation(String userName, String processedDn,
                                        String password)
    {
        // Delegate the operation to the directory type plug in.
        return m_ldapStorePlugin.postUserAccountCreation(userName, processedDn,
                                                         password);
    }

    public void onCreateConnectionException(AuthenticationException e)
            throws JNDIException
    {
        // Delegate the operation to the directory type plug in.
        m_ldapStorePlugin.onCreateConnectionException(e);
    }

    public void onCreateConnectionException(OperationNotSupportedException e)
            throws JNDIException
    {
        // Delegate the operation to the directory type plug in.
        m_ldapStorePlugin.onCreateConnectionException(e);
    }


//------------------------------
// Effective rights methods - start
//------------------------------

    public boolean supportsEffectiveRightsRetrieval()
    {
        // The effective-rights methods below only forward to the plugin; the bit layout of iRights
        // belongs to the plugin.
        return m_ldapStorePlugin.supportsEffectiveRightsRetrieval();
    }

    public ExtendedRequest getEntryEffectiveRightsExtendedRequest(String dn,
                                                                  String dnAuthZid)
    {
        return m_ldapStorePlugin.getEntryEffectiveRightsExtendedRequest(dn,
                                                                        dnAuthZid);
    }

    public ExtendedRequest getAttributeEffectiveRightsExtendedRequest(String dn,
                                                                      String dnAuthZid)
    {
        return m_ldapStorePlugin.getAttributeEffectiveRightsExtendedRequest(dn,
                                                                            dnAuthZid);
    }

    /**
     * Retrieve effective rights value from the response extension
     * @param extRes the extended response received from the LDAP server
     * @return the effective rights value to this user store
     */
    public int getAttributeEffectiveRights(ExtendedResponse extRes)
    {
        return m_ldapStorePlugin.getAttributeEffectiveRights(extRes);
    }

    /**
     * Retrieve effective rights value from the response extension
     * @param extRes the extended response received from the LDAP server
     * @return the effective rights value to this user store
     */
    public int getEntryEffectiveRights(ExtendedResponse extRes)
    {
        return m_ldapStorePlugin.getEntryEffectiveRights(extRes);
    }

    /**
     * Determines whether the specified effective rights bit are set.
     *
     * @param iRights the effective right bits
     *
     * @return true if Supervisor is set; otherwise, false.
     */
    public boolean hasEntrySupervisorRights(final int iRights)
    {
        return m_ldapStorePlugin.hasEntrySupervisorRights(iRights);
    }

    /**
     * Determines whether the specified effective rights bit are set.
     *
     * @param iRights the effective right bits
     *
     * @return true if Browser is set; otherwise, false.
     */
    public boolean hasEntryBrowseRights(final int iRights)
    {
        return m_ldapStorePlugin.hasEntryBrowseRights(iRights);
    }

    /**
     * Determines whether the specified effective rights bit are set.
     *
     * @param iRights the effective right bits
     *
     * @return true if Rename is set; otherwise, false.
     */
    public boolean hasEntryRenameRights(final int iRights)
    {
        return m_ldapStorePlugin.hasEntryRenameRights(iRights);
    }

    /**
     * Determines whether the specified effective rights bit are set.
     *
     * @param iRights the effective right bits
     *
     * @return true if Delete is set; otherwise, false.
     */
    public boolean hasEntryDeleteRights(final int iRights)
    {
        return m_ldapStorePlugin.hasEntryDeleteRights(iRights);
    }

    /**
     * Determines whether the specified effective rights bit are set.
     *
     * @param iRights the effective right bits
     *
     * @return true if Add is set; otherwise, false.
     */
    public boolean hasEntryAddRights(final int iRights)
    {
        return m_ldapStorePlugin.hasEntryAddRights(iRights);
    }

    /**
     * Determines whether the specified effective rights bit are set.
     *
     * @param iRights the effective right bits
     *
     * @return true if Compare is set; otherwise, false.
     */
    public boolean hasAttributeCompareRights(final int iRights)
    {
        return m_ldapStorePlugin.hasAttributeCompareRights(iRights);
    }

    /**
     * Determines whether the specified effective rights bit are set.
     *
     * @param iRights the effective right bits
     *
     * @return true if Read is set; otherwise, false.
     */
    public boolean hasAttributeReadRights(final int iRights)
    {
        return m_ldapStorePlugin.hasAttributeReadRights(iRights);
    }

    /**
     * Determines whether the specified effective rights bit are set.
     *
     * @param iRights the effective right bits
     *
     * @return true if Write is set; otherwise, false.
     */
    public boolean hasAttributeWriteRights(final int iRights)
    {
        return m_ldapStorePlugin.hasAttributeWriteRights(iRights);
    }

    /**
     * Determines whether the specified effective rights bit are set.
     *
     * @param iRights the effective right bits
     *
     * @return true if Self is set; otherwise, false.
     */
    public boolean hasAttributeSelfRights(final int iRights)
    {
        return m_ldapStorePlugin.hasAttributeSelfRights(iRights);
    }

    /**
     * Determines whether the specified effective rights bit are set.
     *
     * @param iRights the effective right bits
     *
     * @return true if Supervisor is set; otherwise, false.
     */
    public boolean hasAttributeSupervisorRights(final int iRights)
    {
        return m_ldapStorePlugin.hasAttributeSupervisorRights(iRights);
    }
//------------------------------
// Effective rights methods - end
//------------------------------

    /**
     * Determine if the search rights are sufficient.
     * @param iRights Effective rights from access control list.
     * @param iSearchRights Rights to check against the First rights.
     * @return true if the search rights are sufficient; otherwise, false.
     */
    public boolean hasObjectSearchRights(final int iRights, final int iSearchRights)
    {
        return m_ldapStorePlugin.hasObjectSearchRights(iRights, iSearchRights);
    }

//------------------------------
//
//------------------------------
    /**
     * The mechanism to determine if monitoring is enabled.
     *
     * @return the mechanism to determine if monitoring is enabled.
     */
    public IJNDIMonitoringListener getMonitoringListener() {
        return m_monitoringListener;
    }

    /**
     * Return true if the monitorting listening interface is present.
     * @return true if the monitorting listening interface is present;
     * otherwise, false.
     */
    public boolean existsMonitoringListener() {
        return null != m_monitoringListener;
    }

    /**
     * Determines whether the JDNI log is enabled for the specified logging level.
     * @param logLevel the logging level.
     * @return true if the specified logging level is enabled; otherwise, false.
     */
    boolean isLoggable(Level logLevel)
    {
        // Without a logging sink this returns false, so the INFO and WARNING lines in
        // authenticateUser are skipped entirely.
        if(null != m_logEventListener)
            return m_logEventListener.isLoggable(logLevel);
        return false;
    }

    /**
     * Forward the JNDI Log Event to the Log Sink.
     *
     * @param logEvent the log event to transport to the Log Sink.
     */
    void log(JNDILogEvent logEvent)
    {
        // Verify that the event listener is available.
        if(null != m_logEventListener
                && m_logEventListener.isLoggable(logEvent.getLevel()))
        {
            // An entry is built only when the sink accepts the event's level. The class, method,
            // line and thread all come from the event, not from this call site.
            final LogEntry entry = LogEntry.getInstance();
            // Set the log entry.
            entry.level(logEvent.getLevel())
                    .initiatorSvcComp("JNDI SubSystem")
                    .eventLogData(logEvent.getMessage())
                    .javaClass(logEvent.getClassName())
                    .javaMethod(logEvent.getMethodName())
                    .javaLineNumber(""+logEvent.getLineNumber())
                    .threadName(logEvent.getThreadName());
            // Log the attempt to listener.
            m_logEventListener.log(entry);
        }
    }

//------------------------------
//
//------------------------------
    public boolean existsAuditEventListener() {
        return null != m_auditEventListener;
    }

    /**
     * Determines whether auditing is enabled for the specified taxonomy and level.
     * @param taxonomy the audit taxonomy.
     * @param auditLevel the audit level.
     * @return true if the event is auditable; otherwise, false.
     */
    public boolean isAuditable(XdasTaxonomy taxonomy, Level auditLevel)
    {
        // Without an audit sink this returns false.
        if(null != m_auditEventListener)
            return m_auditEventListener.isAuditable(taxonomy, auditLevel);
        return false;
    }

    /**
     * Forward the JNDI Audit Event to the Audit Sink.
     *
     * @param auditEvent the audit event to transport to the Audit Sink.
     */
    void audit(JNDIAuditEvent auditEvent)
    {
        // Verify that the event listener is available.
        if(null != m_auditEventListener
                && m_auditEventListener.isAuditable(auditEvent.getTaxonomy(),
                                                    auditEvent.getLevel()))
            // Log the attempt to listener.
            m_auditEventListener.audit(auditEvent.getAudit());
    }

//------------------------------
//
//------------------------------
    /**
     * This is an overloaded method of attrNamesToSingleString. This accepts a
     * Collection of Entry objects.
     * 
     * @param attributes the Collection
     * @return a comma equence string listing of the attribute's names
     */
    private String attrNamesToSingleString(
            final Collection<? extends Entry<? extends String,
                                             ? extends Collection<? extends Object>>>
                                                attributes)
    {
        // The method returns null for a null or empty collection. Otherwise it returns the keys
        // joined by commas with no spaces; for example, cn and sn give "cn,sn".
        if(CollectionUtil.isEmpty(attributes))
            return null;
        StringBuilder names = new StringBuilder(256);
        boolean first = true;
        for(Entry<? extends String, ? extends Collection<? extends Object>> attribute : attributes)
        {
            if(!first)
                names.append(',');
            names.append(attribute.getKey());
            first = false;
        }
        return names.toString();
    }

    /**
     *
     * @param builder
     * @param depth
     * @return
     */
    @Override
    public StringBuilder buildString(final StringBuilder builder, final int depth)
    {
        StringBuilder outStr = super.buildString(builder, depth);
        StringUtil.toString(outStr, "Admin", getAdminUsername(), depth+1);
        // Only whether a password is held is written here; the password itself is not.
        StringUtil.toString(outStr, "Have admin password", !m_adminPassword.isEmpty(),
                            depth+1);
        StringUtil.toString(outStr, "Directory type", getDirType(), depth+1);
        StringUtil.toString(outStr, "Allow rebind", isUserConnectionRebindAllowed(), depth+1);
        StringUtil.toString(outStr, "Max wait reservations", getMaxWaitReservations(), depth+1);
        StringUtil.toString(outStr, "Idle connection timeout", getIdleLdapConnectionTimeout(),
                            depth+1);
        StringUtil.toString(outStr, "Binary attributes",
                            getSpaceSeperatedBinaryLdapAttributeNames(), depth+1);
        // The replicas are appended through the read-only view, in list order.
        StringUtil.toString(outStr, getUserStoreReplicas(), depth + 1);
        return outStr;
    }
}
