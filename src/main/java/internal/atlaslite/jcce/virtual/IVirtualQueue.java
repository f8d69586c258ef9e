package internal.atlaslite.jcce.virtual;

import internal.atlaslite.jcce.delivery.HasQueuedSize;

/**
 * A first-in first-out queue of byte arrays kept on disk rather than in memory.
 */
public interface IVirtualQueue
{
    /**
     * Releases the queue; afterwards it does nothing and reports itself empty.
     */
    void destroy ();

    /**
     * Adds an entry at the tail if the queue has room.
     *
     * @param abData                The entry.
     *
     * @return                      Whether the entry was added.
     *
     * @throws Exception            Throws an exception.
     */
    boolean offer (byte[] abData) throws Exception;

    /**
     * Adds an entry at the tail.
     *
     * @param abArrayToWrite        The entry.
     *
     * @throws Exception            Throws an exception.
     */
    void put (byte[] abArrayToWrite) throws Exception;

    /**
     * @return                      The entry taken from the head, or null when the queue is empty.
     *
     * @throws Exception            Throws an exception.
     */
    byte[] get () throws Exception;

    /**
     * @return                      The entry at the head, left in the queue, or null when the queue is empty.
     *
     * @throws Exception            Throws an exception.
     */
    byte[] peek () throws Exception;

    /**
     * Drops the entry at the head.
     *
     * @throws Exception            Throws an exception.
     */
    void discard () throws Exception;

    /**
     * @return                      The number of entries queued.
     */
    long size ();

    /**
     * @return                      The number of entries queued and their size.
     */
    HasQueuedSize.QueuedSize getQueuedSize ();

    /**
     * Drops every entry.
     *
     * @throws Exception            Throws an exception.
     */
    void clear () throws Exception;

    /**
     * Resets the statistics.
     *
     * @deprecated                  Statistics are no longer collected.
     */
    @Deprecated
    void resetStatistics ();

    /**
     * @return                      The statistics.
     *
     * @deprecated                  Statistics are no longer collected.
     */
    @Deprecated
    IVirtualQueueStatistics getStatistics ();
}
