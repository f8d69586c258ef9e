package internal.atlaslite.jcce.virtual;

import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.logging.SystemLogger;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.RandomUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class is a virtual memory file used to store information to disk and helps prevent the resource exhaustion
 * within the virtual machine or operating system.
 */
class VirtualMemoryFile implements IVirtualMemory
{
    /**
     * File name prefix.
     */
    public static final String FILENAME_PREFIX = "VMF";

    /**
     * File extension.
     */
    public static final String FILENAME_POSTFIX = ".bin";

    /**
     * Default free list block size; 5120 bytes is 5K.
     */
    private static final int FREE_BLOCK_SIZE = 10240 / 2;

    /**
     * Start signature.
     */
    public static final int START_SIGNATURE = 0x55555555;

    /**
     * The number of bytes required to represent a start signature; 4 bytes.
     */
    public static final int START_SIGNATURE_BYTE_SIZE = 4;
    
    /**
     * The number of bytes required to represent a count value; 4 bytes.
     */
    public static final int COUNT_BYTE_SIZE = 4;

    /**
     * The number of bytes required for each entry's start: start signature and byte count.
     */
    public static final int ENTRY_START_FIXED_BYTE_SIZE = START_SIGNATURE_BYTE_SIZE + COUNT_BYTE_SIZE;

    /**
     * The underlying file.
     */
    private File m_file;

    /**
     * The virtual memory file.
     */
    private RandomAccessFile m_randomAccessFile;

    /** Initialized: false = has NOT be initialized, true = has been initialized */
    private boolean m_bInitialized = false;

    /**
     * The file free list.
     */
    private FreeList m_freeList;

    /**
     * The identifier.
     */
    private String m_strId = RandomUtil.generateRandomUUID(true);

    /**
     * Cryptography
     */
    /// Determine cryptography behaviors.
    private boolean m_bEncryptData;

    /// The encryption key.
    private SecretKey m_secretKey;
    /// The encryption cipher.
    private Cipher m_encryptCipher;
    /// The decryption cipher.
    private Cipher m_decryptCipher;
    /// The key generation algorithm.
    private static final String ALGORITHM = "AES";
    /// The key size.
    private static final int KEY_SIZE = 128;
    /// Transformation suffix.
    private static final String TRANSFORMATION_SUFFIX = "/CFB8/NoPadding";
    /// The IV size, the AES block size; each enciphered entry starts with its own IV.
    private static final int IV_SIZE = 16;

    /**
     * Statistics
     */
    private long m_lTotalWriteSuccesses;
    private long m_lTotalWriteFailures;
    private long m_lSmallestSizeWritten = -1;
    private long m_lLargestSizeWritten;
    private long m_lTotalReadSuccesses;
    private long m_lTotalReadFailures;
    private long m_lSmallestSizeRead = -1;
    private long m_lLargestSizeRead;
    private long m_lTotalFreeSuccesses;
    private long m_lTotalFreeFailures;

    /**
     * The constructor.
     *
     * @exception IOException Throws an I/O exception.
     * */
    public VirtualMemoryFile (File folder, String strLabel, boolean bEncryptData) throws IOException
    {
        // The name joins the prefix, the label, this instance's random id and the suffix, so
        // instances sharing one folder and label still get distinct files. A leftover file of that
        // name is deleted first; if deletion fails, only a warning is logged and construction goes
        // on.
        m_file = new File (folder, FILENAME_PREFIX + strLabel + "-" + m_strId + FILENAME_POSTFIX);
        if ((m_file.exists ()) && (!m_file.delete ()))
        {
            SystemLogger.getLogger ().logWarning ("Unable to delete " + m_file);
        }


        // The random access file.
        m_randomAccessFile = new RandomAccessFile (m_file, "rw");

        // The file free list.
        m_freeList = new FreeList ();

        // Append an initial block to the file.
        appendFreeListBlock ();

        /*
         * Cryptography
         */
        m_bEncryptData = bEncryptData;

        // Key and ciphers exist only when encryption is requested. Any failure here is rethrown as
        // an IOException that carries only the original exception's text, not the exception
        // itself.
        if (m_bEncryptData)
        {
            try
            {
                this.initSecretKey ();
                this.initCiphers ();
            }

            catch (Exception e)
            {
                throw new IOException (e.toString ());
            }
        }

        // Set last, so write, read and free reject calls until the file, free list and ciphers are
        // all in place.
        m_bInitialized = true;
    }

    @Override
    public synchronized void destroy ()
    {
        // Cleared first, so calls made after destroy fail with IllegalStateException instead of
        // reaching the nulled fields.
        m_bInitialized = false;

        m_freeList = null;

        if ((null != m_randomAccessFile) && (null != m_file))
        {
            try
            {
                m_randomAccessFile.close ();
                // The file is deleted only after a successful close. If close throws, deletion is
                // skipped and the exception is swallowed.
                if (!m_file.delete ())
                {
                    SystemLogger.getLogger ().logWarning ("Unable to delete " + m_file);
                }
            }
            catch (IOException e)
            {
                // Swallow the exception.
            }
        }

        m_randomAccessFile = null;
        m_file = null;
    }

    /**
     * Release the file when the object is collected.
     */
    @Override
    protected void finalize () throws Throwable
    {
        // destroy is also reached from here, so it must tolerate a second call. By then the file
        // fields are null, and only the field clearing runs again.
        destroy ();
        super.finalize ();
    }

    /**
     * {@inheritDoc}
     * @see internal.atlaslite.jcce.virtual.IVirtualMemory#write(byte[])
     */
    @Override
    public synchronized long write (byte[] abArrayToWrite) throws Exception
    {
        try
        {
            // A null array gets the same exception and message as an uninitialised instance.
            if ((!m_bInitialized) || (null == abArrayToWrite))
            {
                throw new IllegalStateException ("Virtual memory file is not initialized.");
            }

            // Statistics section.
            if ((m_lSmallestSizeWritten < 0) || (abArrayToWrite.length < m_lSmallestSizeWritten))
            {
                m_lSmallestSizeWritten = abArrayToWrite.length;
            }

            if (abArrayToWrite.length > m_lLargestSizeWritten)
            {
                m_lLargestSizeWritten = abArrayToWrite.length;
            }

            // Encryption section.
            if (m_bEncryptData)
            {
                // CFB8 with NoPadding gives ciphertext the same length as the plaintext. Every
                // write, a rewrite of a freed slot included, takes a fresh random IV, stored ahead
                // of the ciphertext, so the entry grows by IV_SIZE bytes and equal entries differ
                // on disk. Each entry can still be decrypted alone, in any order.
                byte[] abIv = RandomUtil.generateRandomByteArray (IV_SIZE, true);
                m_encryptCipher.init (Cipher.ENCRYPT_MODE, m_secretKey, new IvParameterSpec (abIv));
                byte[] abEntry = Arrays.copyOf (abIv, IV_SIZE + abArrayToWrite.length);
                m_encryptCipher.doFinal (abArrayToWrite, 0, abArrayToWrite.length, abEntry, IV_SIZE);
                abArrayToWrite = abEntry;
            }

            // Main section.
            // Get the needed size of the entry.
            int lEntrySize = getPersistedLength (abArrayToWrite);

            // Get a free list entry matching the entry size.
            FreeListEntry freeListEntry = getFreeListEntry (lEntrySize);

            // Delegate the byte-array writing and get the total number of bytes written.
            int lWriteSize = write (START_SIGNATURE, abArrayToWrite, freeListEntry.getPosition ());

            // The header plus payload must exactly fill the size the free-list entry was requested
            // for; for example, a 100-byte payload needs 108 bytes.
            if (lEntrySize != lWriteSize)
            {
                throw new Exception ("Written byte count, "
                            + lWriteSize
                            + ", does not match entry byte size: "
                            + lEntrySize);
            }

            // Statistics section.
            m_lTotalWriteSuccesses++;

            // Return the position of the entry.
            return freeListEntry.getPosition ();
        }
        catch (Exception e)
        {
           // Statistics section.
           m_lTotalWriteFailures++;

           // The failure is counted before the exception is rethrown unchanged.
           throw e;
        }
    }

    /**
     * {@inheritDoc}
     * @see internal.atlaslite.jcce.virtual.IVirtualMemory#read(long)
     */
    @Override
    public synchronized byte[] read (long lVirtualMemoryPosition) throws Exception
    {
        try
        {
            if (!m_bInitialized)
            {
                throw new IllegalStateException ("Virtual memory file is not initialized.");
            }

            // Read the byte count.
            int lByteCount = readPrefix (lVirtualMemoryPosition);

            byte[] abArrayRead = new byte[0];

            // A stored count of 0 reads no payload and yields an empty array. An enciphered entry
            // always holds at least its IV.
            if (lByteCount != 0)
            {
                abArrayRead = new byte[lByteCount];

                // Pass the start signature and the byte count.
                m_randomAccessFile.seek (lVirtualMemoryPosition + ENTRY_START_FIXED_BYTE_SIZE);
                // Throws EOFException if the file holds fewer than lByteCount bytes after the
                // header.
                m_randomAccessFile.readFully (abArrayRead);
            }

            // Encryption section.
            if (m_bEncryptData)
            {
                m_decryptCipher.init (Cipher.DECRYPT_MODE, m_secretKey, new IvParameterSpec (abArrayRead, 0, IV_SIZE));
                abArrayRead = m_decryptCipher.doFinal (abArrayRead, IV_SIZE, abArrayRead.length - IV_SIZE);
            }

            // Statistics section.
            if ((m_lSmallestSizeRead < 0) || (abArrayRead.length < m_lSmallestSizeRead))
            {
                m_lSmallestSizeRead = abArrayRead.length;
            }

            if (abArrayRead.length > m_lLargestSizeRead)
            {
                m_lLargestSizeRead = abArrayRead.length;
            }

            // Statistics section.
            m_lTotalReadSuccesses++;

            return abArrayRead;
        }
        catch (Exception e)
        {
            // Statistics section.
            m_lTotalReadFailures++;

            throw e;
        }
    }

    /**
     * {@inheritDoc}
     * @see internal.atlaslite.jcce.virtual.IVirtualMemory#free(long)
     */
    @Override
    public synchronized void free (long lVirtualMemoryPosition) throws Exception
    {
        try
        {
            if (!m_bInitialized)
            {
                throw new IllegalStateException ("Virtual memory file is not initialized.");
            }

            // Read the byte count.
            int lByteCount = readPrefix (lVirtualMemoryPosition);

            // Get the entry byte count.
            int lEntryByteCount = lByteCount + ENTRY_START_FIXED_BYTE_SIZE;

            // Create a free space entry.
            FreeListEntry freeListEntry = new FreeListEntry (lVirtualMemoryPosition, lEntryByteCount);

            // Create the byte-array filler corresponding to the free space entry.
            byte[] abArrayToWrite = new byte[lEntryByteCount];

            // Overwriting the whole entry with 0x99, header included, removes the start signature.
            // A later read or free of the same position then fails the signature check in
            // readPrefix.
            for (int i = 0; i < lEntryByteCount; i++)
            {
                abArrayToWrite[i] = (byte) 0x99;
            }

            // Now mark the corresponding space in the file available.
            m_randomAccessFile.seek (lVirtualMemoryPosition);
            m_randomAccessFile.write (abArrayToWrite);

            // Update the free list.
            m_freeList.put (freeListEntry);

            // Statistics section.
            m_lTotalFreeSuccesses++;
        }
        catch (Exception e)
        {
            // Statistics section.
            m_lTotalFreeFailures++;

            throw e;
        }
    }

    /**
     * {@inheritDoc}
     * @see internal.atlaslite.jcce.virtual.IVirtualMemory#resetStatistics()
     */
    @Override
    public synchronized void resetStatistics ()
    {
        resetTotalWriteSuccesses ();
        resetTotalWriteFailures ();
        resetSmallestSizeWritten ();
        resetLargestSizeWritten ();
        resetTotalReadSuccesses ();
        resetTotalReadFailures ();
        resetSmallestSizeRead ();
        resetLargestSizeRead ();
        resetTotalFreeSuccesses ();
        resetTotalFreeFailures ();
    }

    /**
     * Reset the total successful write operations to '0'.
     */
    public void resetTotalWriteSuccesses ()
    {
        m_lTotalWriteSuccesses = 0;
    }

    /**
     * Reset the total unsuccessful write operations to '0'.
     */
    public void resetTotalWriteFailures ()
    {
        m_lTotalWriteFailures = 0;
    }

    /**
     * Reset the smallest written value to '-1' (nothing written yet).
     */
    public void resetSmallestSizeWritten ()
    {
        m_lSmallestSizeWritten = -1;
    }

    /**
     * Reset the largest written value to '0'.
     */
    public void resetLargestSizeWritten ()
    {
        m_lLargestSizeWritten = 0;
    }

    /**
     * Reset the total successful read operations to '0'.
     */
    public void resetTotalReadSuccesses ()
    {
        m_lTotalReadSuccesses = 0;
    }

    /**
     * Reset the total unsuccessful read operations to '0'.
     */
    public void resetTotalReadFailures ()
    {
        m_lTotalReadFailures = 0;
    }

    /**
     * Reset the smallest read value to '-1' (nothing read yet).
     */
    public void resetSmallestSizeRead ()
    {
        m_lSmallestSizeRead = -1;
    }

    /**
     * Reset the largest read value to '0'.
     */
    public void resetLargestSizeRead ()
    {
        m_lLargestSizeRead = 0;
    }

    /**
     * Reset the total number of successful free space entries set to '0'.
     */
    public void resetTotalFreeSuccesses ()
    {
        m_lTotalFreeSuccesses = 0;
    }

    /**
     * Reset the total number of failed free space entries set to '0'.
     */
    public void resetTotalFreeFailures ()
    {
        m_lTotalFreeFailures = 0;
    }

    /**
     * {@inheritDoc}
     * @see internal.atlaslite.jcce.virtual.IVirtualMemory#getStatistics()
     */
    @Override
    public synchronized IVirtualMemoryStatistics getStatistics ()
    {
        VirtualMemoryFileStatistics statistics = new VirtualMemoryFileStatistics ();

        // After destroy the free list is null, and the returned statistics leave out the free-list
        // part.
        if (null != m_freeList)
        {
            statistics.setFreeListStatistics (m_freeList.getStatistics ());
        }

        statistics.setTotalWriteSuccesses (this.m_lTotalWriteSuccesses);
        statistics.setTotalWriteFailures (this.m_lTotalWriteFailures);
        statistics.setSmallestSizeWritten (m_lSmallestSizeWritten);
        statistics.setLargestSizeWritten (m_lLargestSizeWritten);
        statistics.setTotalReadSuccesses (this.m_lTotalReadSuccesses);
        statistics.setTotalReadFailures (this.m_lTotalReadFailures);
        statistics.setTotalReadFailures (this.m_lTotalReadFailures);
        statistics.setSmallestSizeRead (m_lSmallestSizeRead);
        statistics.setLargestSizeRead (m_lLargestSizeRead);
        statistics.setTotalFreeSuccesses (this.m_lTotalFreeSuccesses);
        statistics.setTotalFreeFailures (this.m_lTotalFreeFailures);

        return statistics;
    }

    // Helpers.
    /**
     * Get the entry containing sufficient free space to accommodate the requested space.
     *
     * @param lAbsoluteSize The absolute size in bytes. This must include the size of the entry.
     *
     * @return The free list entry.
     *
     * @throws Exception Throws an exception.
     */
    private FreeListEntry getFreeListEntry (int lAbsoluteSize) throws Exception
    {
        FreeListEntry freeListEntry;

        // Appends one 5120-byte block per pass until the free list can satisfy the size. Whether
        // this ends for entries larger than one block depends on how FreeList.get combines
        // entries.
        while(true)
        {
            // Get a free list entry.
            freeListEntry = m_freeList.get (lAbsoluteSize);

            /*
             * Return the entry if it is not null.
             * Otherwise, append another block to the file and update the free list.
             */
            if (null != freeListEntry)
            {
                return freeListEntry;
            }

            appendFreeListBlock ();
        }
    }

    /**
     * Read and return the start-signature and byte-count values of a stored byte-array.
     *
     * @param lVirtualMemoryPosition The virtual memory file position.
     *
     * @return The byte-count value.
     *
     * @throws Exception Throws an exception.
     */
    private int readPrefix (long lVirtualMemoryPosition) throws Exception
    {
        // Read a byte-array (the start signature and the byte count).
        byte[] abArrayRead = new byte[START_SIGNATURE_BYTE_SIZE + COUNT_BYTE_SIZE];

        // Throws EOFException if fewer than 8 bytes remain at this position, for example one past
        // the end of the file.
        m_randomAccessFile.seek (lVirtualMemoryPosition);
        m_randomAccessFile.readFully (abArrayRead);

        byte[] abArrayValue = new byte[COUNT_BYTE_SIZE];

        try (MemoryInputStream  byteArrayInputStream = new MemoryInputStream (abArrayRead))
            {
                if (byteArrayInputStream.read (abArrayValue, 0, abArrayValue.length) != abArrayValue.length)
                {
                    throw new Exception ("Invalid entry: The expected number of bytes is not available; start entry signature.");
                }

            // Make sure the start signature is correct.
            int lStartSignature = ByteUtil.getIntFromFourBytes (abArrayValue);

            // This check is what rejects positions that were freed, lie inside another entry, or
            // were never returned by write.
            if (lStartSignature != START_SIGNATURE)
            {
                throw new InvalidParameterException ("Invalid entry. Start signature is incorrect: " + lStartSignature);
            }

            // Make sure the byte count is correct.
            if (byteArrayInputStream.read (abArrayValue, 0, abArrayValue.length) != abArrayValue.length)
            {
                throw new Exception ("Invalid entry: The expected number of bytes is not available; byte count.");
            }

            // Return the byte count read.
            return ByteUtil.getIntFromFourBytes (abArrayValue);
        }
    }

    /**
     * Helper method to append an initial free space entry or space to the file and add the new entry to the free list.
     *
     * @throws IOException Throws an I/O exception.
     */
    private void appendFreeListBlock () throws IOException
    {
        byte[] abArrayWrite = new byte[FREE_BLOCK_SIZE];

        // Create a byte-array filled.
        for (int i = 0; i < FREE_BLOCK_SIZE; i++)
        {
            /*
             * - Hex: 99
             * - Binary: 1001 1001
             */
            abArrayWrite[i] = (byte) 0x99;
        }

        // Set the file pointer initial block to the end of the file.
        long lLength = m_randomAccessFile.length();
        // Each new block starts at the previous end of the file, so positions already handed out
        // never move.
        m_randomAccessFile.seek (lLength);

        // Write the initial block to the file.
        m_randomAccessFile.write (abArrayWrite);

        // Create a free-list initial entry; the entity position will always be the value of the file length.
        FreeListEntry initialFreeListEntry = new FreeListEntry (lLength, FREE_BLOCK_SIZE);

        // Put the new entry in the free list.
        m_freeList.put(initialFreeListEntry);
    }

    /**
     * Helper method to write a byte-array to the file and return the total number of bytes written.<br><br>
     *
     * <b>Note:</b> the size of the byte-array is the entry size.<br>
     * <b>Relationship:</b> Stored byte-array = START_SIGNATURE + TOTAL_BYTE_COUNT + PAYLOAD<br><br>
     *
     * @param lStartSignature The start signature of the stored entry.
     * @param abArrayToWrite The byte-array of the entry.
     * @param lVirtualMemoryEntryPosition The virtual memory file position of the entry.
     *
     * @return The total byte count. The total byte count is also the entry size.
     *
     * @throws Exception Throws an exception.
     */
    private int write (int lStartSignature, byte[] abArrayToWrite, long lVirtualMemoryEntryPosition) throws Exception
    {
        // Initialization.
        byte[] abArrayCount = new byte[COUNT_BYTE_SIZE];

        // The header and payload are assembled in memory and written with a single write at the
        // entry position. Signature and count use the same ByteUtil encoding that readPrefix
        // decodes.
        MemoryOutputStream byteArrayOutputStream = new MemoryOutputStream ();

        // Write the start signature.
        ByteUtil.putIntToFourBytes (abArrayCount, lStartSignature);
        byteArrayOutputStream.write (abArrayCount);

        // Write the byte count.
        ByteUtil.putIntToFourBytes (abArrayCount, abArrayToWrite.length);
        byteArrayOutputStream.write (abArrayCount);

        // Write payload data.
        byteArrayOutputStream.write (abArrayToWrite);

        // Get the byte-array.
        byte[] abArrayToWriteFinal = byteArrayOutputStream.toByteArray ();

        // Close the I/O stream.
        byteArrayOutputStream.close ();

        // Make sure we are at the right position in the file.
        m_randomAccessFile.seek (lVirtualMemoryEntryPosition);

        // Write the byte-array to the file.
        m_randomAccessFile.write (abArrayToWriteFinal);

        // Return the total number of bytes written.
        return abArrayToWriteFinal.length;
    }

    /**
     * Get the total length of a persisted entry.<br>
     *
     * <b>Note:</b>
     * <ul>
     * <li>It assumes only a start signature and a byte count are persisted between the payload and the entry.
     * <li>It does not change the entry data.
     * </ul>
     *
     * @param abArray The byte-array.
     *
     * @return The total length of a persisted entry.
     */
    private int getPersistedLength (byte[] abArray)
    {
        // Example: a 100-byte payload persists as 4 + 4 + 100 = 108 bytes.
        return START_SIGNATURE_BYTE_SIZE + COUNT_BYTE_SIZE + abArray.length;
    }

    // Cryptography.
    /**
     * Initialize the encryption and decryption keys.
     *
     * @exception GeneralSecurityException A generic security exception.
     */
    private void initSecretKey() throws GeneralSecurityException
    {
        // The key is generated once and kept only in this field. Stored entries can therefore be
        // decrypted only through this instance.
        if (m_secretKey == null)
        {
            KeyGenerator generator = KeyGenerator.getInstance (ALGORITHM);
            generator.init(KEY_SIZE);
            m_secretKey = generator.generateKey();
        }
    }

    /**
     * Initialize the encryption and decryption ciphers.
     *
     * @exception GeneralSecurityException A generic security exception.
     */
    private void initCiphers() throws GeneralSecurityException
    {
        if (m_encryptCipher == null|| m_decryptCipher == null)
        {
            Provider[] providers;

            providers = Security.getProviders();
            // Providers are tried in their installed order. The first one that supplies
            // AES/CFB8/NoPadding is used, and the exception is rethrown only when the last
            // provider also lacks it.
            for (int i = 0; i < providers.length; i++)
            {
                try
                {
                    m_encryptCipher = Cipher.getInstance (m_secretKey.getAlgorithm() + TRANSFORMATION_SUFFIX, providers[i]);
                    m_decryptCipher = Cipher.getInstance (m_secretKey.getAlgorithm() + TRANSFORMATION_SUFFIX, providers[i]);
                    break;
                }

                catch (NoSuchAlgorithmException | NoSuchPaddingException e)
                {
                    if (i == providers.length - 1)
                    {
                        throw e;
                    }
                }
            }

            // Create a temporary IV.
            byte[] abIv = RandomUtil.generateRandomByteArray (IV_SIZE, true);
            // Both ciphers are first set up with one random IV, so a key or cipher fault shows at
            // construction. write and read set each entry's own IV again before use.
            IvParameterSpec ivParameterSpec = new IvParameterSpec (abIv);

            m_encryptCipher.init (Cipher.ENCRYPT_MODE, m_secretKey, ivParameterSpec);
            m_decryptCipher.init (Cipher.DECRYPT_MODE, m_secretKey, ivParameterSpec);
        }
    }
}
