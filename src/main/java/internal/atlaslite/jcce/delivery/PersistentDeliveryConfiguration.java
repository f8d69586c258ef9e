package internal.atlaslite.jcce.delivery;

/**
 * The configuration of delivery through a queue kept on disk.
 */
public class PersistentDeliveryConfiguration
{
    /**
     * The queued size of a queue kept in a file, with the file's path, size and maximum size.
     */
    public static class PersistentQueuedSize extends HasQueuedSize.QueuedSize
    {
        private final String m_strFilePath;
        private final long m_lFileSize;
        private final long m_lMaximumFileSize;

        /**
         * The constructor.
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
            m_strFilePath = strFilePath;
            m_lFileSize = lFileSize;
            m_lMaximumFileSize = lMaximumFileSize;
        }

        /**
         * @return                      The absolute path of the file.
         */
        public String getFilePath ()
        {
            return m_strFilePath;
        }

        /**
         * @return                      The size of the file in bytes.
         */
        public long getFileSize ()
        {
            return m_lFileSize;
        }

        /**
         * @return                      The maximum size of the file in bytes.
         */
        public long getMaximumFileSize ()
        {
            return m_lMaximumFileSize;
        }
    }
}
