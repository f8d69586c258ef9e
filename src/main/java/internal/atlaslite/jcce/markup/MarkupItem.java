package internal.atlaslite.jcce.markup;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;

/**
 * A note attached to a {@link Markupable}, found again by its key, its class or its group.
 */
public abstract class MarkupItem
	implements HasBuildString
{
	private final String m_key;
	private final MarkupGroup m_group;

	/**
	 * @param key the key; a container holds one item per key
	 * @param group the group, may be {@code null}
	 */
	protected MarkupItem(final String key, final MarkupGroup group)
	{
		m_key = key;
		m_group = group;
	}

	public String getKey()
	{
		return m_key;
	}

	public MarkupGroup getMarkupGroup()
	{
		return m_group;
	}
}
