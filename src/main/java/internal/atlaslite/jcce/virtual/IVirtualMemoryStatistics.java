package internal.atlaslite.jcce.virtual;

/**
 * The statistics of a virtual memory: counts of its operations and the sizes they handled.
 */
public interface IVirtualMemoryStatistics
{
    /**
     * @return                      The free bytes in the file, or 0 once the memory is destroyed.
     */
    long getFreeListStatistics ();

    /**
     * @return                      The number of successful writes.
     */
    long getTotalWriteSuccesses ();

    /**
     * @return                      The number of failed writes.
     */
    long getTotalWriteFailures ();

    /**
     * @return                      The smallest size written in bytes, or -1 before the first write.
     */
    long getSmallestSizeWritten ();

    /**
     * @return                      The largest size written in bytes.
     */
    long getLargestSizeWritten ();

    /**
     * @return                      The number of successful reads.
     */
    long getTotalReadSuccesses ();

    /**
     * @return                      The number of failed reads.
     */
    long getTotalReadFailures ();

    /**
     * @return                      The smallest size read in bytes, or -1 before the first read.
     */
    long getSmallestSizeRead ();

    /**
     * @return                      The largest size read in bytes.
     */
    long getLargestSizeRead ();

    /**
     * @return                      The number of successful frees.
     */
    long getTotalFreeSuccesses ();

    /**
     * @return                      The number of failed frees.
     */
    long getTotalFreeFailures ();
}
