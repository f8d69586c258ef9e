package internal.atlaslite.jcce.markup;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The markup items of one object, in the order they were added, one per key.
 */
public class MarkupContainer
	implements HasBuildString
{
	private final List<MarkupItem> m_items = new ArrayList<>();

	public MarkupContainer()
	{
	}

	/**
	 * @param other the container whose items are copied; the items themselves are shared
	 */
	public MarkupContainer(final MarkupContainer other)
	{
		m_items.addAll(other.m_items);
	}

	/**
	 * @param markupItem the item; it replaces an item with the same key
	 * @param owner the object the container belongs to
	 */
	public void addMarkupItem(final MarkupItem markupItem, final Markupable owner)
	{
		removeMarkupItem(markupItem.getKey());
		m_items.add(markupItem);
	}

	/**
	 * @return the items of the class, possibly none
	 */
	public Collection<MarkupItem> getMarkupItems(final Class<? extends MarkupItem> itemClass)
	{
		return getMarkupItems(itemClass, null);
	}

	/**
	 * @param markupGroup the group; {@code null} selects items of any group
	 * @return the items of the class and group, possibly none
	 */
	public Collection<MarkupItem> getMarkupItems(final Class<? extends MarkupItem> itemClass, final MarkupGroup markupGroup)
	{
		final List<MarkupItem> items = new ArrayList<>();
		for (final MarkupItem item : m_items)
		{
			if (itemClass.isInstance(item) && (null == markupGroup || markupGroup == item.getMarkupGroup()))
			{
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * @return the first item of the class, or {@code null}
	 */
	public MarkupItem getMarkupItem(final Class<? extends MarkupItem> itemClass)
	{
		return getMarkupItem(itemClass, null);
	}

	/**
	 * @return the first item of the class and group, or {@code null}
	 */
	public MarkupItem getMarkupItem(final Class<? extends MarkupItem> itemClass, final MarkupGroup markupGroup)
	{
		final Collection<MarkupItem> items = getMarkupItems(itemClass, markupGroup);
		return items.isEmpty() ? null : items.iterator().next();
	}

	/**
	 * @return the item with the key, or {@code null}
	 */
	public MarkupItem getMarkupItem(final String key)
	{
		for (final MarkupItem item : m_items)
		{
			if (item.getKey().equals(key))
			{
				return item;
			}
		}
		return null;
	}

	public void removeMarkupItems(final Class<? extends MarkupItem> itemClass)
	{
		m_items.removeIf(itemClass::isInstance);
	}

	public void removeMarkupItem(final String key)
	{
		m_items.removeIf(item -> item.getKey().equals(key));
	}

	@Override
	public StringBuilder buildString(final StringBuilder builder, final int indent)
	{
		if (!m_items.isEmpty())
		{
			StringUtil.label(builder, "Markup", indent);
			StringUtil.toString(builder, m_items, indent + 1);
		}
		return builder;
	}
}
