package internal.atlaslite.jcce.markup;

/**
 * A group that markup items can be selected by. Groups are compared by identity.
 */
public class MarkupGroup
{
	private final String m_name;

	public MarkupGroup(final String name)
	{
		m_name = name;
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
