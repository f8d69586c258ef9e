package internal.atlaslite.jcce.util;

/**
 * Allocates a value on first use, once, thread-safely. A value of null is not kept: the next
 * {@link #get()} tries again, as it does after a runtime exception from the allocation, which
 * passes through unwrapped.
 *
 * @param <T> the type of the value
 */
public class LazyAllocator<T>
{
	private final HasAllocate<T> m_allocator;
	private volatile T m_value;

	/**
	 * @param allocator makes the value when it is first needed
	 */
	public LazyAllocator(final HasAllocate<T> allocator)
	{
		m_allocator = allocator;
	}

	/**
	 * @return the value, allocated by this call if none is kept since construction or {@link #reset()}
	 */
	public T get()
	{
		T value = m_value;
		if (null == value)
		{
			synchronized (this)
			{
				value = m_value;
				if (null == value)
				{
					value = m_allocator.allocate();
					m_value = value;
				}
			}
		}
		return value;
	}

	/**
	 * @return true iff a value is allocated
	 */
	public boolean isAllocated()
	{
		return null != m_value;
	}

	/**
	 * Drops the value, so the next {@link #get()} allocates a new one.
	 */
	public void reset()
	{
		m_value = null;
	}

	/**
	 * Makes the value of a {@link LazyAllocator}.
	 *
	 * @param <T> the type of the value
	 */
	public interface HasAllocate<T>
	{
		/**
		 * @return the new value
		 */
		T allocate();
	}
}
