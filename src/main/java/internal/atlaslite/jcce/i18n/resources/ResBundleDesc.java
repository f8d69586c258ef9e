package internal.atlaslite.jcce.i18n.resources;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;

/**
 * Describes one resource bundle: its base name (for example "msgs" for msgs_en_US.properties),
 * the sources it is looked for in, in order, and the locale types tried for it. A source is
 * either a file-system directory or "%AS-CLASSPATH-RESOURCE%" followed by a class-path folder.
 */
public class ResBundleDesc
    implements HasId, HasBuildString
{
    private final String m_baseBundleName;
    private final Collection<String> m_bundleSources;
    private final Collection<? extends ResLocaleType> m_localeTypes;

    /**
     * Constructs a bundle descriptor whose only locale type is ResLocaleType.SPECIFIED.
     *
     * @param baseBundleName The base name of the bundle.
     * @param bundleSources  The directories or class-path sources, searched in order.
     * @throws IllegalArgumentException if the base name is null or empty, or the sources are null.
     */
    public ResBundleDesc(final String baseBundleName, final Collection<String> bundleSources)
        throws IllegalArgumentException
    {
        this(baseBundleName, bundleSources, null);
    }

    /**
     * @param baseBundleName The base name of the bundle.
     * @param bundleSources  The directories or class-path sources, searched in order.
     * @param localeTypes    The locale types tried, in order; if null or empty, only
     *                           ResLocaleType.SPECIFIED is used.
     * @throws IllegalArgumentException if the base name is null or empty, or the sources are null.
     */
    public ResBundleDesc(final String baseBundleName, final Collection<String> bundleSources,
            final Collection<? extends ResLocaleType> localeTypes)
        throws IllegalArgumentException
    {
        if (!StringUtil.isDefined(baseBundleName) || (null == bundleSources))
        {
            throw new IllegalArgumentException("Parameter is null or empty");
        }
        m_baseBundleName = baseBundleName;
        m_bundleSources = CollectionUtil.assignArrayListNoNull(bundleSources);
        m_localeTypes = CollectionUtil.isEmpty(localeTypes)
                ? Collections.singletonList(ResLocaleType.SPECIFIED)
                : CollectionUtil.assignArrayListNoNull(localeTypes);
    }

    /**
     * @return The base bundle name, which is also the id.
     */
    @Override
    public String getId()
    {
        return m_baseBundleName;
    }

    public String getBaseBundleName()
    {
        return m_baseBundleName;
    }

    public Collection<String> getBundleSources()
    {
        return Collections.unmodifiableCollection(m_bundleSources);
    }

    public Collection<? extends ResLocaleType> getLocaleTypes()
    {
        return Collections.unmodifiableCollection(m_localeTypes);
    }

    @Override
    public StringBuilder buildString(final StringBuilder b, final int indent)
    {
        b.append(StringUtil.getSpaces(indent)).append("Resource Bundle Descriptor:").append('\n');
        StringUtil.toString(b, "Base Bundle Name", getBaseBundleName(), indent + 1);
        StringUtil.toString(b, "Bundle Sources", getBundleSources(), indent + 1);
        StringUtil.toString(b, "Locale Type", getLocaleTypes(), indent + 1);
        return b;
    }
}
