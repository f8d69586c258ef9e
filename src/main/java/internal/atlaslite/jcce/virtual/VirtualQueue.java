package internal.atlaslite.jcce.virtual;

import internal.atlaslite.jcce.delivery.HasQueuedSize;

import java.io.File;

/**
 * Very similar to a memory queue expect that the queued data is stored to disk rather than in (volatile) memory.
 */
class VirtualQueue implements IVirtualQueue
{
    /**
     * The virtual queue file.
     */
    private VirtualQueueFile m_vqf;

    /**
     * The constructor.
     *
     * @param folder                The folder containing the file.
     * @param strLabel              The label for the file.
     * @param lBlockSizeMiB         The size of the blocks in MiB.
     * @param lTotalMiB             The initial size of the file in MiB.
     * @param lMaxMiB               The maximum size of the file in MiB.
     * @param bEncrypt              The flag indicated if the elements in the queue should be encrypted.
     * @param bCompress             The flag indicated if the elements in the queue should be compressed.
     *
     * @throws Exception            Throws an exception.
     */
    public VirtualQueue (File folder,
                         String strLabel,
                         long lBlockSizeMiB,
                         long lTotalMiB,
                         long lMaxMiB,
                         boolean bEncrypt,
                         boolean bCompress) throws Exception
    {
        // The third argument repeats the initial-size product. Example: block 2, total 10 and max
        // 50 pass 20, 100 and 20.
        m_vqf = new VirtualQueueFile (folder,
                                      strLabel,
                                      lTotalMiB * lBlockSizeMiB,
                                      lMaxMiB * lBlockSizeMiB,
                                      lTotalMiB * lBlockSizeMiB,
                                      bEncrypt,
                                      bCompress);
    }

    @Override
    public void destroy ()
    {
        // Indicate that the object is invalid.
        if (null != m_vqf)
        {
            // Once the file is dropped, every method below does nothing and returns false, null, 0
            // or zero sizes.
            m_vqf.destroy ();
            m_vqf = null;
        }
    }

    // *****************************************************************************************************************
    //
    //                                    Implement IVirtualQueue Interface
    //
    // *****************************************************************************************************************
    @Override
    protected void finalize () throws Throwable
    {
        // The field is not cleared here; VirtualQueueFile.destroy may therefore run again if
        // destroy is called after this.
        if (null != m_vqf)
        {
            m_vqf.destroy ();
        }

        super.finalize ();
    }

    @Override
    public boolean offer(byte[] abData) throws Exception
    {
        boolean bRet = false;

        if (null != m_vqf)
        {
            // Returns false after destroy without touching any file.
            bRet = m_vqf.offer(abData);
        }

        return bRet;
    }

    @Override
    public void put (byte[] abArrayToWrite) throws Exception
    {
        if (null != m_vqf)
        {
            m_vqf.put (abArrayToWrite);
        }
    }

    @Override
    public byte[] get() throws Exception
    {
        byte[] abRead = null;

        if (null != m_vqf)
        {
            // After destroy this returns null, the same value callers may treat as "nothing
            // queued".
            abRead = m_vqf.get();
        }

        return abRead;
    }

    /**
     * {@inheritDoc}
     * @see internal.atlaslite.jcce.virtual.IVirtualQueue#peek
     */
    @Override
    public byte[] peek() throws Exception
    {
        byte[] abRead = null;

        if (null != m_vqf)
        {
            abRead = m_vqf.peek();
        }

        return abRead;
    }

    @Override
    public void discard () throws Exception
    {
        if (m_vqf != null)
        {
            m_vqf.discard ();
        }
    }

    @Override
    public long size ()
    {
        long lSize = 0;

        if (null != m_vqf)
        {
            lSize = m_vqf.size();
        }

        return lSize;
    }

    @Override
    public HasQueuedSize.QueuedSize getQueuedSize ()
    {
        if (m_vqf != null)
        {
            return m_vqf.getQueuedSize ();
        }
        else
        {
            // After destroy the reported sizes are both zero.
            return new HasQueuedSize.QueuedSize(0L, 0L);
        }
    }

    public long fileSize()
    {
        long lSize = 0;

        if (null != m_vqf)
        {
            lSize = m_vqf.getFileSize ();
        }

        return lSize;
    }

    @Override
    public void clear () throws Exception
    {
        if (null != m_vqf)
        {
            m_vqf.clear ();
        }
    }

    /**
     * {@inheritDoc}
     * @see internal.atlaslite.jcce.virtual.IVirtualQueue#resetStatistics
     * @deprecated
     */
    @Deprecated
    @Override
    public void resetStatistics()
    {
        // Intentionally left empty
    }

    /**
     * {@inheritDoc}
     * @see internal.atlaslite.jcce.virtual.IVirtualQueue#getStatistics
     * @deprecated
     */
    @Deprecated
    @Override
    public IVirtualQueueStatistics getStatistics()
    {
        // Always null; statistics are no longer collected at this level.
        return null;
    }
}
