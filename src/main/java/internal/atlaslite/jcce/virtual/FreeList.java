package internal.atlaslite.jcce.virtual;

import java.util.Map;
import java.util.TreeMap;

/**
 * The free extents of a virtual memory file, in file order. Not thread-safe: its owner synchronises.
 */
public class FreeList
{
    /**
     * The free extents by position.
     */
    private final TreeMap<Long, FreeListEntry> m_entries = new TreeMap<> ();

    /**
     * Takes exactly the size asked from the first free extent large enough; the rest of that extent stays free.
     *
     * @param lSize                 The size in bytes.
     *
     * @return                      The extent taken, or null when no free extent is large enough.
     */
    public FreeListEntry get (long lSize)
    {
        for (FreeListEntry entry : m_entries.values ())
        {
            if (entry.getSize () >= lSize)
            {
                m_entries.remove (entry.getPosition ());
                if (entry.getSize () > lSize)
                {
                    FreeListEntry rest = new FreeListEntry (entry.getPosition () + lSize, entry.getSize () - lSize);
                    m_entries.put (rest.getPosition (), rest);
                }
                return new FreeListEntry (entry.getPosition (), lSize);
            }
        }
        return null;
    }

    /**
     * Makes an extent free, merged with the free extents just before and after it.
     *
     * @param entry                 The extent.
     */
    public void put (FreeListEntry entry)
    {
        long lPosition = entry.getPosition ();
        long lEnd = lPosition + entry.getSize ();

        Map.Entry<Long, FreeListEntry> before = m_entries.lowerEntry (lPosition);
        if ((null != before) && (before.getValue ().getPosition () + before.getValue ().getSize () == lPosition))
        {
            lPosition = before.getKey ();
            m_entries.remove (lPosition);
        }

        FreeListEntry after = m_entries.remove (lEnd);
        if (null != after)
        {
            lEnd += after.getSize ();
        }

        m_entries.put (lPosition, new FreeListEntry (lPosition, lEnd - lPosition));
    }

    /**
     * @return                      The bytes the free extents hold.
     */
    public long getStatistics ()
    {
        long lFreeSize = 0;
        for (FreeListEntry entry : m_entries.values ())
        {
            lFreeSize += entry.getSize ();
        }
        return lFreeSize;
    }
}
