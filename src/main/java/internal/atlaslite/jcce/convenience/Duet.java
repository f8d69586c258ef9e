package internal.atlaslite.jcce.convenience;

import java.util.Objects;

/**
 * An immutable pair of values, equal to another pair of equal values.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public final class Duet<A, B>
{
	private final A m_first;
	private final B m_second;

	/**
	 * @param first the first value, may be null
	 * @param second the second value, may be null
	 */
	public Duet(final A first, final B second)
	{
		m_first = first;
		m_second = second;
	}

	@Override
	public boolean equals(final Object other)
	{
		return (other instanceof Duet)
				&& Objects.equals(m_first, ((Duet<?, ?>) other).m_first)
				&& Objects.equals(m_second, ((Duet<?, ?>) other).m_second);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_first, m_second);
	}
}
