package internal.atlaslite.jcce.virtual;

/**
 * Byte arrays kept on disk, each stored at a position that gives it back.
 */
public interface IVirtualMemory
{
    /**
     * Releases the storage and drops what it holds.
     */
    void destroy ();

    /**
     * Stores a byte array.
     *
     * @param abArrayToWrite        The bytes.
     *
     * @return                      The position of the entry.
     *
     * @throws Exception            Throws an exception.
     */
    long write (byte[] abArrayToWrite) throws Exception;

    /**
     * Reads back a byte array.
     *
     * @param lVirtualMemoryPosition The position {@link #write(byte[])} returned.
     *
     * @return                      The bytes.
     *
     * @throws Exception            Throws an exception when the position holds no entry.
     */
    byte[] read (long lVirtualMemoryPosition) throws Exception;

    /**
     * Frees an entry, so its room can be reused.
     *
     * @param lVirtualMemoryPosition The position {@link #write(byte[])} returned.
     *
     * @throws Exception            Throws an exception when the position holds no entry.
     */
    void free (long lVirtualMemoryPosition) throws Exception;

    /**
     * Resets the statistics.
     */
    void resetStatistics ();

    /**
     * @return                      A snapshot of the statistics.
     */
    IVirtualMemoryStatistics getStatistics ();
}
