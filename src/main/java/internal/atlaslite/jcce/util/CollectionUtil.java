package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasIdSupplier;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Collection helpers used throughout the library.
 */
public final class CollectionUtil
{
	private CollectionUtil()
	{
	}

	/**
	 * @param collection a collection or null
	 * @return true iff the collection is null or empty
	 */
	public static boolean isEmpty(final Collection<?> collection)
	{
		return null == collection || collection.isEmpty();
	}

	/**
	 * @param map a map or null
	 * @return true iff the map is null or empty
	 */
	public static boolean isEmpty(final Map<?, ?> map)
	{
		return null == map || map.isEmpty();
	}

	/**
	 * @param <T> the element type
	 * @param source the elements to copy, may be null
	 * @return a new ArrayList holding the elements; empty, never null, for a null source
	 */
	public static <T> List<T> assignArrayListNoNull(final Collection<? extends T> source)
	{
		return null == source ? new ArrayList<T>() : new ArrayList<T>(source);
	}

	/**
	 * @param <T> the element type
	 * @param id the identifier to look for
	 * @param items the items, may be null
	 * @return the first item whose id equals {@code id}, or null
	 */
	public static <T extends HasId> T findById(final String id, final Iterable<? extends T> items)
	{
		if (null != items)
		{
			for (final T item : items)
			{
				if (null != item && StringUtil.areReferencesEqual(id, item.getId()))
				{
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * @param <T> the element type
	 * @param items the elements
	 * @return an unmodifiable list of the elements, in order
	 */
	@SafeVarargs
	public static <T> Collection<T> finalCollection(final T... items)
	{
		return Collections.unmodifiableList(new ArrayList<T>(Arrays.asList(items)));
	}

	/**
	 * @param <T> the element type
	 * @param comparator the order
	 * @param items the elements
	 * @return an unmodifiable sorted set of the elements
	 */
	@SafeVarargs
	public static <T> SortedSet<T> finalSortedSet(final Comparator<? super T> comparator, final T... items)
	{
		final SortedSet<T> set = new TreeSet<T>(comparator);
		set.addAll(Arrays.asList(items));
		return Collections.unmodifiableSortedSet(set);
	}

	/**
	 * @param <T> the element type
	 * @param items the elements
	 * @return an unmodifiable hash set of the elements
	 */
	@SafeVarargs
	public static <T> Collection<T> finalHashSet(final T... items)
	{
		return Collections.unmodifiableSet(new HashSet<T>(Arrays.asList(items)));
	}

	/**
	 * @param <K> the key type
	 * @param <V> the value type
	 * @param entries the entries; a later entry replaces an earlier one with the same key
	 * @return an unmodifiable hash map of the entries
	 */
	@SafeVarargs
	public static <K, V> Map<K, V> finalHashMap(final Map.Entry<? extends K, ? extends V>... entries)
	{
		final Map<K, V> map = new HashMap<K, V>(getHashInitialCapacity(entries.length));
		for (final Map.Entry<? extends K, ? extends V> entry : entries)
		{
			map.put(entry.getKey(), entry.getValue());
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * @param <K> the key type
	 * @param <V> the value type
	 * @param comparator the key order
	 * @param entries the entries; a later entry replaces an earlier one with an equal key
	 * @return an unmodifiable sorted map of the entries
	 */
	@SafeVarargs
	public static <K, V> SortedMap<K, V> finalTreeMap(final Comparator<? super K> comparator,
			final Map.Entry<? extends K, ? extends V>... entries)
	{
		final SortedMap<K, V> map = new TreeMap<K, V>(comparator);
		for (final Map.Entry<? extends K, ? extends V> entry : entries)
		{
			map.put(entry.getKey(), entry.getValue());
		}
		return Collections.unmodifiableSortedMap(map);
	}

	/**
	 * @param <K> the key type
	 * @param <V> the value type
	 * @param key the key
	 * @param value the value
	 * @return an immutable entry (null key and value allowed)
	 */
	public static <K, V> Map.Entry<K, V> newEntry(final K key, final V value)
	{
		return new AbstractMap.SimpleImmutableEntry<K, V>(key, value);
	}

	/**
	 * @param size the number of entries to hold
	 * @return an initial capacity that holds them without rehashing at the default load factor
	 */
	public static int getHashInitialCapacity(final int size)
	{
		return Math.max(16, (int) (size / 0.75f) + 1);
	}

	/**
	 * Groups the items by id and keeps the groups with more than one item.
	 *
	 * @param <T> the item type
	 * @param items the items
	 * @param idSupplier gives the id of an item
	 * @return a map from each duplicated id to its items, in iteration order
	 */
	public static <T> Map<String, Collection<T>> getDuplicates(final Iterable<? extends T> items,
			final HasIdSupplier<? super T> idSupplier)
	{
		final Map<String, Collection<T>> groups = new LinkedHashMap<String, Collection<T>>();
		for (final T item : items)
		{
			groups.computeIfAbsent(idSupplier.getId(item), id -> new ArrayList<T>()).add(item);
		}
		groups.values().removeIf(group -> group.size() < 2);
		return groups;
	}
}
