package internal.atlaslite.jcce.delivery;

/**
 * A queue that reports how much it holds.
 */
public interface HasQueuedSize
{
    /**
     * Returns the number of entries queued and their size.
     *
     * @return                      The queued size.
     *
     * @throws DeliveryException    Throws an exception when the queue cannot tell.
     */
    QueuedSize getQueuedSize () throws DeliveryException;

    /**
     * The number of entries queued and the bytes they take.
     */
    class QueuedSize
    {
        private final long m_lCount;
        private final long m_lSize;

        /**
         * The constructor.
         *
         * @param lCount                The number of entries queued.
         * @param lSize                 The total size of the entries in bytes.
         */
        public QueuedSize (long lCount, long lSize)
        {
            m_lCount = lCount;
            m_lSize = lSize;
        }

        /**
         * @return                      The number of entries queued.
         */
        public long getCount ()
        {
            return m_lCount;
        }

        /**
         * @return                      The total size of the entries in bytes.
         */
        public long getSize ()
        {
            return m_lSize;
        }
    }
}
