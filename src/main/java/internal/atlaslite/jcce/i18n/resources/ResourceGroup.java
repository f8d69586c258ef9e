package internal.atlaslite.jcce.i18n.resources;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * This class represents a collection of resource bundles sharing the
 * same tag space.
 */
class ResourceGroup
    implements HasId, HasBuildString
{
    private final ReadWriteLock         m_lock = new ReadWriteLock();

    /** A readable Id used to refer to this specific group of resources. */
    private final String                m_id;

    /** The collection of resources loaded for this resource group. */
    private final Map<String, Resource> m_resources = new HashMap<String, Resource>();

    /** The collection of resources which are believed to be unavailable */
    private final Collection<String> m_unavailableResources = new HashSet<String>();
    
    /**
     * The only constructor.
     * @param id                The readable Id that will be used to refer
     *                                  to this specific group of resources.
     */
    ResourceGroup(final String id)
    {
        m_id = id;
    }

    protected ReadWriteLock getLock()
    {
        return m_lock;
    }

    //--------------------------------------------------
    //  HasId Implementation
    //--------------------------------------------------
    /**
     * @return The readable Id used to refer to this specific group of resources.
     */
    @Override public String getId()
    {
        return m_id;
    }

    /**
     * This method is used to check to see if a particular locale is supported.
     *
     * @param resourceMonitor object used to process results and make determinations.
     * @param resourceDescriptor The resource group descriptor.
     * @param locale the locale being checked.
     * @return true if and only if the specified locales is supported.
     */
    boolean isLocaleSupported(final ResourceMonitor resourceMonitor, final ResDesc resourceDescriptor, Locale locale)
    {
        // Cache keys are the bundle name plus this index, so the same file name at different
        // positions is cached separately.
        int bundleIndex = 0;

        Collection<? extends ResBundleDesc> baseBundleDescriptors = resourceDescriptor.getBaseBundleDescriptors();

        for (ResBundleDesc baseBundleDescriptor : baseBundleDescriptors)
        {
            // Only SPECIFIED and SPECIFIED_LANGUAGE_ONLY set a locale here. Any other type leaves
            // the value from the previous iteration, or null, in which case nothing is checked.
            Locale resourcingLocale = null;

            Collection<? extends ResLocaleType> localeTypes = baseBundleDescriptor.getLocaleTypes();

            for (ResLocaleType localeType : localeTypes)
            {

                if (localeType == ResLocaleType.SPECIFIED)
                {
                    resourcingLocale = locale;
                }
                else if (localeType == ResLocaleType.SPECIFIED_LANGUAGE_ONLY)
                {
                    // Drops country and variant. For example, fr_CA becomes fr.
                    resourcingLocale = new Locale(locale.getLanguage());
                }

                if (null != resourcingLocale)
                {
                    String completeBundleName = ResDesc.buildCompleteBundleName(baseBundleDescriptor.getBaseBundleName(), resourcingLocale);

                    // For example, "msgs_fr.properties-0".
                    String completeBundleNameKey = completeBundleName + '-' + bundleIndex;

                    Resource resource;

                    // The read lock covers only the cache lookup. Loading happens outside any lock
                    // so file or class-path I/O does not block other threads.
                    try (ReadWriteLock.LockState readLock = getLock().lockForRead())
                    {
                        if (m_unavailableResources.contains(completeBundleNameKey))
                        {
                            bundleIndex++;
                            // A recorded failure is never retried. The key stays in the
                            // unavailable set for the life of this group.
                            continue;
                        }
                        resource = m_resources.get(completeBundleNameKey);
                    }

                    if (null == resource)
                    {
                        // Failed to find the resource in the hashmap.. Go get it
                        resource = Resource.load(resourceMonitor, resourceDescriptor, baseBundleDescriptor, resourcingLocale);

                        // That (potentially successful) search is now completed.
                        // Lock the hashmap for write.. and put the new resource (if found) into the hashmap.
                        try (ReadWriteLock.LockState writeLock = getLock().lockForWrite())
                        {
                            if (null != resource)
                            {
                                // Two threads may load the same bundle at the same time. The first
                                // one stored wins, and later arrivals adopt it so every caller
                                // shares one instance.
                                if (!m_resources.containsKey(completeBundleNameKey))
                                {
                                    m_resources.put(completeBundleNameKey, resource);
                                }
                                else
                                {
                                    resource = m_resources.get(completeBundleNameKey);
                                }
                            }
                            else
                            {
                                // we failed to find that resource.. put the resource name into the
                                // failed-to-find resource collection.
                                m_unavailableResources.add(completeBundleNameKey);
                            }
                        }
                    }

                    if (resource != null)
                    {
                        return true;
                    }
                }
                bundleIndex++;
            }
        }
        return false;
    }

    /**
     * This method is used to load resource bundles for a descriptor set and a
     * locale with the pertinent data for each type of base bundle descriptor.
     * @param resourceMonitor The resource monitor which handles reporting the resource
     *              usage.
     * @param resourceDescriptor The resource group descriptor.
     * @param tag The key used to reference the string in the resource bundle.
     * @param locale The locale for which the resource is being resourced.
     * @param parameters The collection of dynamic data to be substituted into the
     *              placeholders of the resourced string.
     * @return The resourced string, or null if the string could not be resourced.
     */
    String getString(final ResourceMonitor resourceMonitor, final ResDesc resourceDescriptor, final String tag, final Locale locale, final String... parameters)
    {
        // Candidates are tried in descriptor order, then locale-type order. The first bundle that
        // contains the tag answers.
        int bundleIndex = 0;

        Collection<? extends ResBundleDesc> baseBundleDescriptors = resourceDescriptor.getBaseBundleDescriptors();

        for (ResBundleDesc baseBundleDescriptor : baseBundleDescriptors)
        {
            Locale resourcingLocale = null;

            Collection<? extends ResLocaleType> localeTypes = baseBundleDescriptor.getLocaleTypes();

            for (ResLocaleType localeType : localeTypes)
            {

                if (localeType == ResLocaleType.SPECIFIED)
                {
                    resourcingLocale = locale;
                }
                else if (localeType == ResLocaleType.SPECIFIED_LANGUAGE_ONLY)
                {
                    resourcingLocale = new Locale(locale.getLanguage());
                }
                else if (localeType == ResLocaleType.SYSTEM_DEFAULT)
                {
                    // Read on each call, so a change to the JVM default locale takes effect for
                    // keys not yet cached.
                    resourcingLocale = Locale.getDefault();
                }
                else if (localeType == ResLocaleType.NO_LOCALE)
                {
                    // A null locale makes the bundle name carry no locale suffix, for example
                    // "msgs.properties".
                    resourcingLocale = null;
                }
                else if (localeType.isFixedLocale())
                {
                    resourcingLocale = localeType.getFixedLocale();
                }

                // A type that matches no branch keeps the locale from the previous iteration, or
                // null on the first one.
                String completeBundleName = ResDesc.buildCompleteBundleName(baseBundleDescriptor.getBaseBundleName(), resourcingLocale);

                // bundleIndex advances once per attempt, so each (descriptor, locale type)
                // position gets its own cache entry.
                String completeBundleNameKey = completeBundleName + '-' + bundleIndex;

                Resource resource;

                try (ReadWriteLock.LockState readLock = getLock().lockForRead())
                {
                    if (m_unavailableResources.contains(completeBundleNameKey))
                    {
                        bundleIndex++;
                        continue;
                    }
                    resource = m_resources.get(completeBundleNameKey);
                }

                if (null == resource)
                {
                    // Failed to find the resource in the hashmap.. Go get it
                    resource = Resource.load(resourceMonitor, resourceDescriptor, baseBundleDescriptor, resourcingLocale);

                    // That (potentially successful) search is now completed.
                    // Lock the hashmap for write.. and put the new resource (if found) into the hashmap.
                    try (ReadWriteLock.LockState writeLock = getLock().lockForWrite())
                    {
                        if (null != resource)
                        {
                            if (!m_resources.containsKey(completeBundleNameKey))
                            {
                                m_resources.put(completeBundleNameKey, resource);
                            }
                            else
                            {
                                resource = m_resources.get(completeBundleNameKey);
                            }
                        }
                        else
                        {
                            // we failed to find that resource.. put the resource name into the
                            // failed-to-find resource collection.
                            m_unavailableResources.add(completeBundleNameKey);
                        }
                    }
                }

                if (resource != null)
                {
                    try
                    {
                        // A tag missing from this bundle falls through to the next candidate
                        // instead of failing the whole lookup.
                        return resource.getString(tag, parameters);
                    }
                    catch (MissingResourceException e)
                    {
                        // catch and don't throw if the tag couldn't be found in this
                        // resource file.
                    }
                }

                bundleIndex++;
            }
        }
        // Null means no candidate bundle held the tag.
        return null;
    }

    /**
     * @return an unmodifiable Collection of names of the loaded resources.
     */
    public Collection<String> getLoadedResources()
    {
        try (ReadWriteLock.LockState readLock = getLock().lockForRead())
        {
            // This is a view of the live key set, not a snapshot. It reflects bundles loaded
            // later.
            return Collections.unmodifiableCollection(m_resources.keySet());
        }
    }

    /**
     * @return an unmodifiable Collection of names of the resources that could not be loaded.
     */
    public Collection<String> getUnloadableResources()
    {
        try (ReadWriteLock.LockState readLock = getLock().lockForRead())
        {
            // Also a live view. Entries are only ever added, so it only grows.
            return Collections.unmodifiableCollection(m_unavailableResources);
        }
    }

    //--------------------------------------------------
    // HasBuildString Implementation
    //--------------------------------------------------

    @Override
    public StringBuilder buildString(final StringBuilder b, final int indent)
    {
        StringUtil.toStringSimpleClass(b, this, indent);
        StringUtil.toString(b, "Id", getId(), indent + 1);
        // The read lock keeps a bundle load on another thread from changing the maps mid-dump.
        try (ReadWriteLock.LockState readLock = getLock().lockForRead())
        {
            if (!m_resources.isEmpty())
            {
                b.append(StringUtil.getSpaces(indent + 1))
                 .append("Loaded Resources:").append('\n');
                for (String loadedResourceName : m_resources.keySet())
                {
                    b.append(StringUtil.getSpaces(indent + 2)).append(loadedResourceName).append('\n');
                }
            }
            if (!m_unavailableResources.isEmpty())
            {
                b.append(StringUtil.getSpaces(indent + 1))
                 .append("Unavailable Resources:").append('\n');
                for (String unavailableResourceName : m_unavailableResources)
                {
                    b.append(StringUtil.getSpaces(indent + 2)).append(unavailableResourceName).append('\n');
                }
            }
        }
        return b;
    }

    public final String toString(final int indent)
    {
        return buildString(new StringBuilder(256), indent).toString();
    }

    @Override
    public final String toString()
    {
        // Same output as toString(0).
        return toString(0);
    }

    //--------------------------------------------------
    // End HasBuildString Implementation
    //--------------------------------------------------

}
