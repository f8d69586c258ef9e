package internal.atlaslite.jcce.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant read/write lock taken in a try-with-resources block:
 * <code>try (ReadWriteLock.LockState state = lock.lockForRead()) { ... }</code>. The holder of the
 * write lock may take the read lock too; a reader may not take the write lock.
 */
public class ReadWriteLock
{
	private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

	/**
	 * @return the held read lock; closing it releases the lock
	 */
	public LockState lockForRead()
	{
		return new LockState(m_lock.readLock());
	}

	/**
	 * @return the held write lock; closing it releases the lock
	 */
	public LockState lockForWrite()
	{
		return new LockState(m_lock.writeLock());
	}

	/**
	 * A lock held until {@link #close()}.
	 */
	public static final class LockState implements AutoCloseable
	{
		private final Lock m_held;

		private LockState(final Lock lock)
		{
			lock.lock();
			m_held = lock;
		}

		/**
		 * Releases the lock.
		 */
		@Override
		public void close()
		{
			m_held.unlock();
		}
	}
}
