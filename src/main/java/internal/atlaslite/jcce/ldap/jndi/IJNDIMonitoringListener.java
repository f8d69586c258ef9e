/*
 * Declares the callbacks through which a JNDI store reports its monitoring data to one sink.
 * Nearly all methods are void notifications keyed by replica. Most come as user and admin pairs,
 * or as a success duration paired with a failure method that adds a reason. Two boolean queries
 * pair with the two reports that carry whole maps: operation details and periodic connection
 * counts.
 */
package internal.atlaslite.jcce.ldap.jndi;

import java.util.Map;

/**
 * Receives the monitoring events of a JNDI store: operation durations and failures per replica,
 * connection life cycle and reservation counts, replica restarts and periodic connection counts.
 * Replicas are named by id unless a parameter says display name; durations are in milliseconds and
 * a failure reason is the simple class name of the exception.
 */
public interface IJNDIMonitoringListener
{
    /**
     * Pairs with addOperationDetails; a false answer declares that no operation details are
     * wanted.
     */
    public boolean isOperationDetailsEnabled();

    /**
     * Reports one operation on one connection, with request and response as name-to-value maps,
     * its duration in milliseconds and whether it succeeded, so failed operations also arrive here
     * with success false.
     */
    public void addOperationDetails(String operation, String connectionId, Map<String, Object> request,
                                    Map<String, Object> response, long duration, boolean success);

    /**
     * Pairs with connectionCountsOverview, declaring whether a periodic count report is wanted at
     * this moment.
     */
    public boolean isReadyForPeriodicConnectionStatistics();

    /**
     * @param counts connection counts by category ("Version", "Total", "UserValidIdle", ...)
     */
    public void connectionCountsOverview(Map<String, Object> counts);

    /**
     * The connection-choice events take a replica's display name and host rather than its id.
     */
    public void replicaConsideredForConnection(String displayName, String host);

    public void replicaIgnored(String displayName, String host);

    public void gotUserConnection(String displayName, String host);

    public void gotAdminConnection(String displayName, String host);

    /**
     * The three restart events share restartId, so a retry and the end can be matched to their
     * begin. Each carries the replica's id, host and port; reason is given at the start and
     * message at the end.
     */
    public void beginReplicaRestart(String restartId, String replicaId, String host, int port, String reason);

    public void retryReplicaRestart(String restartId, String replicaId, String host, int port);

    public void endReplicaRestart(String restartId, String replicaId, String host, int port, String message);

    /**
     * Creation and close events come in user and admin pairs, one for each connection type, and
     * are keyed by replica id.
     */
    public void userConnectionCreated(String replicaId);

    public void adminConnectionCreated(String replicaId);

    public void userConnectionClosedSuccess(String replicaId);

    public void adminConnectionClosedSuccess(String replicaId);

    public void userConnectionNonEstablishedClosedSuccess(String replicaId);

    public void adminConnectionNonEstablishedClosedSuccess(String replicaId);

    public void userConnectionClosedError(String replicaId, String reason);

    public void adminConnectionClosedError(String replicaId, String reason);

    /**
     * Each duration method reports one successful operation of its kind; its failure twin below
     * takes the same replica id and duration, plus a reason.
     */
    public void createConnectionDuration(String replicaId, long duration);

    public void closeConnectionDuration(String replicaId, long duration);

    public void searchDuration(String replicaId, long duration);

    public void getObjectDuration(String replicaId, long duration);

    public void modifyObjectDuration(String replicaId, long duration);

    public void createObjectDuration(String replicaId, long duration);

    public void deleteObjectDuration(String replicaId, long duration);

    public void extOperationDuration(String replicaId, long duration);

    public void getSchemaDuration(String replicaId, long duration);

    public void rebindDuration(String replicaId, long duration);

    public void passwordRetrievalDuration(String replicaId, long duration);

    /**
     * A failure still reports how long the operation ran before it failed, in milliseconds.
     */
    public void createConnectionFailure(String replicaId, String reason, long duration);

    public void closeConnectionFailure(String replicaId, String reason, long duration);

    public void searchFailure(String replicaId, String reason, long duration);

    public void getObjectFailure(String replicaId, String reason, long duration);

    public void modifyObjectFailure(String replicaId, String reason, long duration);

    public void createObjectFailure(String replicaId, String reason, long duration);

    public void deleteObjectFailure(String replicaId, String reason, long duration);

    public void extOperationFailure(String replicaId, String reason, long duration);

    public void getSchemaFailure(String replicaId, String reason, long duration);

    public void rebindFailure(String replicaId, String reason, long duration);

    public void passwordRetrievalFailure(String replicaId, String reason, long duration);

    /**
     * Reservation-wait outcomes, each in an admin and a user form and keyed by the replica, with
     * no duration.
     */
    public void adminConnectionReservationWaitExpired(String replicaId);

    public void userConnectionReservationWaitExpired(String replicaId);

    public void adminConnectionReservationWaitSkipped(String replicaId);

    public void userConnectionReservationWaitSkipped(String replicaId);

    public void adminConnectionReservationWaitHitMaxSkipped(String replicaId);

    public void userConnectionReservationWaitHitMaxSkipped(String replicaId);

    public void adminConnectionInvalidatedForPendingUserWait(String replicaId);

    public void userConnectionInvalidatedForPendingAdminWait(String replicaId);

    public void userConnectionsInvalidatedForReBindDisallowed(String replicaId);

    /**
     * Rebind outcomes are counted here without a duration; rebind timings go through
     * rebindDuration and rebindFailure.
     */
    public void failedRebindCommunicationException(String replicaId);

    public void failedRebindAuthenticationException(String replicaId);

    public void successfulRebind(String replicaId);

    /**
     * Records how each reservation was satisfied, per replica and connection type.
     */
    public void createdAdminConnectionReservationExisting(String replicaId);

    public void createdAdminConnectionReservationNonExisting(String replicaId);

    public void createdUserConnectionReservationNonExisting(String replicaId);

    public void createdUserConnectionReservationRebind(String replicaId);

    public void createdAdminConnectionReservationWait(String replicaId);

    public void createdUserConnectionReservationWait(String replicaId);
}
