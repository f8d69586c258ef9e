package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.CoreIdentifiers;
import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.logging.ConsoleCommonLogger;
import internal.atlaslite.jcce.logging.LogAudience;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.uri.GenericURI;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.util.uuid.UUIDFactory;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.atlaslite.jcce.xdas.XdasTaxonomy;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class represents a replica of the user store and controls its access.
 */
public class JNDIStoreReplica extends CoreIdentifiers implements IJNDIXML {

	/** Default bind timeout in milliseconds */
	public static final long BIND_TIMEOUT_DEFAULT = 15000L;

	/** Read timeout value meaning no read timeout */
	public static final long READ_TIMEOUT_NONE = 0L;

	/** Default read timeout in milliseconds (disabled) */
	public static final long READ_TIMEOUT_DEFAULT = READ_TIMEOUT_NONE;

	/** Default setting for secure connection (SSL) */
	public static final boolean SECURE_CONNECTION_DEFAULT = false;

	/** Default port (non-SSL) */
	public static final int PORT_DEFAULT = 389;

	/** Default value for maximum connections in a replica connection pool */
	public static final int MAX_CONNECTIONS_DEFAULT = 31;

	/** Wait period between restart attempts when other replicas exist */
	private static final long MULTI_REPLICA_RESTART_TIME = 60000L;

	/** Wait period between restart attempts when there are no other replicas */
	private static final long SINGLE_REPLICA_RESTART_TIME = 10000L;

	/** Delay before the first attempt to restart a disrupted replica */
	private static final long RESTART_DELAY_TIME = 60000L;

	/** Host/FQDN name of the replica */
	private final String m_host;

	/** Port number of the replica */
	private final int m_port;

	/** True for SSL connection */
	private final boolean m_secureConnection;

	/** True if StartTLS support is enabled */
	private final boolean m_startTls;

	/** Pool of connections */
	private final JNDIConnectionPool m_connectionPool;

	/** User store that uses this replica object */
	private final JNDIStore m_userStore;

	/** Bind timeout in milliseconds */
	private final long m_bindTimeout;

	/** Read timeout in milliseconds */
	private final long m_readTimeout;

	/** Lock for read/write control */
	private final ReadWriteLock m_lock = new ReadWriteLock();

	/** ScheduledExecutorService to be used for restart thread */
	private final ScheduledExecutorService m_scheduler;

	/**
	 * Flag to indicate if m_scheduler is the common pool thread scheduler (do
	 * not shutdown if true, otherwise shutdown)
	 */
	private final boolean m_commonScheduler;

	/** ScheduledFuture to check for restart thread */
	private ScheduledFuture<?> m_restartTask;

	/** Replacement id assigned once shutdown has been initiated */
	private String m_shutdownId;

	/**
	 * Instantiates a new {@code JNDIStoreReplica} object.
	 * <p>
	 * The new object is appended to {@code store}'s list of user store
	 * replicas.
	 * <p>
	 * Opens a connection pool upon construction. If the pool does not open
	 * successfully, then it starts a restart thread, but the object is still
	 * returned.
	 * <p>
	 * The {@code id} parameter will be used to register this entity in
	 * monitoring. It should uniquely identify the instance. Use a GUID or some
	 * other vendor-specific unique id.
	 * <p>
	 * The {@code id} parameter is expected to be set consistently throughout
	 * this object's lifetime. If it is not specified, a GUID is used.
	 * 
	 * @param id
	 *            Read-only id to be used for log messages/audit events. If not
	 *            defined, a GUID is assigned using uuid.UUIDFactory.
	 * @param name
	 *            Short name for this object.
	 * @param store
	 *            A JNDIStore object
	 * @param userStoreReplicaParams
	 *            User store replica parameters
	 * @throws InvalidParameterException
	 *             thrown if store is null or hostname is not defined
	 */
	public JNDIStoreReplica(String id, String name, JNDIStore store, JNDIStoreReplicaParams userStoreReplicaParams)
			throws InvalidParameterException {

		this(id, name, store, userStoreReplicaParams, null, 0);
	}

	/**
	 * Instantiates a new {@code JNDIStoreReplica} object.
	 * <p>
	 * The new object is appended to {@code store}'s list of user store
	 * replicas.
	 * <p>
	 * Opens a connection pool upon construction. If the pool does not open
	 * successfully, then it starts a restart thread, but the object is still
	 * returned.
	 * <p>
	 * The {@code id} parameter will be used to register this entity in
	 * monitoring. It should uniquely identify the instance. Use a GUID or some
	 * other vendor-specific unique id.
	 * <p>
	 * The {@code id} parameter is expected to be set consistently throughout
	 * this object's lifetime. If it is not specified, a GUID is used.
	 * 
	 * @param id
	 *            Read-only id to be used for log messages/audit events. If not
	 *            defined, a GUID is assigned using uuid.UUIDFactory.
	 * @param name
	 *            Short name for this object.
	 * @param store
	 *            A JNDIStore object
	 * @param userStoreReplicaParams
	 *            User store replica parameters
	 * @param logMessageBuilder
	 *            Logging support
	 * @param indent
	 *            Tab indent
	 * @throws InvalidParameterException
	 *             thrown if store is null or hostname is not defined
	 */
	public JNDIStoreReplica(String id, String name, JNDIStore store, JNDIStoreReplicaParams userStoreReplicaParams,
			LogMessageBuilder logMessageBuilder, int indent) throws InvalidParameterException {
		// An undefined id is replaced by a random UUID. An undefined name falls back to the id
		// argument.
		super((StringUtil.isDefined(id) ? id : UUIDFactory.newRandomUUID()), (StringUtil.isDefined(name) ? name : id));
		if (null == store) {
			throw new InvalidParameterException("User Store must not be null.");
		}
		// MUST be assigned BEFORE opening the connection pool
		m_userStore = store;
		m_port = userStoreReplicaParams.getPort();
		m_secureConnection = userStoreReplicaParams.isSecureConnection();
		m_startTls = userStoreReplicaParams.isStartTls();
		m_host = userStoreReplicaParams.getHost();
		// The params object is dereferenced above, so a null one fails with NullPointerException
		// before this check.
		if (!StringUtil.isDefined(getHost())) {
			throw new InvalidParameterException("No Hostname specified");
		}
		// Registration happens after the host is checked, so a refused replica is never
		// registered, and before the pool is created or opened. A failed open below calls
		// restart(), which reads getUserStoreReplicaCount(). Because this replica is already
		// counted, a lone replica counts as 1 and gets the short retry period.
		m_userStore.addUserStoreReplica(this);

		// The common pool is reused when it has been set up; otherwise a private single-thread
		// scheduler is created. m_commonScheduler records which, because only the private one is
		// shut down in initiateShutdown().
		if (CommonThreadPool.isInitialized()) {
			m_scheduler = CommonThreadPool.getExecutor();
			m_commonScheduler = true;
		} else {
			m_scheduler = Executors.newScheduledThreadPool(1);
			m_commonScheduler = false;
		}

		// The timeouts are assigned after the pool is constructed but before open(). Until then,
		// getBindTimeout() and getReadTimeout() return 0.
		m_connectionPool = new JNDIConnectionPool(m_userStore, this,
				userStoreReplicaParams.getMaxConnections(), userStoreReplicaParams.getSocketFactoryClassname(),
				userStoreReplicaParams.getSecureSocketFactoryClassname());
		m_bindTimeout = userStoreReplicaParams.getBindTimeout();
		m_readTimeout = userStoreReplicaParams.getReadTimeout();

		m_connectionPool.open(false, logMessageBuilder, indent);

		// A failed open does not fail construction. A SEVERE event is logged and restart() takes
		// over, so the caller receives a replica that is already scheduled for restart.
		if (!m_connectionPool.isOpen()) {
			m_userStore.log(new JNDILogEvent(3, "", JNDILogEvent.SESSIONID_INAPPROPRIATE, Level.SEVERE,
					LogAudience.SYSADMIN));

			restart("LDAP replica construction - failed to open", logMessageBuilder, indent);
		} else {
			m_userStore.log(new JNDILogEvent(4, "", JNDILogEvent.SESSIONID_INAPPROPRIATE, Level.INFO,
					LogAudience.SYSADMIN, getHost()));
		}
	} // CTOR

	/**
	 * Returns the lock for this object.
	 * 
	 * @return {@link ReadWriteLock}
	 */
	protected ReadWriteLock getLock() {
		return m_lock;
	}

	/**
	 * Returns this object's {@link ScheduledExecutorService} field.
	 * 
	 * @return {@link ScheduledExecutorService}
	 */
	protected ScheduledExecutorService getScheduler() {
		return m_scheduler;
	}

	/**
	 * Returns whether this entity's {@link ScheduledExecutorService} is the
	 * common thread pool instance.
	 * 
	 * @return {@code true} if this object's {@link ScheduledExecutorService} is
	 *         the common thread pool instance
	 */
	protected boolean isCommonScheduler() {
		return m_commonScheduler;
	}

	private final LazyAllocator<String> m_serverUrl = new LazyAllocator<String>(new LazyAllocator.HasAllocate<String>() {
		@Override
		public String allocate() {

			GenericURI serverURI = new GenericURI();
			serverURI.setScheme(isSecureConnection() ? "ldaps" : "ldap");
			serverURI.setHost(getHost());
			if (isSecureConnection()) {
				// 636 and 389 are the standard ports for ldaps and ldap. Only a non-default port
				// is written into the URL.
				if (getPort() != 636)
					serverURI.setPort(getPort());
			} else if (getPort() != PORT_DEFAULT)
				serverURI.setPort(getPort());

			return serverURI.toString();
		} // allocate
	}); // m_serverUrl

	/**
	 * Returns the server URL used internally for the replica initial context.
	 * The port is omitted when it is the default for the scheme.
	 * 
	 * @return String containing a server URL with the format:
	 *         "ldap[s]://host[:port]"
	 */
	public String getServerUrl() {
		return m_serverUrl.get();
	}

	/**
	 * Overrides {@code CoreIdentifiers.getId} to provide the replacement id
	 * value once this object is being shutdown.
	 */
	@Override
	public String getId() {
		// Before initiateShutdown() this is the id given to the constructor or the generated UUID.
		// Afterwards it is the shutdown id, so log entries, monitoring events and toXml output
		// switch to the new value.
		String id = super.getId();
		// m_lock is set by a field initialiser, so it is still null when getId() is reached from
		// the superclass constructor or anything it calls. In that case the original id is
		// returned without locking.
		if (getLock() != null) {
			try (ReadWriteLock.LockState lockState = getLock().lockForRead()) {
				if (m_shutdownId != null)
					id = m_shutdownId;
			}
		}
		return id;
	}

	/**
	 * @return {@link JNDIConnectionPool}
	 */
	protected JNDIConnectionPool getConnectionPool() {
		return m_connectionPool;
	}

	/**
	 * Fetched through an admin connection, which is put back afterwards, and kept once a read
	 * succeeds. Keys compare case-insensitively, so "namingContexts" and "namingcontexts" find the
	 * same entry. Without an admin connection, or on NamingException (logged at FINEST), it yields
	 * null, which getRootDse() turns into an empty map, and the next call reads again.
	 */
	private final LazyAllocator<Map<String, Collection<String>>> m_rootDse = new LazyAllocator<Map<String, Collection<String>>>(
			new LazyAllocator.HasAllocate<Map<String, Collection<String>>>() {
				@Override
				public Map<String, Collection<String>> allocate() {
					JNDIConnection connection = getAdminConnection();
					if (connection == null)
						return null;
					try {
						// The empty name addresses the root DSE entry.
						Attributes rootDSEAttrs = connection.getDirContext().getAttributes("");
						Map<String, Collection<String>> rootDSEMap = new TreeMap<>(StringUtil.CASE_IGNORE_COMPARATOR);

						for (NamingEnumeration<? extends Attribute> attrSet = rootDSEAttrs.getAll(); attrSet.hasMore();) {
							Attribute attr = attrSet.next();
							Collection<String> attrs;
							// A single value becomes an immutable singleton. Other sizes,
							// including zero, are copied into a list in enumeration order.
							if (attr.size() == 1) {
								attrs = Collections.singleton(attr.get().toString());
							} else {
								attrs = new ArrayList<>(attr.size());
								for (NamingEnumeration values = attr.getAll(); values.hasMore();) {
									attrs.add(values.next().toString());
								}
							}

							rootDSEMap.put(attr.getID(), attrs);
						}

						// Read-only, so the same map can be handed to every caller.
						return Collections.unmodifiableMap(rootDSEMap);
					} catch (NamingException e) {
						StackUtil.logThrowable("Error while attempting to access RootDSE", e,
								new ConsoleCommonLogger(Level.FINEST));
						return null;
					} finally {
						putConnection(connection);
					}
				}
			});

	/**
	 * @return RootDSE attributes from the replica, empty if unavailable
	 */
	public Map<? extends String, ? extends Collection<? extends String>> getRootDse() {
		Map<String, Collection<String>> rootDSE = m_rootDse.get();
		return rootDSE != null ? rootDSE : Collections.emptyMap();
	}

	protected void initiateShutdown() {

		try (ReadWriteLock.LockState lockState = getLock().lockForWrite()) {
			// The null check makes repeated calls no-ops. The shutdown id is built while
			// m_shutdownId is still null, so getId() inside it returns the original id: a call on
			// thread "main" for replica "r1" yields "main:r1". That getId() call takes the read
			// lock while this thread holds the write lock.
			if (m_shutdownId == null) {
				// Assign the shutdown id value
				m_shutdownId = Thread.currentThread().getName() + ':' + getId();
				m_connectionPool.setShutdown();
				// With a private scheduler, shutdownNow() stops the pending restart task and the
				// executor thread together. The common pool is shared and keeps running, so only
				// this replica's restart task is cancelled, with interruption. m_restartTask is
				// not cleared, so isBeingRestarted() stays true if a restart was pending.
				if (!isCommonScheduler()) {
					// Cancel timed tasks
					m_scheduler.shutdownNow();
				} else {
					if (m_restartTask != null)
						m_restartTask.cancel(true);
				}
			}
		}
	}

	/**
	 * @return true if no connections from this replica are in use.
	 */
	protected boolean isReadyForShutdown() {
		// Reports only whether in-use connections reached zero; nothing is closed here.
		return 0 == m_connectionPool.getConnectionsInUse();
	}

	/**
	 * Closes the connection pool; intended to follow {@link #initiateShutdown()}
	 */
	protected void shutdown() {

		m_connectionPool.close();
	}

	protected boolean isShutdown() {

		// True whenever the pool is closed, which includes the time a restart is pending, not only
		// after shutdown().
		return !m_connectionPool.isOpen();
	}

	/**
	 * @return {@link JNDIStore}
	 */
	public JNDIStore getUserStore() {
		return m_userStore;
	}

	/**
	 * @return user store host
	 */
	public String getHost() {
		return m_host;
	}

	/**
	 * @return user store port
	 */
	public int getPort() {
		return m_port;
	}

	/**
	 * @return {@code true} if a secure connection is used on the server
	 */
	public boolean isSecureConnection() {
		return m_secureConnection;
	}

	/**
	 * @return true if StartTLS support is enabled
	 */
	public boolean isStartTls() {
		return m_startTls;
	}

	/**
	 * @return bind timeout in milliseconds
	 */
	public long getBindTimeout() {
		return m_bindTimeout;
	}

	/**
	 * @return read timeout in milliseconds
	 */
	public long getReadTimeout() {
		return m_readTimeout;
	}

	/**
	 * @return maximum number of connections in the pool
	 */
	public int getMaxConnections() {
		return m_connectionPool.getMaxConnections();
	}

	public int getReplicaLoad() {
		// When the connection pool is not open or not configured, force the
		// loadbalancing algorithm to use other replicas
		int replicaLoad = Integer.MAX_VALUE;
		// The store already holds this replica while the constructor runs. This check covers calls
		// that arrive before m_connectionPool is assigned.
		if (null != m_connectionPool && m_connectionPool.isOpen()) {
			replicaLoad = m_connectionPool.getLoad();
		}
		return replicaLoad;
	}

	public void setSkipCount(int skipCount) {
		// Ignored while the pool does not exist yet.
		if (null != m_connectionPool) {
			m_connectionPool.setSkipCount(skipCount);
		}
	}

	public void setWaitReservationTimeouts(long adminTimeout, long userTimeout) {
		// Ignored while the pool does not exist yet.
		if (null != m_connectionPool) {
			m_connectionPool.setWaitReservationTimeouts(adminTimeout, userTimeout);
		}
	}

	/**
	 * Every monitoring hook below fetches the listener on each call and does nothing when it is
	 * null. Events are keyed by getId(), so after initiateShutdown() they carry the shutdown id.
	 */
	public void addLdapCreateConnDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.createConnectionDuration(getId(), duration);
	}

	public void addLdapCloseConnDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.closeConnectionDuration(getId(), duration);
	}

	public void addLdapSearchDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.searchDuration(getId(), duration);
	}

	public void addLdapGetObjectDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.getObjectDuration(getId(), duration);
	}

	public void addLdapModifyObjectDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.modifyObjectDuration(getId(), duration);
	}

	public void addLdapCreateObjectDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.createObjectDuration(getId(), duration);
	}

	public void addLdapDeleteObjectDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.deleteObjectDuration(getId(), duration);
	}

	public void addLdapExtOperationDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.extOperationDuration(getId(), duration);
	}

	public void addLdapGetSchemaDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.getSchemaDuration(getId(), duration);
	}

	public void addLdapRebindOperationDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.rebindDuration(getId(), duration);
	}

	public void addLdapPasswordRetrievalOperationDuration(long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.passwordRetrievalDuration(getId(), duration);
	}

	public void addLdapFailedCreateConnDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.createConnectionFailure(getId(), reason, duration);
	}

	public void addLdapFailedCloseConnDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.closeConnectionFailure(getId(), reason, duration);
	}

	public void addLdapFailedSearchDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.searchFailure(getId(), reason, duration);
	}

	public void addLdapFailedGetObjectDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.getObjectFailure(getId(), reason, duration);
	}

	public void addLdapFailedModifyObjectDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.modifyObjectFailure(getId(), reason, duration);
	}

	public void addLdapFailedCreateObjectDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.createObjectFailure(getId(), reason, duration);
	}

	public void addLdapFailedDeleteObjectDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.deleteObjectFailure(getId(), reason, duration);
	}

	public void addLdapFailedExtOperationDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.extOperationFailure(getId(), reason, duration);
	}

	public void addLdapFailedGetSchemaDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.getSchemaFailure(getId(), reason, duration);
	}

	public void addLdapFailedRebindOperationDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.rebindFailure(getId(), reason, duration);
	}

	public void addLdapFailedPasswordRetrievalOperationDuration(String reason, long duration) {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.passwordRetrievalFailure(getId(), reason, duration);
	}

	public void incAdminConnectionReservationWaitsExpired() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.adminConnectionReservationWaitExpired(getId());
	}

	public void incUserConnectionReservationWaitsExpired() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.userConnectionReservationWaitExpired(getId());
	}

	public void incAdminConnectionReservationWaitsSkipped() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.adminConnectionReservationWaitSkipped(getId());
	}

	public void incUserConnectionReservationWaitsSkipped() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.userConnectionReservationWaitSkipped(getId());
	}

	public void incAdminConnectionReservationWaitsHitMaxSkipped() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.adminConnectionReservationWaitHitMaxSkipped(getId());
	}

	public void incUserConnectionReservationWaitsHitMaxSkipped() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.userConnectionReservationWaitHitMaxSkipped(getId());
	}

	public void incAdminConnectionsInvalidatedForPendingUserWait() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.adminConnectionInvalidatedForPendingUserWait(getId());
	}

	public void incUserConnectionsInvalidatedForPendingAdminWait() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.userConnectionInvalidatedForPendingAdminWait(getId());
	}

	public void incUserConnectionsInvalidatedForReBindDisallowed() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.userConnectionsInvalidatedForReBindDisallowed(getId());
	}

	public void incFailedRebindCommunicationException() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.failedRebindCommunicationException(getId());
	}

	public void incFailedRebindAuthenticationException() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.failedRebindAuthenticationException(getId());
	}

	public void incSuccessfulRebind() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.successfulRebind(getId());
	}

	public void incAdminConnectionReservationExisting() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.createdAdminConnectionReservationExisting(getId());
	}

	public void incAdminConnectionReservationNonExisting() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.createdAdminConnectionReservationNonExisting(getId());
	}

	public void incUserConnectionReservationNonExisting() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.createdUserConnectionReservationNonExisting(getId());
	}

	public void incUserConnectionReservationRebind() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.createdUserConnectionReservationRebind(getId());
	}

	public void incAdminConnectionReservationWait() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.createdAdminConnectionReservationWait(getId());
	}

	public void incUserConnectionReservationWait() {
		IJNDIMonitoringListener monitor = m_userStore.getMonitoringListener();
		if (null != monitor)
			monitor.createdUserConnectionReservationWait(getId());
	}

	/**
	 * @return {@code true} if the object is scheduled for restart
	 */
	public boolean isBeingRestarted() {
		// True from the moment restart() schedules a task until a successful attempt clears it,
		// and it stays true after initiateShutdown() cancels a pending task.
		try (ReadWriteLock.LockState lockState = getLock().lockForRead()) {
			return m_restartTask != null;
		}
	}

	/**
	 * @return {@link JNDIConnection} for admin purpose, may be {@code null}
	 */
	public JNDIConnection getAdminConnection() {
		return getAdminConnection(null, 0);
	}

	/**
	 * @param logMessageBuilder
	 * @param indent
	 * @return {@link JNDIConnection} for admin purpose, may be {@code null}
	 */
	public JNDIConnection getAdminConnection(LogMessageBuilder logMessageBuilder, int indent) {
		// Every Throwable from the pool is swallowed and null returned, so callers must handle
		// null. With no builder, the error is logged at FINEST through the store. With a builder,
		// it is written only when verbose logging is on: a JNDIException as its verbose string,
		// anything else with its stack trace.
		JNDIConnection conn = null;
		try {
			conn = m_connectionPool.getAdminConnection(logMessageBuilder, indent);
		} catch (Throwable t) {
			if (logMessageBuilder == null)
				m_userStore.log(new JNDILogEvent("Attempting to get admin connection.", Level.FINEST,
						new Object[] { t }));
			else if (logMessageBuilder.isLoggableVerbose()) {
				if (t instanceof JNDIException)
					StringUtil.toStringVerbose(logMessageBuilder, "Error attempting to obtain admin connection", t,
							indent);
				else
					StackUtil.logThrowable(logMessageBuilder, "Error attempting to obtain admin connection", t, indent);
			}
		}
		return conn;
	}

	/**
	 * Return a {@link JNDIConnection} to the pool.
	 * 
	 * @param conn
	 *            the connection
	 */
	public void putConnection(JNDIConnection conn) {
		putConnection(conn, null, 0);
	}

	/**
	 * Return a {@link JNDIConnection} to the pool.
	 * 
	 * @param conn
	 *            the connection
	 * @param logMessageBuilder
	 * @param indent
	 */
	public void putConnection(JNDIConnection conn, LogMessageBuilder logMessageBuilder, int indent) {
		if (conn != null) {
			// A null connection is ignored. Only a true result from the pool triggers retire(true)
			// on the shared JNDIConnectionList.
			if (true == m_connectionPool.putConnection(conn, logMessageBuilder, indent)) {
				JNDIConnectionList.getInstance().retire(true);
			}
		}
	}

	/**
	 * Get a {@link JNDIConnection} from the pool and associate with a User.
	 * 
	 * @param name
	 * @param credential
	 * @return {@link JNDIConnection} for the {@code user}
	 * @throws JNDIException
	 */
	public JNDIConnection getUserConnection(String name, String credential) throws JNDIException {
		// convert password string to PasswordHolder
		final PasswordHolder pwd = new PasswordHolder((credential != null) ? credential.toCharArray() : null);
		// A null credential yields a PasswordHolder over null rather than an exception.
		return getUserConnection(name, pwd);
	}

	/**
	 * Get a {@link JNDIConnection} from the pool and associate with a User.
	 * 
	 * @param name
	 * @param credential
	 * @return {@link JNDIConnection} for the {@code user}
	 * @throws JNDIException
	 */
	public JNDIConnection getUserConnection(String name, PasswordHolder credential) throws JNDIException {
		return getUserConnection(name, credential, null, 0);
	}

	/**
	 * Get a {@link JNDIConnection} from the pool and associate with a User.
	 * 
	 * @param name
	 * @param credential
	 * @param logMessageBuilder
	 * @param indent
	 * @return {@link JNDIConnection} for the {@code user}
	 * @throws JNDIException
	 */
	public JNDIConnection getUserConnection(String name, String credential, LogMessageBuilder logMessageBuilder,
			int indent) throws JNDIException {
		// convert password string to PasswordHolder
		final PasswordHolder pwd = new PasswordHolder((credential != null) ? credential.toCharArray() : null);
		// Converts the same way as the two-argument variant, then goes to the pool directly.
		return m_connectionPool.getUserConnection(name, pwd, logMessageBuilder, indent);
	}

	/**
	 * Get a {@link JNDIConnection} from the pool and associate with a User.
	 * 
	 * @param name
	 * @param credential
	 * @param logMessageBuilder
	 * @param indent
	 * @return {@link JNDIConnection} for the {@code user}
	 * @throws JNDIException
	 */
	public JNDIConnection getUserConnection(String name, PasswordHolder credential,
			LogMessageBuilder logMessageBuilder, int indent) throws JNDIException {
		return m_connectionPool.getUserConnection(name, credential, logMessageBuilder, indent);
	}

	/**
	 * Restart the replica.
	 * <p>
	 * This method does not block. The connection pool is closed immediately
	 * and a scheduled task attempts to reopen it after a delay.
	 * 
	 * @param reason
	 *            Explanatory text
	 * @param logMessageBuilder
	 *            Logging support
	 * @param indent
	 *            Indentation level for logging. Ignored if
	 *            {@code logMessageBuilder} is null or
	 *            {@link LogMessageBuilder#isLoggableVerbose()} returns
	 *            {@code false}.
	 */
	public void restart(final String reason, LogMessageBuilder logMessageBuilder, int indent) {
		// Without a builder, progress is logged at FINEST through the store. With a builder,
		// details are written only when verbose logging is on.
		if (logMessageBuilder == null) {
			m_userStore.log(new JNDILogEvent("Replica: Id: " + getId() + ", host: " + getHost()
					+ ", Initiating placement onto restart thread.", Level.FINEST));
		}

		// Check and schedule happen under one write lock, so concurrent restart() calls schedule
		// at most one task. Later callers return while a task is pending.
		try (ReadWriteLock.LockState lockState = getLock().lockForWrite()) {
			if (m_restartTask != null) {
				if (logMessageBuilder == null) {
					m_userStore.log(new JNDILogEvent("Replica: Id: " + getId() + ", host: " + getHost()
							+ ", Already on restart thread.", Level.FINEST));
				}
				return;
			}
			long restartDelayMs = MULTI_REPLICA_RESTART_TIME;
			int replicaCount = getUserStore().getUserStoreReplicaCount();
			// The first attempt always waits RESTART_DELAY_TIME (60 s). Later attempts wait 10 s
			// when this is the only replica and 60 s otherwise. For a single replica with quick
			// attempts, tries fall at about 60, 70 and 80 s; with other replicas present, at 60,
			// 120 and 180 s. The fixed delay counts from the end of each attempt, so slow opens
			// stretch the spacing.
			if (replicaCount < 2) {
				// quick retry time
				restartDelayMs = SINGLE_REPLICA_RESTART_TIME;
			}
			if ((logMessageBuilder != null) && logMessageBuilder.isLoggableVerbose()) {
				StringUtil
						.toStringVerbose(logMessageBuilder, "Restarting replica", getId() + '/' + getHost(), indent + 1);
				StringUtil.toStringPeriodVerbose(logMessageBuilder, "Delay period before 1st restart attempt",
						RESTART_DELAY_TIME, indent + 2);
				StringUtil.toStringPeriodVerbose(logMessageBuilder, "Wait period between restart attempts",
						restartDelayMs, indent + 2);
			}
			// The same id goes to the task, so the beginReplicaRestart, retryReplicaRestart and
			// endReplicaRestart events of one restart can be matched.
			String restartId = UUIDFactory.newRandomUUID();
			// This runs under the write lock and closes the pool synchronously. By the time
			// restart() returns, getReplicaLoad() reports Integer.MAX_VALUE and isShutdown() is
			// true until an attempt reopens the pool.
			prepareForRestart(restartId, reason);
			// Start off the RestartTask after a delay to force the
			// LoadBalancer to use the other replica(s)
			m_restartTask = getScheduler().scheduleWithFixedDelay(new RestartTask(restartId, restartDelayMs),
					RESTART_DELAY_TIME, restartDelayMs, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Connection ids must be gathered before close(). An already-closed pool, such as after a
	 * failed open in the constructor, yields no ids and therefore no LostConnection audits. The
	 * monitor receives beginReplicaRestart before the connections are invalidated.
	 */
	protected void prepareForRestart(String restartId, String reason) {
		Collection<String> connectionIds;
		if (getConnectionPool().isOpen()) {
			// collect the ids of all connections before the pool is closed
			connectionIds = new ArrayList<String>();
			for (JNDIConnection jndiConn : getConnectionPool().getAllConnections()) {
				connectionIds.add(jndiConn.getId());
			}
		} else
			connectionIds = Collections.emptyList();
		IJNDIMonitoringListener monitor = getUserStore().getMonitoringListener();
		if (null != monitor) {
			monitor.beginReplicaRestart(restartId, getId(), getHost(), getPort(), reason);
		}
		// invalidate all connections and close the connection pool itself
		getConnectionPool().invalidateAllConnections();
		getConnectionPool().close();
		// for each connection that was in the pool, make an audit entry for
		// closing the reference
		for (String connectionId : connectionIds) {
			// Auditability is checked for each connection, and no event is built when it is off.
			if (getUserStore().isAuditable(XdasTaxonomy.XDAS_AE_TERMINATE_PEER_ASSOC, Level.INFO)) {
				JNDIAuditEvent auditEvent = new JNDIAuditEvent("LostConnection",
						XdasTaxonomy.XDAS_AE_TERMINATE_PEER_ASSOC, Level.INFO);
				auditEvent.setDescription("Lost connection " + connectionId + " to user store replica")
						.setTargetServiceName(getUserStore().getDirectoryName())
						.setTargetServiceComponent(connectionId).setOutcome(XdasOutcome.XDAS_OUT_SERVICE_UNAVAILABLE);
				getUserStore().audit(auditEvent);
			}
		}
	}

	public void updateConnectionCount(int expectedReplicaShareHint) {
		m_connectionPool.updateConnectionCount(expectedReplicaShareHint);
	}

	/**
	 * @see internal.atlaslite.jcce.ldap.jndi.IJNDIXML#toXml(javax.xml.stream.
	 *      XMLStreamWriter)
	 */
	@Override
	public void toXml(XMLStreamWriter xmlOut) throws XMLStreamException {
		// The id attribute is getId(), which becomes the shutdown id after initiateShutdown().
		// doSSL reflects only the SSL flag, not StartTLS.
		XMLUtil.startElementNS(xmlOut, Namespace.NULL, "Replica");

		XMLUtil.setAttributeNS(xmlOut, Namespace.NULL, "id", getId());
		XMLUtil.setAttributeNS(xmlOut, Namespace.NULL, "displayName", getDisplayName());
		XMLUtil.setAttributeNS(xmlOut, Namespace.NULL, "host", getHost());
		XMLUtil.setAttributeNS(xmlOut, Namespace.NULL, "port", getPort());
		XMLUtil.setAttributeNS(xmlOut, Namespace.NULL, "maxConnections", getMaxConnections());
		XMLUtil.setAttributeNS(xmlOut, Namespace.NULL, "inRestart", isBeingRestarted());
		XMLUtil.setAttributeNS(xmlOut, Namespace.NULL, "doSSL", isSecureConnection());

		XMLUtil.toXml(xmlOut, getConnectionPool());

		XMLUtil.endElementNS(xmlOut);
	}

	/**
	 * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder,
	 *      int)
	 */
	@Override
	public StringBuilder buildString(StringBuilder sb, int indent) {
		StringBuilder ret;
		ret = super.buildString(sb, indent);
		StringUtil.toString(ret, "Host", getHost(), indent + 1);
		StringUtil.toString(ret, "Port", getPort(), indent + 1);
		StringUtil.toString(ret, "Secure Connection", isSecureConnection(), indent + 1);
		StringUtil.toString(ret, "Max connections", getMaxConnections(), indent + 1);
		StringUtil.toString(ret, "User store", getUserStore().getLoggableName(), indent + 1);

		StringUtil.toString(ret, getConnectionPool(), indent + 1);

		return ret;
	}

	/**
	 * Class parameter that represents details of a replica configuration passed
	 * to the constructor of {@link JNDIStoreReplica}.
	 * <p>
	 * See the "javabean" style accessor groups that allow field replacement on
	 * the fly.
	 */
	public static class JNDIStoreReplicaParams implements HasBuildString {

		private String m_host;

		private int m_port = PORT_DEFAULT;

		private boolean m_secureConnection = SECURE_CONNECTION_DEFAULT;

		private boolean m_startTls;

		private long m_bindTimeout = BIND_TIMEOUT_DEFAULT;

		private long m_readTimeout = READ_TIMEOUT_DEFAULT;

		private int m_maxConnections = MAX_CONNECTIONS_DEFAULT;

		private String m_socketFactoryClassname;

		private String m_secureSocketFactoryClassname;

		/**
		 * GETTER
		 * 
		 * @return String
		 */
		public String getHost() {
			return m_host;
		}

		/**
		 * SETTER
		 * 
		 * @param uri
		 *            connection uri
		 * @return Returns itself.
		 */
		public JNDIStoreReplicaParams setConnection(String uri) {

			GenericURI connection = new GenericURI(uri);
			// Scheme "ldaps" in any letter case selects SSL, and any other defined scheme clears
			// it. With no scheme, SECURE_CONNECTION_DEFAULT applies. A URI without a port takes 636,
			// the ldaps port, when SSL is on; otherwise the port goes through setPort, so 0 becomes
			// PORT_DEFAULT.
			setSecureConnection(StringUtil.isDefined(connection.getScheme()) ? "ldaps"
					.equalsIgnoreCase(connection.getScheme()) : SECURE_CONNECTION_DEFAULT);
			setHost(connection.getHost());
			setPort((0 == connection.getPort()) && isSecureConnection() ? 636 : connection.getPort());
			return this;
		}

		/**
		 * SETTER
		 * 
		 * @param host
		 * @return Returns itself.
		 */
		public JNDIStoreReplicaParams setHost(String host) {

			m_host = host;
			return this;
		}

		/**
		 * GETTER
		 * 
		 * @return int, the port
		 */
		public int getPort() {
			return m_port;
		}

		/**
		 * SETTER
		 * 
		 * @param port
		 * @return Returns itself.
		 */
		public JNDIStoreReplicaParams setPort(int port) {

			// Only 0 is replaced, with PORT_DEFAULT whatever the SSL setting. Other values,
			// including negatives, are kept.
			m_port = (port != 0) ? port : PORT_DEFAULT;
			return this;
		}

		/**
		 * GETTER
		 * 
		 * @return boolean
		 */
		public boolean isSecureConnection() {
			return m_secureConnection;
		}

		/**
		 * SETTER
		 * 
		 * @param secureConnection
		 * @return Returns itself.
		 */
		public JNDIStoreReplicaParams setSecureConnection(boolean secureConnection) {
			m_secureConnection = secureConnection;
			return this;
		}

		/**
		 * SETTER
		 * 
		 * @param startTls
		 * @return Returns itself.
		 */
		public JNDIStoreReplicaParams setStartTls(boolean startTls) {
			m_startTls = startTls;
			return this;
		}

		/**
		 * GETTER
		 * 
		 * @return boolean
		 */
		public boolean isStartTls() {
			return m_startTls;
		}

		/**
		 * GETTER
		 * 
		 * @return long
		 */
		public long getBindTimeout() {
			return m_bindTimeout;
		}

		/**
		 * SETTER
		 * 
		 * @param bindTimeout
		 * @return Returns itself.
		 */
		public JNDIStoreReplicaParams setBindTimeout(long bindTimeout) {
			// Negative values clamp to 0.
			m_bindTimeout = (bindTimeout >= 0) ? bindTimeout : 0;
			return this;
		}

		/**
		 * GETTER
		 * 
		 * @return long
		 */
		public long getReadTimeout() {
			return m_readTimeout;
		}

		/**
		 * SETTER
		 * 
		 * @param readTimeout
		 * @return Returns itself.
		 */
		public JNDIStoreReplicaParams setReadTimeout(long readTimeout) {
			// Negative values clamp to 0, which equals READ_TIMEOUT_NONE.
			m_readTimeout = (readTimeout >= 0) ? readTimeout : 0;
			return this;
		}

		/**
		 * GETTER
		 * 
		 * @return int
		 */
		public int getMaxConnections() {
			return m_maxConnections;
		}

		/**
		 * SETTER
		 * 
		 * @param maxConnections
		 * @return Returns itself.
		 */
		public JNDIStoreReplicaParams setMaxConnections(int maxConnections) {
			// Stored as given, with no range check here.
			m_maxConnections = maxConnections;
			return this;
		}

		/**
		 * GETTER
		 * 
		 * @return String of class name
		 */
		public String getSocketFactoryClassname() {
			return m_socketFactoryClassname;
		}

		/**
		 * SETTER
		 * 
		 * @param socketFactoryClassname
		 * @return Returns itself.
		 */
		public JNDIStoreReplicaParams setSocketFactoryClassname(String socketFactoryClassname) {

			m_socketFactoryClassname = socketFactoryClassname;
			return this;
		}

		/**
		 * GETTER
		 * 
		 * @return String of class name
		 */
		public String getSecureSocketFactoryClassname() {
			return m_secureSocketFactoryClassname;
		}

		/**
		 * SETTER
		 * 
		 * @param secureSocketFactoryClassname
		 * @return Returns itself.
		 */
		public JNDIStoreReplicaParams setSecureSocketFactoryClassname(String secureSocketFactoryClassname) {

			m_secureSocketFactoryClassname = secureSocketFactoryClassname;
			return this;
		}

		/**
		 * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder,
		 *      int)
		 */
		@Override
		public StringBuilder buildString(StringBuilder sb, int indent) {
			StringUtil.toStringSimpleClass(sb, this, indent);
			StringUtil.toString(sb, "Host", getHost(), indent + 1);
			StringUtil.toString(sb, "Port", getPort(), indent + 1);
			StringUtil.toString(sb, "Secure connection", isSecureConnection(), indent + 1);
			StringUtil.toString(sb, "StartTLS enabled", isStartTls(), indent + 1);
			StringUtil.toString(sb, "Bind timeout", getBindTimeout(), indent + 1);
			StringUtil.toString(sb, "Read timeout", getReadTimeout(), indent + 1);
			StringUtil.toString(sb, "Max connections", getMaxConnections(), indent + 1);
			StringUtil.toString(sb, "Socket factory", getSocketFactoryClassname(), indent + 1);
			StringUtil.toString(sb, "Secure socket factory", getSecureSocketFactoryClassname(), indent + 1);

			return sb;
		}

		/**
		 * Final, so subclasses change the text only through buildString.
		 */
		@Override
		public final String toString() {
			StringBuilder sb = new StringBuilder();
			return buildString(sb, 0).toString();
		}
	}

	/**
	 * Class representing an attempt to restart this {@link JNDIStoreReplica}
	 * instance.
	 * <p>
	 * A {@code RestartTask} instance implements the {@link Runnable} interface
	 * and is scheduled on this replica's
	 * {@link java.util.concurrent.ScheduledExecutorService}.
	 */
	private class RestartTask implements Runnable, HasId {
		/** Creation timestamp */
		private final long m_createTime = System.currentTimeMillis();

		/** Container id for logging and audits. */
		private final String m_id;
		/** Amount of time to elapse between restart attempts. */
		private final long m_delay;
		/** Number of times this task has been executed. */
		private int m_runCount;

		/**
		 * Instantiates a new {@link RestartTask} with the specified id and
		 * period between restart attempts.
		 * 
		 * @param id
		 *            Container id for logging and audits.
		 * @param delay
		 *            Amount of time to elapse between restart attempts.
		 */
		private RestartTask(String id, long delay) {
			this.m_id = id;
			this.m_delay = delay;
		}

		/**
		 * Not locked. Returns the {@code id} value that was assigned when this
		 * object was created.
		 * 
		 * @return String value
		 * @see internal.atlaslite.jcce.interfaces.base.HasId#getId()
		 */
		@Override
		public String getId() {
			return m_id;
		}

		/**
		 * @return Returns the moment in time (in epoch milliseconds) this
		 *         object was constructed.
		 */
		protected long getCreateTime() {
			return m_createTime;
		}

		/**
		 * @return Returns the amount of time in milliseconds that should elapse
		 *         between successive run attempts.
		 */
		protected long getDelay() {
			return m_delay;
		}

		/**
		 * A fresh builder for each run, closed in the finally of run(). NULL_INSTANCE is used when
		 * the store has no logger.
		 */
		private LogMessageBuilder getLogMessageBuilder() {
			LogMessageBuilder logMessageBuilder;
			if (getConnectionPool().getUserStore().getLogger() != null) {
				logMessageBuilder = new LogMessageBuilder(Level.FINE, Level.FINEST,
						getConnectionPool().getUserStore().getLogger());
			} else {
				logMessageBuilder = LogMessageBuilder.NULL_INSTANCE;
			}
			return logMessageBuilder;
		}

		/**
		 * Attempt to reopen the connection pool.
		 * <p>
		 * Run periodically by {@link #getScheduler()}, waiting
		 * {@link RestartTask#getDelay()} milliseconds between attempts.
		 * 
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// This count is not synchronized. Runs of a fixed-delay task never overlap, so only
			// one thread updates it at a time.
			m_runCount++;
			LogMessageBuilder lmb = getLogMessageBuilder();
			try {
				// While the store shuts down, a run does nothing, but the task stays scheduled
				// until it is cancelled.
				if (!getUserStore().isShuttingDown()) {
					StringUtil.messageTerse(lmb, "Attempting LDAP replica restart", 0);
					StringUtil.toStringVerbose(lmb, "Attempt number", m_runCount, 1);
					StringUtil.toStringPeriodVerbose(lmb, "Elapsed time since scheduled",
							(System.currentTimeMillis() - getCreateTime()), 1);
					// Success ends the retries. Failure leaves the task scheduled for another
					// attempt after getDelay() milliseconds.
					if (getConnectionPool().open(true, lmb, 1)) {
						StringUtil.messageTerse(lmb, "Restart completed", 1);
						IJNDIMonitoringListener monitor = getUserStore().getMonitoringListener();
						if (null != monitor) {
							monitor.endReplicaRestart(getId(), JNDIStoreReplica.this.getId(),
									JNDIStoreReplica.this.getHost(), JNDIStoreReplica.this.getPort(),
									"Communication re-established with LDAP server.");
						}
						try (ReadWriteLock.LockState lockState = getLock().lockForWrite()) {
							if (m_restartTask != null) {
								// cancel(false) because this code runs inside the scheduled task
								// itself, and true would interrupt the current run. Clearing the
								// field under the write lock lets a later restart() schedule a
								// fresh task and makes isBeingRestarted() report false.
								m_restartTask.cancel(false);
								m_restartTask = null;
							}
						}
					} else {
						StringUtil.messageTerse(lmb, "Restart attempt failed", 1);
						StringUtil.toStringPeriodVerbose(lmb, "Retry again in", getDelay(), 1);
						IJNDIMonitoringListener monitor = getUserStore().getMonitoringListener();
						if (null != monitor) {
							monitor.retryReplicaRestart(getId(), JNDIStoreReplica.this.getId(),
									JNDIStoreReplica.this.getHost(), JNDIStoreReplica.this.getPort());
						}
					}
				}
			} catch (Throwable t) {
				// scheduleWithFixedDelay suppresses every later run once run() throws. Catching
				// any Throwable here and logging it keeps the retries going.
				StackUtil.logThrowable(lmb, "Unexpected error during restart task", t, 1);
			} finally {
				if (lmb != null)
					lmb.close();
			}
		}
	} // class RestartTask

}
