/*
 * Carries virtual memory counters and sizes from code in this package to callers. Package-private
 * setters fill the fields, and the public interface getters hand back the same values unchanged.
 * Nothing here counts, compares or checks values, so any smallest or largest size must be worked
 * out before it is set, and no locking guards the fields.
 */
package internal.atlaslite.jcce.virtual;

/**
 * The statistics a {@link VirtualMemoryFile} gives: a snapshot of the values set.
 */
class VirtualMemoryFileStatistics implements IVirtualMemoryStatistics
{
    /**
     * Every field starts at 0 until its setter runs. Results the interface describes, such as -1
     * before the first write or read, or 0 once destroyed, hold only if the code filling the
     * snapshot sets them.
     */
    private long m_lFreeListStatistics;
    private long m_lTotalWriteSuccesses;
    private long m_lTotalWriteFailures;
    /**
     * Holds whatever value was set, with no comparison against the largest. Keeping smallest no
     * greater than largest is up to the code that fills the snapshot.
     */
    private long m_lSmallestSizeWritten;
    private long m_lLargestSizeWritten;
    private long m_lTotalReadSuccesses;
    private long m_lTotalReadFailures;
    private long m_lSmallestSizeRead;
    private long m_lLargestSizeRead;
    private long m_lTotalFreeSuccesses;
    private long m_lTotalFreeFailures;

    /**
     * Package-private, like every setter here, so code outside the package sees the values
     * read-only through the interface.
     */
    void setFreeListStatistics (long lFreeListStatistics)
    {
        m_lFreeListStatistics = lFreeListStatistics;
    }

    @Override
    public long getFreeListStatistics ()
    {
        return m_lFreeListStatistics;
    }

    void setTotalWriteSuccesses (long lTotalWriteSuccesses)
    {
        m_lTotalWriteSuccesses = lTotalWriteSuccesses;
    }

    @Override
    public long getTotalWriteSuccesses ()
    {
        return m_lTotalWriteSuccesses;
    }

    void setTotalWriteFailures (long lTotalWriteFailures)
    {
        m_lTotalWriteFailures = lTotalWriteFailures;
    }

    @Override
    public long getTotalWriteFailures ()
    {
        return m_lTotalWriteFailures;
    }

    void setSmallestSizeWritten (long lSmallestSizeWritten)
    {
        m_lSmallestSizeWritten = lSmallestSizeWritten;
    }

    @Override
    public long getSmallestSizeWritten ()
    {
        return m_lSmallestSizeWritten;
    }

    void setLargestSizeWritten (long lLargestSizeWritten)
    {
        m_lLargestSizeWritten = lLargestSizeWritten;
    }

    @Override
    public long getLargestSizeWritten ()
    {
        return m_lLargestSizeWritten;
    }

    void setTotalReadSuccesses (long lTotalReadSuccesses)
    {
        m_lTotalReadSuccesses = lTotalReadSuccesses;
    }

    @Override
    public long getTotalReadSuccesses ()
    {
        return m_lTotalReadSuccesses;
    }

    void setTotalReadFailures (long lTotalReadFailures)
    {
        m_lTotalReadFailures = lTotalReadFailures;
    }

    @Override
    public long getTotalReadFailures ()
    {
        return m_lTotalReadFailures;
    }

    void setSmallestSizeRead (long lSmallestSizeRead)
    {
        m_lSmallestSizeRead = lSmallestSizeRead;
    }

    @Override
    public long getSmallestSizeRead ()
    {
        return m_lSmallestSizeRead;
    }

    void setLargestSizeRead (long lLargestSizeRead)
    {
        m_lLargestSizeRead = lLargestSizeRead;
    }

    @Override
    public long getLargestSizeRead ()
    {
        return m_lLargestSizeRead;
    }

    void setTotalFreeSuccesses (long lTotalFreeSuccesses)
    {
        m_lTotalFreeSuccesses = lTotalFreeSuccesses;
    }

    @Override
    public long getTotalFreeSuccesses ()
    {
        return m_lTotalFreeSuccesses;
    }

    void setTotalFreeFailures (long lTotalFreeFailures)
    {
        m_lTotalFreeFailures = lTotalFreeFailures;
    }

    @Override
    public long getTotalFreeFailures ()
    {
        return m_lTotalFreeFailures;
    }
}
