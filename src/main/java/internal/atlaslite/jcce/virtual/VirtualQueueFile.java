package internal.atlaslite.jcce.virtual;

import internal.atlaslite.jcce.delivery.PersistentDeliveryConfiguration;
import internal.atlaslite.jcce.io.file.FilePathBuilder;
import internal.atlaslite.jcce.logging.SystemLogger;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** <pre>
 * The VirtualQueueFile Implementation.
 *
 * The VirtualQueueFile uses FileHeaders for tracking the head and the tail of the queue.
 *
 * The EntryHeaders describe the length of the delivery bytes on disk. Each EntryHeader has
 * a direct reference to the preceding or trailing entry.
 *
 * FileHeader on Disk:
 *
 * |  BYTE 1    | Check Byte
 * | Bytes 2-9  | Head File Position
 * | Bytes 10-17| Tail File Position
 * |  BYTE 18   | Mode Byte : Unused, written as 0
 * |  BYTE 19   | Check Byte
 *
 * EntryHeader on Disk:
 *
 * |  BYTE 1     | Check Byte
 * | Bytes 2-9   | Next Entry Length
 * | Bytes 10-17 | Previous Entry Length
 * |  BYTE 18    | Check Byte
 * | BYTE 19-Next| Entry Delivery Bytes
 *
 * </pre>
 */
class VirtualQueueFile {
	
	public static final String FILENAME_PREFIX = "VQF";
	public static final String FILENAME_POSTFIX = ".bin";
	
	// The minimum initial file size.
	private static final long MINIMUM_FILESIZE_MINIMUM = 1024 * 20;
	
	// The minimum number of bytes to attempt packing the file size.
	private static final long MINIMUM_PACKSIZE_MINIMUM = 1024;
	
	public static final String ENV_MAX_BUFFER_SIZE = "jcce_VirtualQueueFile_MAX_BUFFER_SIZE";
	private static final int DEFAULT_MAX_BUFFER_SIZE = 1024 * 64;
	
	private final ReadWriteLock m_lock = new ReadWriteLock();
	
	// On disk file
	private File m_file;
	private RandomAccessFile m_randomAccessFile;
	private final String m_fileIdentifier;
	private final File m_path;
	
	// The state
	private boolean m_initialized = false;
	
	// The file header that manages the head and tail file pointers.
	private FileHeader m_fileHeader;
	
	// The cached file size.
	private long m_fileSize;
	
	// The entry count cache.
	private long m_entryCount;
	
	// The entry cache size cache.
	private long m_entriesSize;
	
	// The configured initial file size (minimum).
	private final long m_minimumFileSize;
	
	// The configured maximum file size.
	private final long m_maximumFileSize;
	
	// The minimum pack size:
	// if file is over configured max file size and entries can
	// be packed by this many bytes, then pack the entries.
	private final long m_minimumPackSize;
	
	// Whether to delete the file on a destroy event.
	private final boolean m_deleteOnDestroy;
	
	/**
	 * Caps the chunk size used when zero-filling and moving blocks, so large regions are handled
	 * in pieces of at most this size. It is read once, when the class loads, and is 64 KiB when
	 * the environment variable is unset.
	 */
	private static int MAX_BUFFER_SIZE;
	
	static {
		final String maxBufferSizeEnv = System.getenv(ENV_MAX_BUFFER_SIZE);
		if (null != maxBufferSizeEnv)
			MAX_BUFFER_SIZE = (int)ByteUtil.fromSuffixedSize(maxBufferSizeEnv, DEFAULT_MAX_BUFFER_SIZE);
		else
			MAX_BUFFER_SIZE = DEFAULT_MAX_BUFFER_SIZE;
	}
	
	/**
	 * Construct a file queue.
	 * 
	 * @param minimumFileSize the initial size of the queue, at least 20kb, if any argument is less than the
	 * enforced value, it will be set to the enforced value.
	 * @param maximumFileSize the maximum size of the queue.
	 * @param minimumPackSize the minimum pack size: if file is over configured max file size and entries can be packed by this many
	 * bytes, then pack the entries, instead of expanding the file.
	 * @param discardExisting if an existing file has been found, whether to discard it instead of keeping it.
	 * 
	 * @throws IOException
	 */
	public VirtualQueueFile(File path,
	                        String fileIdentifier,
	                        long minimumFileSize, 
	                        long maximumFileSize, 
	                        long minimumPackSize,
	                        boolean discardExisting,
	                        boolean deleteOnDestroy) throws IOException {
		if (minimumFileSize < MINIMUM_FILESIZE_MINIMUM) minimumFileSize = MINIMUM_FILESIZE_MINIMUM;
		m_minimumFileSize = minimumFileSize;
		
		// A maximum below the minimum becomes the minimum plus 1 KiB. Example: a minimum of 4096
		// is raised to 20480 above, so a maximum of 10000 becomes 21504.
		if (maximumFileSize < m_minimumFileSize) maximumFileSize = m_minimumFileSize + 1024;
		m_maximumFileSize = maximumFileSize;
		
		if (minimumPackSize < MINIMUM_PACKSIZE_MINIMUM) minimumPackSize = MINIMUM_PACKSIZE_MINIMUM;
		m_minimumPackSize = minimumPackSize;
		
		m_fileIdentifier = fileIdentifier;
		m_path = path;
		m_deleteOnDestroy = deleteOnDestroy;
		
		// Build the file pointer.
		m_file = buildFileName(m_path, m_fileIdentifier);
		
		// Has an existing file been found?
		if (m_file.exists()) {
			if (!discardExisting) {
				// Keeping the existing queue.
				m_randomAccessFile = new RandomAccessFile(m_file, "rw");
				
				// validate and the FileHeader constructor throw IOException on bad check bytes,
				// bad pointers or a broken chain. The catch closes and deletes the file, then
				// falls through to build a fresh empty queue, so its entries are dropped. Only
				// IOException is caught.
				try {
					// Validate the file entries.
					validate();
					
					// Fetch the file header
					m_fileHeader = new FileHeader();
					
					// Update the file size.
					updateFileSize();
					
					// Mark this queue as initialized.
					m_initialized = true;
					
					// Return here, we don't destroy the existing file.
					return;
				} catch (IOException e) {
					// Invalid file, close it and delete it.
					m_randomAccessFile.close();
					// If the invalid file cannot be deleted, construction fails here instead of
					// reopening it.
					if (!m_file.delete()) throw new IllegalStateException("Unable to remove invalid virtual queue file: " + m_file);
				}
			} else 
				// A file already exists at the specified location and it needs to be 
				// deleted as the existing file is to be discarded. 
				if (!m_file.delete()) throw new IllegalStateException("Unable to delete existing virtual queue file: " + m_file);
		}
		
		// Create the new file.
		m_randomAccessFile = new RandomAccessFile(m_file, "rw");
		
		// Clear the file with the initial size.
		writeEmptyBlock(0L, m_minimumFileSize);
		
		// Build the first file header.
		m_fileHeader = new FileHeader(FileHeader.FILE_HEADER_BYTESIZE, FileHeader.FILE_HEADER_BYTESIZE);
		
		// Build the blank entry header at the head of the queue.
		new EntryHeader(FileHeader.FILE_HEADER_BYTESIZE).write();
		
		// Write the file header.
		m_fileHeader.write();
		
		// Sync the cached file size with the actual file size. 
		updateFileSize();
		
		// Set entry count and entries size caches.
		m_entryCount = 0;
		m_entriesSize = 0;
		
		// Mark this queue as initialized.
		m_initialized = true;
	}

	/**
	 * Returns the lock that this class uses internally to ensure thread safety.
	 * 
	 * Subclasses may need to use this to obtain a lock when they use the raw infrastructure
	 * of this class to avoid synchronisation issues.
	 * 
	 * @return the ReadWriteLock for this class.
	 */
	protected ReadWriteLock getLock() {
		return m_lock;
	}
	
	/**
	 * Destroy this queue.
	 */
	public void destroy() {
		try (final ReadWriteLock.LockState lock = this.getLock().lockForWrite()) {
			// Cleared first, so offer, put, get, peek, discard and clear do nothing once destroy
			// has run. m_fileSize keeps its last value unless the file is deleted.
			m_initialized = false;
			
			if (null != m_randomAccessFile && null != m_file) {
				try {
					m_randomAccessFile.close();
					
					// Should the file be deleted on the destroy event?
					if (m_deleteOnDestroy) {
						if (!m_file.delete()) SystemLogger.getLogger().logWarning("Unable to delete virtual queue file on destroy: " + m_file);
					
						// Set the file size to 0, assuming the delete succeeded.
						m_fileSize = 0;
					}
					
				} catch (IOException ignore) {}
			}
			
			m_randomAccessFile = null;
			m_file = null;
			m_entryCount = 0;
			m_entriesSize = 0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Runs destroy when the object is collected, so a queue built with deleteOnDestroy also
		// removes its file then.
		this.destroy();
		super.finalize();
	}

	/**
	 * Add data to the queue.
	 * 
	 * @param data
	 * @throws IOException
	 */
	public boolean offer(byte[] data) throws IOException {
		// Unlike put, offer refuses the entry when packing cannot bring the file back under the
		// maximum. put always appends and lets the file grow.
		try(final ReadWriteLock.LockState lock = this.getLock().lockForWrite()) {
			// Store only if the queue has been initialized.
			if (m_initialized) {
				// The purpose of this condition is to pack the file on entry add.
				//    packing is done as it's cheaper to do a block move than to 
				//    expand the file and move everything anyway, plus if this is
				//    blocked by expanded entries which are eventually processed from
				//    the queue head, then packing will happen eventually. Packing
				//    reduces the file size and allows efficient reuse of the file.
				// If this condition is true and the pack does not bring the file
				//    under the maximum size, the offer is rejected.
				if (m_fileSize > m_maximumFileSize) { 
					// Attempt to pack the entries.
					packEntries();
					
					// Test whether the pack attempt was unsuccessful.
					if (m_fileSize > m_maximumFileSize) {
						// The pack was unsuccessful and this will cause the file to be over expanded.
						//    so return with failure.
						return false;
					}
				}
				
				// Store the entry.
				put(data);
				
				// Return success.
				return true;
			}
			else {
				// Not initialized, return with failure.
				return false;
			}
		}
	}

	/**
	 * Add data to the queue.
	 * 
	 * @param data
	 * @throws IOException
	 */
	public void put(byte[] data) throws IOException {
		try(final ReadWriteLock.LockState lock = this.getLock().lockForWrite()) {
			// When the queue is not initialized or has been destroyed, put returns without writing
			// and without signalling.
			if (m_initialized) {
				// The purpose of this condition is to pack the file on entry add.
				// Packing is done as it's cheaper to do a block move than to 
				// expand the file and move everything anyway, plus if this is
				// blocked by expanded entries which are eventually processed from
				// the queue head, then packing will happen eventually. Packing
				// reduces the file size and allows efficient reuse of the file.
				if (m_fileSize > m_maximumFileSize) 
					// This will only be executed when an external client
					// calls put directly on the instance or an add is required
					// after the pack on this instance has happened.
					packEntries();
					// If the pack is unsuccessful due to expanded entries, 
					// then page file expansion will happen in the following logic.
					
				// Read the tail of the queue.
				final long tailFilePos = m_fileHeader.getTailFilePos();
					
				// Update the tail with the length of the data. Place it in its entry header.
				EntryHeader header = new EntryHeader(tailFilePos);
				// The header at the tail is the end marker, with a next length of -1. Reading it
				// first keeps its previous length, so the chain that validate walks stays intact
				// and only the next length is replaced. Example: an empty queue has tail 19;
				// putting 100 bytes sets this header's next length to 100, writes the data at 37
				// to 136 and puts the new end marker at 137.
				header.read(); // bring over the prev length value.
				header.setNextEntry(data);
				header.write();
				
				// Seek to the end of the bytes for the entry
				m_randomAccessFile.seek(tailFilePos + EntryHeader.ENTRY_HEADER_BYTESIZE);
				
				// Add the data.
				m_randomAccessFile.write(data);
				
				// Calculate the new tail.
				final long newTailFilePos = tailFilePos + 
				                            (EntryHeader.ENTRY_HEADER_BYTESIZE + data.length);
				
				// Build the tail EntryHeader of this entry.
				new EntryHeader(data, newTailFilePos).write();
				
				// The file header is written last, so the stored tail moves only after the data
				// and the new end marker have been written.
				m_fileHeader.setTailFilePos(newTailFilePos);
				m_fileHeader.write();
				
				updateFileSize();
				
				// m_entriesSize counts payload bytes only; the 18-byte headers are not included.
				m_entryCount++;
				m_entriesSize += data.length;
			}
		}
	}

	/**
	 * Get the next entry from the queue.
	 * 
	 * @return
	 * @throws IOException
	 */
	public byte[] get() throws IOException {
		try(final ReadWriteLock.LockState lock = this.getLock().lockForWrite()) {
			if (m_initialized) {
				// Returns null both for an empty queue, where the head header is the end marker,
				// and after destroy.
				final long headFilePos = m_fileHeader.getHeadFilePos();
				EntryHeader header = new EntryHeader(headFilePos);
				header.read();
				
				// Lengths come from byte arrays in put, so the int cast below holds for any header
				// this class wrote.
				long nextEntryLength = header.getNextEntryLength();
				
				// Verify this is an entry, the next entry length will be -1 if not.
				if (nextEntryLength >= 0) {
					// A byte array for the data.
					byte[] data = readBlock(m_randomAccessFile,
                                            headFilePos + EntryHeader.ENTRY_HEADER_BYTESIZE,
                                            (int)nextEntryLength,
                                            "Unable to read entry bytes.");
					
					// Move the head of the queue.
					final long newHeadFilePos = headFilePos + EntryHeader.ENTRY_HEADER_BYTESIZE + nextEntryLength;
					
					// Load the header for the new head.
					header = new EntryHeader(newHeadFilePos);
					// The new head is either the next entry's header or the end marker. Its
					// previous length is reset to -1 because validate requires the first header it
					// reads to carry -1. A stale length here would make the file fail validation
					// when it is reopened, and the constructor would then delete it.
					header.read();
					
					// It needs to now reference that it has no entry before it.
					header.clearPrevEntry();
					
					// Write the updates to the EntryHeader at the new head.
					header.write();
					
					// Update the head of the queue.
					m_fileHeader.setHeadFilePos(newHeadFilePos);
					m_fileHeader.write();

					m_entryCount--;
					m_entriesSize -= data.length;
					
					// Pack the file if required.
					if (m_fileSize > m_maximumFileSize) packEntries();

					return data;
				}
			}			
		}
		
		return null;
	}

	/**
	 * Get the next entry from the queue, but don't remove it.
	 * 
	 * @return
	 * @throws IOException
	 */
	public byte[] peek() throws IOException {
		try(final ReadWriteLock.LockState lock = this.getLock().lockForWrite()) {
			if (m_initialized) {
				final long headFilePos = m_fileHeader.getHeadFilePos();
				final EntryHeader header = new EntryHeader(headFilePos);
				header.read();
				
				final long nextEntryLength = header.getNextEntryLength();
				
				// Verify this is an entry, the next entry length will be -1 if not.
				if (nextEntryLength >= 0) {
					// A byte array for the data.
					return readBlock(m_randomAccessFile,
		                             headFilePos + EntryHeader.ENTRY_HEADER_BYTESIZE,
		                             (int)nextEntryLength,
		                             "Unable to read entry bytes.");
				}
			}
			
			return null;
		}
	}

	/**
	 * Discard the next entry from the queue
	 * 
	 * @throws IOException
	 */
	public void discard() throws IOException {
		try(final ReadWriteLock.LockState lock = this.getLock().lockForWrite()) {
			if (m_initialized) {
				final long headFilePos = m_fileHeader.getHeadFilePos();
				EntryHeader header = new EntryHeader(headFilePos);
				header.read();
				
				// Verify this is an entry, the next entry length will be -1 if not.
				final long nextEntryLength = header.getNextEntryLength();
				if (nextEntryLength >= 0) {

					// Move the head of the queue.
					final long newHeadFilePos = headFilePos + EntryHeader.ENTRY_HEADER_BYTESIZE + nextEntryLength;
					
					// Load the header for the new head.
					header = new EntryHeader(newHeadFilePos);
					// Same rule as in get: the header at the new head must carry -1 as its
					// previous length for validate to accept the file.
					header.read();
					
					// It needs to now reference that it has no entry before it.
					header.clearPrevEntry();
					
					// Write the updates to the EntryHeader at the new head.
					header.write();
					
					// Update the head of the queue.
					m_fileHeader.setHeadFilePos(newHeadFilePos);
					m_fileHeader.write();

					m_entryCount--;
					m_entriesSize -= nextEntryLength;
					
					// Does the file need to be packed?
					if (m_fileSize > m_maximumFileSize) packEntries();
				}
			}
		}
	}
	
	public PersistentDeliveryConfiguration.PersistentQueuedSize getQueuedSize() {
		try(final ReadWriteLock.LockState lock = this.getLock().lockForRead()) {
			// destroy nulls the file and zeroes the count and size, so no path is given then.
			return new PersistentDeliveryConfiguration.PersistentQueuedSize(m_entryCount, 
			                                                                m_entriesSize, 
			                                                                null != m_file ? m_file.getAbsolutePath() : null,
			                                                                m_fileSize, 
			                                                                m_maximumFileSize);
		}
	}

	/**
	 * The number of entries in this queue.
	 * 
	 * @return
	 */
	public long size() {
		try(final ReadWriteLock.LockState lock = this.getLock().lockForRead()) {
			return m_entryCount;
		}
	}
	
	/**
	 * The size of the queue file.
	 * 
	 * @return
	 */
	public long getFileSize() {
		try(final ReadWriteLock.LockState lock = this.getLock().lockForRead()) {
			return m_fileSize;
		}
	}
	
	/**
	 * Clear the queue.
	 * 
	 * @throws IOException
	 */
	public void clear() throws IOException {
		try(final ReadWriteLock.LockState lock = this.getLock().lockForWrite()) {
			if (m_initialized) {
				// Clear the file with the initial size.
				m_randomAccessFile.setLength(m_minimumFileSize);
				writeEmptyBlock(0L, m_minimumFileSize);
				
				// Build the first file header.
				m_fileHeader = new FileHeader(FileHeader.FILE_HEADER_BYTESIZE, FileHeader.FILE_HEADER_BYTESIZE);
				
				// Build the blank entry header at the head of the queue.
				new EntryHeader(FileHeader.FILE_HEADER_BYTESIZE).write();
				
				// Write the file header.
				m_fileHeader.write();
				
				// Sync the cached file size with the actual file size. 
				updateFileSize();
				
				// Set entry count and entries size caches.
				m_entryCount = 0;
				m_entriesSize = 0;
			}
		}
	}

	
	public static File buildFileName(File directory, String fileIdentifier) {
		// Example: identifier "orders" gives VQForders.bin inside the given directory.
		final String fileName = FILENAME_PREFIX + fileIdentifier + FILENAME_POSTFIX;
		return new FilePathBuilder(directory).append(fileName).toAbsoluteFile();
	}
	

	//
	//  Private Methods
	//
	
	
	/**
	 * Write bytes to the file, writes 0 bytes.
	 */
	private void writeEmptyBlock(long startFilePos, long length) throws IOException {
		// A length of zero or less writes nothing. The file pointer is restored afterwards.
		// Writing past the current end extends the file, which is how the constructor gives a new
		// file its initial size.
		if (0 < length) {
			// Store the existing position.
			long pos = m_randomAccessFile.getFilePointer();
			
			// If the position is not the starting position,
			// then move to it.
			if (pos != startFilePos) m_randomAccessFile.seek(startFilePos);
			
			// Work out the buffer size.
			int bufferSize = (int)(length <= MAX_BUFFER_SIZE 
			                                 ? length 
			                                 : MAX_BUFFER_SIZE);
			
			// Build the buffer with zeros.
			byte[] buffer = new byte[bufferSize];
			
			// Write the buffer until the length is zero.
			int l;
			while (0 < length) {
				l = buffer.length;
				if (l > length) l = (int)length;
				m_randomAccessFile.write(buffer, 0, l);
				length -= l;
			}
			
			// Move it back.
			m_randomAccessFile.seek(pos);
		}
	}
	
	/**
	 * Routine to move a block within the file used for packing operations.
	 * 
	 * @param sourceFilePos
	 * @param destinationFilePos
	 * @param length
	 * @throws IOException
	 */
	private void moveBlock(long sourceFilePos, long destinationFilePos, long length) throws IOException {
		// Nothing to move if source and destination are the same.
		if (sourceFilePos != destinationFilePos) {
			// Work out the buffer size.
			int bufferSize = (int)(length <= MAX_BUFFER_SIZE
			                                 ? length
			                                 : MAX_BUFFER_SIZE);
			
			// The buffer for moving data.
			byte[] buffer = new byte[bufferSize];
	
			int l, r;
			
			// Are the data moving back?
			if (sourceFilePos > destinationFilePos) {
				// Loop until the length is zero.
				while (0 < length) {
					// Backward moves copy front to back. Each chunk's source lies ahead of its
					// destination, so overlapping bytes are read before they are overwritten.
					l = buffer.length;
					if (l > length) l = (int)length;
					
					// Read the buffer of bytes.
					m_randomAccessFile.seek(sourceFilePos);
					r = m_randomAccessFile.read(buffer, 0, l);
					// RandomAccessFile.read may return fewer bytes than asked, or -1 at end of
					// file. Either one aborts the move with the block possibly partly copied.
					if (r != l) throw new IOException("Unable to read while moving a block. Tried to read: " + l + ", really read: " + r);
					
					// Write the buffer of bytes.
					m_randomAccessFile.seek(destinationFilePos);
					m_randomAccessFile.write(buffer, 0, l);
					
					// Update the pointer markers.
					length -= l;
					sourceFilePos += l;
					destinationFilePos += l;
				}
			} else {
				// When doing forward moves, the move is done in reverse
				//    to ensure that the entire source block to be moved is not trashed.
				long reverseSourceFilePos = sourceFilePos + length;
				long reverseDestinationFilePos = destinationFilePos + length;
				// Loop until the length is zero.
				while (0 < length) {
					l = buffer.length;
					if (l > length) l = (int)length;
					
					// Forward moves copy from the end of the block toward its start for the same
					// reason. Copying front to back here would overwrite source bytes before they
					// are read.
					reverseSourceFilePos -= l;
					reverseDestinationFilePos -= l;
					
					// Read the buffer of bytes.
					m_randomAccessFile.seek(reverseSourceFilePos);
					r = m_randomAccessFile.read(buffer, 0, l);
					
					if (r != l) throw new IOException("Unable to read while moving a block. Tried to read: " + l + ", really read: " + r);
					
					// Write the buffer of bytes.
					m_randomAccessFile.seek(reverseDestinationFilePos);
					m_randomAccessFile.write(buffer, 0, l);
					
					// Update the sizes
					length -= l;
				}
			}
		}
	}
	
	/**
	 * Method to pack all entries to the start of the queue file.
	 * 
	 * @throws IOException
	 */
	private void packEntries() throws IOException {
		// Packing needs the head to be off offset 19 and the file to be over the maximum. The
		// shift must also exceed m_minimumPackSize, so a small gap leaves the file as it is.
		// Because that minimum is at least 1024, the block always moves backward.
		final long tailFilePos = m_fileHeader.getTailFilePos();
		long headFilePos = m_fileHeader.getHeadFilePos();
		// Facts:
		// 1. If the headFilePos were in the initial position,
		//    then there would be no entries to pack.
		// 2. Implies: call to packEntries will only be made, if
		//    the size of the file is larger than the maximum size.
		//    BUT, the entries may take less space, so pack.
		if (headFilePos != FileHeader.FILE_HEADER_BYTESIZE &&
		        m_fileSize > m_maximumFileSize) {
			
			// Everything before the head holds consumed entries. Example: head 5019 and tail 6019
			// give a shift of 5000 and a moved block of 6019 + 18 - 5019 = 1018 bytes, which
			// covers the live entries and the end marker. Afterwards head is 19 and tail is 1019.
			long moveBySize = headFilePos - (FileHeader.FILE_HEADER_BYTESIZE);
			// Is it worth packing the file?
			if (moveBySize > m_minimumPackSize) {
				// Move the block of entries from the head of the queue to
				// point block at a position where the block starts at the 
				// end of the end of the file header. 
				moveBlock(headFilePos, FileHeader.FILE_HEADER_BYTESIZE,
						tailFilePos + EntryHeader.ENTRY_HEADER_BYTESIZE -
					               headFilePos);
				
				//  Update the pointers for the new head and tail position.
				m_fileHeader.setTailFilePos(tailFilePos - moveBySize);
				m_fileHeader.setHeadFilePos(headFilePos - moveBySize);
				m_fileHeader.write();
				
				// If the file is over size, then just truncate the file at the next EntryHeader 
				// position. This is POSSIBLE NOW THAT the block has been moved to the start of 
				// the file.  It is sure to chop off the unwanted data at the tail of the file.
				if (m_fileSize > m_maximumFileSize &&
				        m_fileHeader.getTailFilePos() + EntryHeader.ENTRY_HEADER_BYTESIZE < m_maximumFileSize - 1) {
					// Truncating to one byte under the maximum drops the cached size below the
					// limit, so later offers stop packing. The guard above keeps the end marker,
					// which ends at tail + 18, inside the shortened file. Example: with a maximum
					// of 100000 and tail 1019 after packing, 1037 < 99999, so the file becomes
					// 99999 bytes.
					m_randomAccessFile.setLength(m_maximumFileSize - 1);
					updateFileSize(); // sync the cached file size with the actual file size.
				}
			}
		}
	}
	
	/**
	 * Validate the integrity of the queue.
	 * 
	 * @throws IOException if it fails.
	 */
	private void validate() throws IOException {
		// The file header manages the head and tail with respect
		// to retrieving entries and appending them
		FileHeader fileHeader = new FileHeader();
		
		long entryCount = 0;
		long entriesSize = 0;
		// The first header must carry a previous length of -1, which is the starting value here.
		// Each later header's previous length must equal the next length of the header before it.
		long entryLength = -1;
		long entryFilePos = fileHeader.getHeadFilePos();
		
		EntryHeader header;
		
		while (true) {
			// Read the header for the entry we are at.
			header = new EntryHeader(entryFilePos);
			header.read();

			// Store the previous entry length.
			final long previousEntryLength = entryLength;
			
			// Set the entry length value from the entry header.
			entryLength = header.getNextEntryLength();

			// Validate the integrity of the entry header with 
			// respect to the check registers.
			if (previousEntryLength != header.getPrevEntryLength())
				throw new IOException("Entry validation failure. Previous entry mismatch. " +
					"Expected " + previousEntryLength + " got " + header.getPrevEntryLength());

			// The walk stops at the first negative next length. Count and size are rebuilt from
			// the walk on every reopen rather than read from the file.
			if (header.getNextEntryLength() < 0) { 
				// A negative next entry length marks the end of the queue.
				m_entryCount = entryCount;
				m_entriesSize = entriesSize;
				break;
			}

			// Increment the entries size counter.
			entriesSize += entryLength;
			// Increment the entry counter.
			entryCount++;
			// Increment the entry file position
			entryFilePos += EntryHeader.ENTRY_HEADER_BYTESIZE + header.getNextEntryLength();
		}
		
		// The end of the queue is when a header is found with -1 
		// as the next entry length indicator. That is the header
		// that is one after the tail header that is referenced by 
		// the tail file position.
	}

	private static byte[] readBlock(RandomAccessFile raf,
	                                long startFilePos,
	                                int length,
	                                String errorMessageIfUnableToReadBytes) throws IOException {
		byte[] buffer = new byte[length];
		readBlock(buffer, raf, startFilePos, errorMessageIfUnableToReadBytes);
		return buffer;
	}

	/**
	 * A single read must fill the whole buffer. A short read or end of file (-1) becomes an
	 * IOException with the given message. During validation the constructor treats this as an
	 * invalid file.
	 */
	private static void readBlock(byte[] buffer,
	                              RandomAccessFile raf,
	                              long startFilePos,
	                              String errorMessageIfUnableToReadBytes) throws IOException {
		// Seek the start position for the header
		raf.seek(startFilePos);

		// Read the buffer
		if (raf.read(buffer) != buffer.length) throw new IOException(errorMessageIfUnableToReadBytes);
	}
	
	/**
	 * Updates the m_fileSize field from the underlying file.
	 * 
	 * @throws IOException
	 */
	private void updateFileSize() throws IOException {
		// The pack checks compare against this cached value, so it must be refreshed after any
		// write that can extend or shorten the file.
		m_fileSize = m_randomAccessFile.length();
	}
	
	/**
	 * <pre>
	 * This class is the file header. It manages the head and tail of 
	 * the queue.  
	 * 
	 * On Disk:
	 * 
	 * |  BYTE 1    | Check Byte
	 * | Bytes 2-9  | Head File Position
	 * | Bytes 10-17| Tail File Position
	 * |  BYTE 18   | Mode Byte : Unused, written as 0
	 * |  BYTE 19   | Check Byte
	 * 
	 * </pre>
	 */
    private class FileHeader {

    	public final static byte FILE_HEADER_CHECK_BYTE = 72;
    	
    	private final static int FILE_HEADER_STARTCHECKBYTE  = 0;
    	private final static int FILE_HEADER_HEADFILEPOSITION = 1;
    	private final static int FILE_HEADER_TAILFILEPOSITION = 9;
    	
    	// Unused, always written as 0.
    	@Deprecated
    	private final static int FILE_HEADER_MODE             = 17;
    	private final static int FILE_HEADER_ENDCHECKBYTE     = 18;
    	
    	/**
    	 * 19 bytes: two check bytes, two 8-byte positions and the mode byte. The first entry
    	 * header therefore starts at offset 19.
    	 */
    	final static int FILE_HEADER_BYTESIZE =   FILE_HEADER_ENDCHECKBYTE + 1;
    	
    	private final byte[] m_buffer = new byte[FILE_HEADER_BYTESIZE];

    	// The position to the tail of the file.
    	private long m_tailFilePos;
    	
    	// The position to the head of the file.
    	private long m_headFilePos;
    	
    	/**
    	 * Construct a new FileHeader with the given positions.
    	 * 
    	 * @param tailFilePos
    	 * @param headFilePos
    	 */
    	public FileHeader(long tailFilePos, long headFilePos) {
    		// The parameters are tail first, then head; an empty queue passes 19 for both.
    		m_tailFilePos = tailFilePos;
    		m_headFilePos = headFilePos;
    	}
    	
        /**
         * Construct a FileHeader, with the position set to what is on disk.
         */
        public FileHeader() throws IOException {
        	// Read the file header from disk
        	readBlock(m_buffer, m_randomAccessFile, 0, "Unable to read file header bytes.");
        	
        	// Validate the byte check registers.
    		if (m_buffer[FILE_HEADER_STARTCHECKBYTE] != FILE_HEADER_CHECK_BYTE ||
    				m_buffer[FILE_HEADER_ENDCHECKBYTE] != FILE_HEADER_CHECK_BYTE)
    			throw new IOException("Corrupted file header bytes: check bytes are not present.");
    		
    		// Set the head and tail file pointers
    		m_headFilePos = ByteUtil.getLongFromEightBytes(m_buffer, FILE_HEADER_HEADFILEPOSITION);
    		m_tailFilePos = ByteUtil.getLongFromEightBytes(m_buffer, FILE_HEADER_TAILFILEPOSITION);
    		
    		// validate the sanity of the head and tail file position.
    		if (0 > m_headFilePos || 0 > m_tailFilePos)
    			throw new IOException("Corrupt head and tail file pointers. " +
    				"Head (" + m_headFilePos + ") or tail (" + m_tailFilePos + ") is a negative value.");
    		// A head equal to the tail is the empty queue. A head past the tail is rejected.
    		if (m_headFilePos > m_tailFilePos)
    			throw new IOException("Corrupt head and tail file pointers. " +
    				"Head (" + m_headFilePos + ") larger than tail (" + m_tailFilePos + ").");
        }
        
        /**
         * Getter for the head file pointer
         * 
         * @return
         */
        public long getHeadFilePos() {
            return m_headFilePos;
        }
        
        /**
         * Setter for the head file pointer
         * 
         * @param headFilePos
         */
        public void setHeadFilePos(long headFilePos) {
            m_headFilePos = headFilePos;
        }

        /**
         * Getter for the tail file pointer
         * 
         * @return
         */
        public long getTailFilePos() {
            return m_tailFilePos;
        }
        
        /**
         * Setter for the tail file pointer
         * 
         * @param tailFilePos
         */
        public void setTailFilePos(long tailFilePos) {
            m_tailFilePos = tailFilePos;
        }

        /**
         * Write the header to disk.
         * 
         * @throws IOException
         */
        public void write() throws IOException {
        	// Seek to the start of the file.
        	m_randomAccessFile.seek(0);
        	
        	// Set the start check byte.
        	m_buffer[FILE_HEADER_STARTCHECKBYTE] = FILE_HEADER_CHECK_BYTE;
        	
        	// Store the head file position in the buffer.
        	ByteUtil.putLongToEightBytes(m_buffer, FILE_HEADER_HEADFILEPOSITION, m_headFilePos);
        	
        	// Store the tail file position in the buffer.
        	ByteUtil.putLongToEightBytes(m_buffer, FILE_HEADER_TAILFILEPOSITION, m_tailFilePos);
        	
        	// Always written as zero; reading the header never inspects it.
        	m_buffer[FILE_HEADER_MODE] = 0;
        	
        	// Store the end check register.
        	m_buffer[FILE_HEADER_ENDCHECKBYTE] = FILE_HEADER_CHECK_BYTE;
        	
        	// Write the buffer.
        	m_randomAccessFile.write(m_buffer);
        }
        
    }

	/**
	 * <pre>
	 * This is the entry header. The queued data follows each EntryHeader.
	 * 
	 * On Disk:
	 * 
	 * |  BYTE 1     | Check Byte
	 * | Bytes 2-9   | Next Entry Length <- length of the entry data after this header.
	 * | Bytes 10-17 | Previous Entry Length <- length of the entry data before this header.
	 * |  BYTE 18    | Check Byte
	 * 
	 * </pre>
	 */
    private class EntryHeader {

    	public final static byte ENTRY_HEADER_CHECK_BYTE = 69;
    	
    	private final static int ENTRY_HEADER_STARTCHECKBYTE    = 0;
    	private final static int ENTRY_HEADER_NEXTENTRYLENGTH   = 1;
    	private final static int ENTRY_HEADER_PREVENTRYLENGTH   = 9;
    	private final static int ENTRY_HEADER_ENDCHECKBYTE      = 17;
    	
    	/**
    	 * 18 bytes: two check bytes and two 8-byte lengths. An entry of n bytes takes 18 + n bytes
    	 * before the next header.
    	 */
    	final static int ENTRY_HEADER_BYTESIZE = ENTRY_HEADER_ENDCHECKBYTE + 1;
    	
    	private final byte[] m_buffer = new byte[ENTRY_HEADER_BYTESIZE];

    	// Position from the start of the file.
    	private final long m_filePos;
    	
     	// The length of the data after this header.
    	private long m_nextEntryLength;
    	
     	// The length of the data before this header.
    	private long m_prevEntryLength;
            
    	/**
    	 * Constructs an EntryHeader with -1 for both the next and previous entry lengths.
    	 * 
    	 * @param filePos the position of this EntryHeader in the file.
    	 */
    	public EntryHeader(long filePos) {
    		// Both lengths are -1: an end marker with nothing before it. This is what an empty
    		// queue holds at offset 19.
    		this(-1, -1, filePos);
    	}
    	
    	/**
    	 * Constructs an EntryHeader whose previous entry length is the length of the given data
    	 * and whose next entry length is -1.
    	 * 
    	 * @param filePos the position of this EntryHeader in the file.
    	 */
    	public EntryHeader(byte[] prevEntryData, long filePos) {
    		// An end marker placed right after entry data. Its previous length lets validate match
    		// the chain, and its next length of -1 stops the walk.
    		this(prevEntryData.length, -1, filePos);
    	}
    	
        /**
         * The argument order is previous length, next length, position, which differs from the
         * public constructors.
         */
        private EntryHeader(long prevEntryLength, long nextEntryLength, long filePos) {
        	m_filePos = filePos;
			m_prevEntryLength = prevEntryLength;
			m_nextEntryLength = nextEntryLength;
		}

		/**
         * Getter: The length of the data after this EntryHeader
         */
        public long getNextEntryLength() {
            return m_nextEntryLength;
        }
        
        /**
         * Setter: the next entry length, taken from the given data.
         * 
         * @param nextEntry
         */
        public void setNextEntry(byte[] nextEntry) {
        	m_nextEntryLength = nextEntry.length;
        }
        
        /**
         * Getter: for the previous entry length.
         * 
         * @return
         */
        public long getPrevEntryLength() {
        	return m_prevEntryLength;
        }
        
        /**
         * This entry has no preceding entry.
         */
        public void clearPrevEntry() {
        	m_prevEntryLength = -1;
        }
        
        /**
         * Read the entry header from disk.
         */
        public void read() throws IOException {
        	// Read the header from disk
        	readBlock(m_buffer, m_randomAccessFile, m_filePos, "Unable to read entry header bytes.");
        	
        	// Validate the check bytes.
    		if (m_buffer[ENTRY_HEADER_STARTCHECKBYTE] != ENTRY_HEADER_CHECK_BYTE ||
    				m_buffer[ENTRY_HEADER_ENDCHECKBYTE] != ENTRY_HEADER_CHECK_BYTE)
    			throw new IOException("Corrupted entry header bytes: check bytes are not present.");
    		
    		// Set the entry lengths.
    		m_nextEntryLength = ByteUtil.getLongFromEightBytes(m_buffer, ENTRY_HEADER_NEXTENTRYLENGTH);
    		m_prevEntryLength = ByteUtil.getLongFromEightBytes(m_buffer, ENTRY_HEADER_PREVENTRYLENGTH);
        }
        
        /**
         * Write the entry header to disk.
         * 
         * @throws IOException
         */
        public void write() throws IOException {
        	// Seek the start position for the header
        	m_randomAccessFile.seek(m_filePos);
        	
        	// Write the start check byte.
        	m_buffer[ENTRY_HEADER_STARTCHECKBYTE] = ENTRY_HEADER_CHECK_BYTE;
        	
        	// Write the next entry length.
        	ByteUtil.putLongToEightBytes(m_buffer, ENTRY_HEADER_NEXTENTRYLENGTH, m_nextEntryLength);
        	
        	// Write the prev entry length.
        	ByteUtil.putLongToEightBytes(m_buffer, ENTRY_HEADER_PREVENTRYLENGTH, m_prevEntryLength);
        	
        	// Write the end check byte.
        	m_buffer[ENTRY_HEADER_ENDCHECKBYTE] = ENTRY_HEADER_CHECK_BYTE;
        	
        	// Write the buffer to the file.
        	m_randomAccessFile.write(m_buffer);
        }
 
    }

}
