package internal.atlaslite.jcce.util;

/**
 * Allocates a value on first use, once, thread-safely. A value of null counts as allocated. A
 * runtime exception from the allocation passes through unwrapped and the next {@link #get()}
 * tries again.
 *
 * @param <T> the type of the value
 */
public class LazyAllocator<T>
{
	/** Marks that no value is allocated. */
	private static final Object NONE = new Object();

	private final HasAllocate<T> m_allocator;
	private volatile Object m_value = NONE;

	/**
	 * @param allocator makes the value when it is first needed
	 */
	public LazyAllocator(final HasAllocate<T> allocator)
	{
		m_allocator = allocator;
	}

	/**
	 * @return the value, allocated by this call if it is the first since construction or {@link #reset()}
	 */
	@SuppressWarnings("unchecked")
	public T get()
	{
		Object value = m_value;
		if (NONE == value)
		{
			synchronized (this)
			{
				value = m_value;
				if (NONE == value)
				{
					value = m_allocator.allocate();
					m_value = value;
				}
			}
		}
		return (T) value;
	}

	/**
	 * @return true iff a value is allocated
	 */
	public boolean isAllocated()
	{
		return NONE != m_value;
	}

	/**
	 * Drops the value, so the next {@link #get()} allocates a new one.
	 */
	public void reset()
	{
		m_value = NONE;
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
