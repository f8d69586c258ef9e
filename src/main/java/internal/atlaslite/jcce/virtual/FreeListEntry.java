package internal.atlaslite.jcce.virtual;

/**
 * A free extent of a virtual memory file: its position and size in bytes.
 */
public class FreeListEntry
{
    private final long m_lPosition;
    private final long m_lSize;

    /**
     * The constructor.
     *
     * @param lPosition             The position of the extent in the file.
     * @param lSize                 The size of the extent in bytes.
     */
    public FreeListEntry (long lPosition, long lSize)
    {
        m_lPosition = lPosition;
        m_lSize = lSize;
    }

    /**
     * @return                      The position of the extent in the file.
     */
    public long getPosition ()
    {
        return m_lPosition;
    }

    /**
     * @return                      The size of the extent in bytes.
     */
    public long getSize ()
    {
        return m_lSize;
    }
}
