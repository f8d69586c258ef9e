package internal.atlaslite.jcce.delivery;

/**
 * The configuration of delivery through a queue kept on disk.
 */
public class PersistentDeliveryConfiguration
{
    /**
     * The queued size of a queue kept in a file.
     */
    public static class PersistentQueuedSize extends HasQueuedSize.QueuedSize
    {
        /**
         * The constructor; the file's path, size and maximum size are not kept.
         *
         * @param lCount                The number of entries queued.
         * @param lSize                 The total size of the entries in bytes.
         * @param strFilePath           The absolute path of the file.
         * @param lFileSize             The size of the file in bytes.
         * @param lMaximumFileSize      The maximum size of the file in bytes.
         */
        public PersistentQueuedSize (long lCount, long lSize, String strFilePath, long lFileSize, long lMaximumFileSize)
        {
            super (lCount, lSize);
        }
    }
}
