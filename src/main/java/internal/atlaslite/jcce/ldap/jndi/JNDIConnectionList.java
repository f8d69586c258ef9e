package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.pool.thread.CommonThreadPool;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that tracks all JNDI connections
 */
public class JNDIConnectionList
{
    /**
     * The JNDI Connection list.
     */
    private final static LazyAllocator<JNDIConnectionList> SINGLETON = new LazyAllocator<JNDIConnectionList>(new LazyAllocator.HasAllocate<JNDIConnectionList>()
    {
        // Runs whenever the singleton is allocated. After cleanup() resets it, the next
        // getInstance() builds a fresh list with its own retire task.
        @Override
        public JNDIConnectionList allocate()
        {
            return new JNDIConnectionList();
        }
    } );

    /**
     * Read/write lock for concurrent access
     */
    private final ReadWriteLock m_lock = new ReadWriteLock();
    
    /**
     * The collection backing this thread safe collection. 
     */
    private final Collection<JNDIConnection> m_listConnections = new ArrayList<JNDIConnection>();

    /**
     * The local scheduler, or null when the common thread pool executor is used.
     */
    private final ScheduledExecutorService m_scheduler;
    
    /**
     * The submitted retire task. Used to cancel the retirement task at cleanup() time.
     */
    private final ScheduledFuture<?> m_retireTask;

    /**
     * Used as both the initial delay and the delay between runs. With fixed delay, a slow retire()
     * pushes the next run back instead of overlapping it.
     */
    private static final long RETIRE_FREQUENCY_MILLIS = 5000L;
    
    /**
     * Time period for an invalid connection that has been connected, and not in use before it is eligible for
     * retirement.
     */
    public static final long INVALID_WAIT_PERIOD_ESTABLISHED_CHECKEDIN = 5*1000L;
    
    /**
     * Time period for an invalid connection that has been connected, but in use before it is eligible for
     * retirement.
     */
    public static final long INVALID_WAIT_PERIOD_ESTABLISHED_CHECKEDOUT = 120*1000L;
    
    /**
     * Time period for an invalid connection that has not been fully connected before it is eligible for
     * retirement.
     */
    private static final long INVALID_WAIT_PERIOD_NONESTABLISHED = 300*1000L;
    
    /**
     * Create the jndi store replica connection list thread safe list and register for retirement tasks
     */
    private JNDIConnectionList()
    {
        super();
        
        ScheduledExecutorService scheduler = null;
        
        // we prefer to use the common thread pool
        if( CommonThreadPool.isInitialized() )
        {
            // The shared executor is not owned here, so m_scheduler stays null and cleanup() never
            // shuts it down; only the retire task is cancelled.
            scheduler = CommonThreadPool.getExecutor();
            
            // leave local scheduler none
            m_scheduler = null;
        }
        else
        {
            // we will create our own scheduler and be responsible to shutting down
            m_scheduler = Executors.newScheduledThreadPool(1);
            
            // Single-thread scheduler owned by this list; cleanup() is responsible for shutting it
            // down.
            scheduler = m_scheduler;
        }

        //
        // register a runnable to run every RETIRE_FREQUENCY_MILLIS milliseconds. It looks for invalidated
        // connections that are eligible for retirement.
        //
        m_retireTask =
        scheduler.scheduleWithFixedDelay( new JNDIUserStoreReplicaConnectionListRetirementTask( this ),
                                          RETIRE_FREQUENCY_MILLIS,
                                          RETIRE_FREQUENCY_MILLIS, 
                                          TimeUnit.MILLISECONDS );
    }

    /**
     * Lazy initialization of the singleton
     * @return {@link JNDIConnectionList}, one per JVM, never none
     */
    public static JNDIConnectionList getInstance()
    {
        // The first call allocates the list, which also schedules the retire task.
        return SINGLETON.get();
    }
    
    /**
     * Get the read write lock
     * @return {@link ReadWriteLock} guarding the connection list
     */
    protected ReadWriteLock getLock()
    {
        return m_lock;
    }

    /**
     * Cleanup if necessary.
     * 
     * Does nothing if isn't initialized
     */
    public static void cleanupIfNecessary()
    {
        // A zero timeout means no waiting: the retire task is cancelled with interrupt and a local
        // scheduler is stopped with shutdownNow().
        cleanupIfNecessary( 0L );
    }

    /**
     * Cleanup if necessary.
     *
     * @param timeout Allowable wait time to cleanup/retire all JNDI connections. Specify zero if no wait (i.e., immediate closure) is allowed.
     *    
     * Does nothing if isn't initialized
     */
    public static void cleanupIfNecessary( long timeout )
    {
        cleanupIfNecessary( timeout, LogMessageBuilder.NULL_INSTANCE, 0 );
    }
    
    /**
     * Cleanup if necessary.
     *
     * @param timeout Allowable wait time to cleanup/retire all JNDI connections. Specify 0 if no wait (i.e., immediate closure) is allowed.
     * @param builder Used for logging problems during cleanup.
     * @param indent Current indent level.
     * 
     * Does nothing if isn't initialized
     */
    public static void cleanupIfNecessary( long timeout, LogMessageBuilder builder, int indent )
    {
        // Checked first so that cleaning up never allocates a list (and starts a scheduler) only
        // to dispose of it.
        if( SINGLETON.isAllocated() )
        {
            SINGLETON.get().cleanup( timeout, builder, indent );
        }
    }

    /**
     * Cleanup. Drop the singleton
     */
    public void cleanup()
    {
        cleanup( 0L );
    }
    
    /**
     * Cleanup. Drop the singleton
     * 
     * Remove from the list all connections. Shutdown the scheduler if we are using our own.
     * 
     * @param timeout Allowable wait time to cleanup/retire all JNDI connections. Indicate zero if no wait (i.e., immediate closure) is allowed.
     */
    public void cleanup( long timeout )
    {
        cleanup( timeout, LogMessageBuilder.NULL_INSTANCE, 0 );
    }
    
    /**
     * Cleanup. Drop the singleton
     * 
     * Remove from the list all connections. Shutdown the scheduler if we are using our own.
     * 
     * Wait a maximum of <em>timeout</em> milliseconds for completion of the retire task and shutdown
     * of the executor. Time consumed waiting for the retire task is subtracted from timeout. 
     * 
     * @param timeout Allowable wait time to cleanup/retire all JNDI connections. Indicate zero if no wait (i.e., immediate closure) is allowed.
     * @param builder Used for logging problems during cleanup.
     * @param indent Current indent level.
     */
    public void cleanup( long timeout, LogMessageBuilder builder, int indent )
    {
        StringUtil.messageTerse( builder, "JNDI connection list cleanup", indent );
        
        if( timeout > 0L )
        {
            StringUtil.toStringPeriodTerse( builder, "Allowable wait", timeout, indent + 1 );
        }
        else
        {
            StringUtil.messageTerse( builder, "No wait", indent + 1 );
        }
        
        try
        {
            long timeoutRemainingMillis = -1L;
            
            // wait for scheduler task to complete.
            if( timeout > 0 )
            {
                // Start time, so the wait on the retire task is charged against timeout. For
                // example, a timeout of 1000 with 300 ms spent waiting leaves 700 for
                // awaitTermination.
                long start = System.currentTimeMillis();
                
                // false lets a retire() already in progress finish its closes instead of being
                // interrupted partway.
                m_retireTask.cancel( false );
                
                // wait on retire task completion
                if( !m_retireTask.isDone() )
                {
                    try
                    {
                        m_retireTask.wait( timeout );
                    }
                    catch( InterruptedException ex )
                    {
                        Thread.currentThread().interrupt();
                        
                        StringUtil.messageTerse( builder, "Interrupted while waiting for retire task completion", indent + 1 );
                    }
                    
                    // Can reach zero or below when the wait used the whole allowance; the local
                    // scheduler then takes the shutdownNow() branch.
                    timeout -= System.currentTimeMillis() - start;
                }
            }
            else
            {
                // No wait allowed, so a running retire() is interrupted rather than waited for.
                m_retireTask.cancel( true );
            }
            
            //
            // shutdown local scheduler
            //
            if( m_scheduler != null )
            {
                // wait for shutdown task to complete
                if( timeout > 0 )
                {
                    // Orderly shutdown: no new runs are accepted, and a run already in progress
                    // may finish within the remaining timeout.
                    m_scheduler.shutdown();
                    
                    try
                    {
                        m_scheduler.awaitTermination( timeout, TimeUnit.MILLISECONDS );
                    }
                    catch( InterruptedException ex )
                    {
                        Thread.currentThread().interrupt();
                        StringUtil.messageTerse( builder, "Interrupted while waiting for scheduler completion", indent + 1 );
                    }
                }
                else
                {
                    // Also reached when the wait for the retire task used up the entire timeout.
                    m_scheduler.shutdownNow();
                }
            }
    
            // remove all entries
            Collection<JNDIConnection> listConnectionsCopy = null;
        
            // Copy and clear under the write lock, then close outside it, so slow closes do not
            // hold the lock and later readers see an empty list.
            try( ReadWriteLock.LockState lock = getLock().lockForWrite() )
            {
                listConnectionsCopy = new ArrayList<JNDIConnection>( m_listConnections );
                m_listConnections.clear();
            }
            
            // If told to supply messages and we need to close connections
            if( builder.isLoggableTerse() && !CollectionUtil.isEmpty( listConnectionsCopy ) )
            {
                StringUtil.toStringTerse( builder, "Number of connections to examine", listConnectionsCopy.size(), indent + 1 );
            }
            
            // close all connections
            for( JNDIConnection iter : listConnectionsCopy )
            {
                // Try to close every established connection, ignoring failures.
                if( iter.isConnectionEstablished() )
                {
                    // Only established connections are closed; the others are dropped from the
                    // list without close().
                    StringUtil.toStringAbbreviatedVerbose( builder, "Closing connection", iter, indent + 1 );
                    
                    try
                    {
                        // Each close is guarded on its own so one failing connection does not stop
                        // the rest from being closed.
                        iter.close( builder, indent + 2 );
                    }
                    catch( Throwable exIgnore )
                    {
                        // We are already in error mode, throwing an exception will not help anyone
                    }
                }
            }
        }
        catch( Throwable ignore )
        {
            // Ignore exceptions as we cleanup
        }
        finally
        {
            // Reset even after a failure, so the next getInstance() creates a new list rather than
            // returning this one with its cancelled task.
            SINGLETON.reset();
        }
    }
    
    /**
     * Add to the collection
     * @param connection {@link JNDIConnection}, never none
     */
    public void add( JNDIConnection connection )
    {
        // A null connection is ignored: nothing is added and no listener is notified.
        if( connection != null )
        {
            try( ReadWriteLock.LockState lock = getLock().lockForWrite() )
            {
                m_listConnections.add( connection );
            }
            
            // The listener is notified after the write lock is released, so listener code never
            // runs while holding it. The connection's replica and that replica's store must be
            // non-null here.
            JNDIStoreReplica userStoreReplica = connection.getUserStoreReplica();
            IJNDIMonitoringListener monListener = userStoreReplica.getUserStore().getMonitoringListener();
            
            if( null != monListener )
            {
                // Every type other than USER_CONNECTION is reported as an admin connection.
                if( connection.getType() == JNDIConnection.ConnectionType.USER_CONNECTION )
                {
                    monListener.userConnectionCreated( userStoreReplica.getId() );
                }
                else
                {
                    monListener.adminConnectionCreated( userStoreReplica.getId() );
                }
            }
        }
    }
    
    /**
     * Get the list size.
     * @return number connections
     */
    public int size()
    {
        try( ReadWriteLock.LockState lock = getLock().lockForRead() )
        {
            return m_listConnections.size();
        }
    }

    /**
     * Mark all connections as invalid.
     * 
     * <p>
     * When this API is asked to provide a connection will notice that the connection is marked as invalid and then
     * obtain a new connection.
     * 
     * @param replica {@link JNDIStoreReplica} is the replica whose connections will be invalidated, never none
     */
    public void invalidateAllConnectionsOnReplica( JNDIStoreReplica replica )
    {
        // replica must be non-null. Connections are matched by replica id, so a different replica
        // object with the same id matches too.
        String replicaId = replica.getId();
        
        // A read lock is enough because the list itself is not changed, only a flag on each
        // matching connection.
        try( ReadWriteLock.LockState lock = getLock().lockForRead() )
        {
            for( JNDIConnection connectionIter : m_listConnections )
            {
                if( replicaId.equals( connectionIter.getUserStoreReplica().getId() ) )
                {
                    connectionIter.setInvalidated();
                }
            }
        }
    }
    
    /**
     * Get the number of JNDI connections to the replica
     * @param replica is the replica whose connections will be counted, never none
     * @return number connections to replica
     */
    public int getConnectionCountForReplica( JNDIStoreReplica replica )
    {
        int count = 0;

        String replicaId = replica.getId();
        
        try( ReadWriteLock.LockState lock = getLock().lockForRead() )
        {
            // Same id-based matching as invalidateAllConnectionsOnReplica.
            for( JNDIConnection connectionIter : m_listConnections )
            {
                if( replicaId.equals( connectionIter.getUserStoreReplica().getId() ) )
                {
                    count += 1;
                }
            }
        }
        
        return count;
    }
    
    /**
     * Retire stale connections. Close and remove from list. Remove iff invalidated and stale.
     * @param skipCacheStatistics true to skip reporting connection count statistics to the monitoring listeners
     */
    protected void retire( boolean skipCacheStatistics )
    {
        // Distinct stores seen during the retire pass; used only by the statistics step below.
        Collection<JNDIStore> storeCollectionForCacheStatistics = new ArrayList<JNDIStore>(); 
        
        Collection<JNDIConnection> listConnectionsToRetire = new ArrayList<JNDIConnection>();

        // move connections to close into new list. These connections are removed from this list.
        try( ReadWriteLock.LockState lock = getLock().lockForWrite() )
        {
            // Eligible connections are moved to listConnectionsToRetire and closed only after the
            // lock is released.
            for( Iterator<JNDIConnection> listRetireIter = m_listConnections.iterator(); listRetireIter.hasNext(); )
            {
                JNDIConnection connection = listRetireIter.next();

                // find user stores for which we should generate cache statistics
                if( !storeCollectionForCacheStatistics.contains( connection.getUserStore() ) )
                {
                    storeCollectionForCacheStatistics.add( connection.getUserStore() );
                }

                //
                // Invalidated connections are retired when:
                // 1. the connection is established, not checked out, and invalidated for over 5 seconds
                // 2. the connection is established, checked out, and invalidated for over 2 minutes
                // 3. the connection is not established and invalidated for over 5 minutes
                //
                long invalidatedInterval = connection.getInvalidatedInterval();
                // Zero means the connection was never invalidated; such a connection is never
                // retired here, however old it is. The thresholds are strict. For example, an
                // established, checked-in connection invalidated 5000 ms ago stays, and at 5001 ms
                // it is retired. A checked-out one invalidated 60000 ms ago stays until it passes
                // 120000.
                if( invalidatedInterval != 0L )
                {
                    boolean isEstablished = connection.isConnectionEstablished();
                    boolean isCheckedOut = connection.isCheckedOut();
                    
                    if( isEstablished && !isCheckedOut && invalidatedInterval > INVALID_WAIT_PERIOD_ESTABLISHED_CHECKEDIN )
                    {
                        listRetireIter.remove();
                        listConnectionsToRetire.add( connection );
                    }
                    else if( isEstablished && isCheckedOut && invalidatedInterval > INVALID_WAIT_PERIOD_ESTABLISHED_CHECKEDOUT )
                    {
                        listRetireIter.remove();
                        listConnectionsToRetire.add( connection );
                    }
                    else if( !isEstablished && invalidatedInterval > INVALID_WAIT_PERIOD_NONESTABLISHED )
                    {
                        listRetireIter.remove();
                        listConnectionsToRetire.add( connection );
                    }
                }
            }
        }
        
        //
        // try to close all connections removed from this object. We cannot do that while iterating over the this collection.
        //
        for( JNDIConnection connection : listConnectionsToRetire )
        {
            // Looked up before close() so the notifications can report the replica id.
            JNDIStoreReplica userStoreReplica = connection.getUserStoreReplica();

            // Get monitoring listener
            IJNDIMonitoringListener monListener = connection.getUserStore().getMonitoringListener();
            
            try
            {
                // Read before close() so the callback reflects the state the connection was
                // retired in.
                boolean isEstablished = connection.isConnectionEstablished();
                connection.close();
                
                // notify listener
                if( null != monListener )
                {
                    if( !isEstablished)
                    {
                        if( connection.getType() == JNDIConnection.ConnectionType.USER_CONNECTION )
                        {
                            monListener.userConnectionNonEstablishedClosedSuccess( userStoreReplica.getId() );
                        }
                        else
                        {
                            monListener.adminConnectionNonEstablishedClosedSuccess( userStoreReplica.getId() );
                        }
                    }
                    else
                    {
                        if( connection.getType() == JNDIConnection.ConnectionType.USER_CONNECTION )
                        {
                            monListener.userConnectionClosedSuccess( userStoreReplica.getId() );
                        }
                        else
                        {
                            monListener.adminConnectionClosedSuccess( userStoreReplica.getId() );
                        }
                    }
                }
            }
            catch( Throwable ex )
            {
                // notify listener
                if( null != monListener )
                {
                    // A failed close is reported by the exception's simple class name. The
                    // connection is already off the list and is not retried.
                    if( connection.getType() == JNDIConnection.ConnectionType.USER_CONNECTION )
                    {
                        monListener.userConnectionClosedError( userStoreReplica.getId(), ex.getClass().getSimpleName() );
                    }
                    else
                    {
                        monListener.adminConnectionClosedError( userStoreReplica.getId(), ex.getClass().getSimpleName() );
                    }
                }
            }
        }
        
        // add cache statistics if necessary
        if( skipCacheStatistics )
            return;
        else if( 0 == storeCollectionForCacheStatistics.size() )
            return;
        
        // find registered JNDI monitoring listeners
        Collection<IJNDIMonitoringListener> listeners = new ArrayList<IJNDIMonitoringListener>();
        
        // A listener shared by several stores is collected once, so it receives a single overview
        // per run.
        for( JNDIStore store : storeCollectionForCacheStatistics )
        {
            IJNDIMonitoringListener monListener = store.getMonitoringListener();
            
            // Listeners not yet ready for periodic statistics are skipped this round.
            if( null != monListener &&
                monListener.isReadyForPeriodicConnectionStatistics() &&
                !listeners.contains( monListener ) )
            {
                listeners.add( monListener );
            }
        }
        
        // No listener wants statistics, so the second pass over the list is skipped.
        if( 0 == listeners.size() )
        {
            return;
        }
        
        // Counts come from a second pass under a fresh read lock, after retired connections were
        // removed. total equals the sum of the ten category counters.
        long total = 0;                            // total connections
        long userInValidNotIdle = 0;        // USER connections, is not valid and not idle
        long userInValidIdle = 0;           // USER connections, is not valid and idle
        long userValidNotIdle = 0;          // USER connections, is valid and not idle
        long userValidIdle = 0;             // USER connections, is valid and idle
        long userNotEstablished = 0;
        long adminInValidNotIdle = 0;       // ADMIN connections, is not valid and not idle
        long adminInValidIdle = 0;          // ADMIN connections, is not valid and idle
        long adminValidNotIdle = 0;         // ADMIN connections, is valid and not idle
        long adminValidIdle = 0;            // ADMIN connections, is valid and idle
        long adminNotEstablished = 0;       
        
        try
        {
            try( ReadWriteLock.LockState lock = getLock().lockForRead() )
            {
                // total connections
                total = m_listConnections.size();
                
                for( JNDIConnection connection : m_listConnections )
                {
                    boolean isEstablished = connection.isConnectionEstablished();
                    
                    // idle tells if there is an idle timeout set, and it has expired
                    boolean idle = false;
                    
                    long lastTimeUsedInterval = connection.getLastTimeUsedInterval();
                    // An idle timeout of zero disables idle classification, and idle stays false.
                    long idleTimeout = connection.getUserStore().getIdleLdapConnectionTimeout();
                    
                    // handle idle timeout setting
                    if( 0 != idleTimeout )
                    {
                        // For example, a timeout of 60000 with last use 90000 ms ago is idle; last
                        // use exactly 60000 ms ago is not.
                        idle = idleTimeout < lastTimeUsedInterval;
                    }
                    
                    // invalidated tells if the connection is marked as invalidated
                    boolean invalidated = false;
                    
                    // invalidated is true when the connection has been invalidated, and it feeds the
                    // InValid counters.
                    if( 0 != connection.getInvalidatedInterval() )
                    {
                        invalidated = true;
                    }
                    
                    // increment counters according to connection type
                    if( connection.getType() == JNDIConnection.ConnectionType.USER_CONNECTION )
                    {
                        // A non-established connection is counted once, whatever its idle or
                        // invalidation state.
                        if( !isEstablished )
                        {
                            userNotEstablished += 1;
                        }
                        else if( invalidated )
                        {
                            if( idle )
                            {
                                userInValidIdle += 1;
                            }
                            else
                            {
                                userInValidNotIdle += 1;
                            }
                        }
                        else
                        {
                            if( idle )
                            {
                                userValidIdle += 1;
                            }
                            else
                            {
                                userValidNotIdle += 1;
                            }
                        }
                    }
                    else
                    {
                        if( !isEstablished )
                        {
                            adminNotEstablished += 1;
                        }
                        else if( invalidated )
                        {
                            if( idle )
                            {
                                adminInValidIdle += 1;
                            }
                            else
                            {
                                adminInValidNotIdle += 1;
                            }
                        }
                        else
                        {
                            if( idle )
                            {
                                adminValidIdle += 1;
                            }
                            else
                            {
                                adminValidNotIdle += 1;
                            }
                        }
                    }
                }
            }
            
            //
            // add count information to each listener
            //
            Map<String,Object> map = null;
            
            // Each listener gets its own map, so a listener changing its map cannot affect what
            // another receives.
            for( IJNDIMonitoringListener listenerIter : listeners )
            {
                // build map
                map = new HashMap<String,Object>();
                // These keys are the names every listener receives; renaming one changes what all
                // listeners see.
                map.put( "Version", "1.0" );
                map.put( "Total", total );
                map.put( "UserInValidNotIdle", userInValidNotIdle);
                map.put( "UserInValidIdle", userInValidIdle);
                map.put( "UserValidNotIdle", userValidNotIdle);
                map.put( "UserValidIdle", userValidIdle);
                map.put( "UserNotEstablished", userNotEstablished);
                map.put( "AdminInValidNotIdle", adminInValidNotIdle);
                map.put( "AdminInValidIdle", adminInValidIdle);
                map.put( "AdminValidNotIdle", adminValidNotIdle);
                map.put( "AdminValidIdle", adminValidIdle);
                map.put( "AdminNotEstablished", adminNotEstablished);
                
                listenerIter.connectionCountsOverview( map );
            }
        }
        catch( Throwable ignore )
        {
            // Statistics are best effort
        }
    }

    /**
     * Retirement task that periodically walks this list looking for connections that need to be closed.
     */
    private static class JNDIUserStoreReplicaConnectionListRetirementTask implements Runnable
    {
        /**
         * The scheduled task holds this reference, so the list stays reachable until the task is
         * cancelled.
         */
        private final JNDIConnectionList m_list;
        
        /**
         * Construction
         * @param list {@link JNDIConnectionList} to retire, never none
         */
        public JNDIUserStoreReplicaConnectionListRetirementTask( JNDIConnectionList list )
        {
            super();
            
            m_list = list;
        }
        
        protected JNDIConnectionList getList()
        {
            return m_list;
        }

        /**
         * Ignore problems retiring.
         */
        @Override
        public void run()
        {
            try
            {
                // The periodic task passes true, so this schedule only retires connections and
                // never produces connection statistics.
                getList().retire( true );
            }
            catch( Throwable ignore )
            {
                // Ignore
            }
        }
    }
}
