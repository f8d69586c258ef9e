package internal.atlaslite.jcce.i18n.resources;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * This abstract class is the foundational class to all
 * resource descriptor classes.
 */
public abstract class ResDesc
    implements HasBuildString
{

    public static final String PREFIX_SEPARATOR = ".";
    /**
     * Alias for the other spelling. It holds the same value and exists only so either name
     * resolves.
     */
    public static final String PREFIX_SEPERATOR = PREFIX_SEPARATOR;

    /**
     * The inclusive beginning and end of the range of resource numbers
     * available to an enterprise or a third party.
     */
    public static final long THIRD_PARTY_AVAILABLE_BEGIN = 50_000;
    /**
     * Both bounds are inclusive, which gives 10,000 resource numbers (50,000 through 59,999).
     */
    public static final long THIRD_PARTY_AVAILABLE_END = 59_999;

    
    /**
     * The value to be used to separate the IDP number from a resource
     * number.
     */
    public static final String SUBORDINATE_SEPARATOR = "S";
    
    /**
     * The value to be used to separate the IDP number from a resource
     * number.
     */
    public static final String SUBORDINATE_SEPERATOR = ResDesc.SUBORDINATE_SEPARATOR;
    /**
     * The pattern for an Identity Provider (IDP) Id.
     */
    public static final String AMPOUNDID_IDP_PATTERN = "#0010####";
    /**
     * The pattern for an Identity Provider (IDP) Id with a
     * subordinate id.
     */
    public static final String AMPOUNDID_IDP_SUBORDINATE_PATTERN = "#0010####S##";

    /**
     * These are Considered Standard values for the severity value of the
     * of a resource.<br><br>
     *
     * 1) Severe<br>
     * 2) Error<br>
     * 3) Warn<br>
     * 4) Configuration Required<br>
     * 5) Information<br>
     * 6) Debug<br>
     * <br>
     * 9) Internal
     */
    public static final String SEVERITY_SEVERE = "1";
    public static final String SEVERITY_ERROR = "2";
    public static final String SEVERITY_WARN = "3";
    public static final String SEVERITY_CONFIG = "4";
    public static final String SEVERITY_INFO = "5";
    public static final String SEVERITY_DEBUG = "6";
    public static final String SEVERITY_INTERNAL = "9";

    private final String m_tagPrefix;
    private final String m_groupId;
    private final Collection<ResBundleDesc> m_baseBundleDescriptors;
    private final Collection<ResLocaleType> m_localeTypes;

    /**
     * Constructs an ResDesc object with all supplied non-null and non-empty parameters.
     *
     * @param groupId                   The group Id in the resourcing scheme.
     * @param tagPrefix                 The resource tag prefix for this resource descriptor.
     *                                      Any tag which starts with this value is assumed
     *                                      to be in this resource descriptor tag space.
     * @param bundleDescriptors         The set of resource bundle descriptor objects to be added.
     * @throws IllegalArgumentException if either of the supplied parameters is null or empty.
     */
    public ResDesc(final String groupId, final String tagPrefix, final Collection<? extends ResBundleDesc> bundleDescriptors)
        throws IllegalArgumentException
    {
        // With no locale types given, the other constructor falls back to SPECIFIED only.
        this(groupId, tagPrefix, bundleDescriptors, null);
    }

    /**
     * Constructs an ResDesc object with all supplied non-null and non-empty parameters.
     *
     * @param groupId                   The group Id in the resourcing scheme.
     * @param tagPrefix                 The resource tag prefix for this resource descriptor.
     *                                      Any tag which starts with this value is assumed
     *                                      to be in this resource descriptor tag space.
     * @param bundleDescriptors         The set of resource bundle descriptor objects to be added.
     * @param localeTypes               A Collection of ResLocaleType instances; if empty,
     *                                      only ResLocaleType.SPECIFIED is used.
     * @throws IllegalArgumentException if either of the supplied parameters is null or empty.
     */
    public ResDesc(final String groupId, final String tagPrefix, final Collection<? extends ResBundleDesc> bundleDescriptors,
            final Collection<? extends ResLocaleType> localeTypes)
        throws IllegalArgumentException
    {
        // An empty bundle collection is accepted; only null is rejected. localeTypes may be null.
        if (!StringUtil.isDefined(groupId) || !StringUtil.isDefined(tagPrefix) || (null == bundleDescriptors))
        {
            throw new IllegalArgumentException("Parameter is null or empty");
        }

        m_groupId = groupId;
        m_tagPrefix = tagPrefix;
        // The caller's descriptors are copied into a LinkedHashSet. Duplicates are dropped and
        // insertion order is kept, and that order is the lookup order used by ResourceGroup. Later
        // changes to the caller's collection do not reach this object.
        m_baseBundleDescriptors = new LinkedHashSet<ResBundleDesc>();
        m_baseBundleDescriptors.addAll(bundleDescriptors);
        List<ResLocaleType> types = CollectionUtil.assignArrayListNoNull(localeTypes);
        // Tests the caller's collection itself, not the copied list. Null or empty falls back to a
        // single SPECIFIED entry. That entry is an immutable list, and nothing here modifies it.
        if (CollectionUtil.isEmpty(localeTypes))
        {
            types = Collections.singletonList(ResLocaleType.SPECIFIED);
        }
        m_localeTypes = types;
    }

    /**
     * This method takes the baseBundleName, <i>find</i>s its corresponding
     * ResBundleDesc object, and builds the complete bundle name from that.
     *
     * @param baseBundleName    The bundle base name for which the complete
     *                              bundle base name is to be built.
     * @param localeName        The String version of the desired locales name.
     * @return                  The complete bundle base name as a String.
     */
    public String buildCompleteBundleNameFromDescriptor(final String baseBundleName, final String localeName)
    {
        // Returns null when the name is undefined or no descriptor has that id. For example,
        // descriptor base name "msgs" with locale name "en_US" gives "msgs_en_US.properties". With
        // no locale name it gives "msgs.properties".
        if (StringUtil.isDefined(baseBundleName))
        {
            final ResBundleDesc bundleDescriptor = CollectionUtil.findById(
                    baseBundleName, getBaseBundleDescriptors());
            if (null != bundleDescriptor)
            {
                final StringBuilder b = new StringBuilder(bundleDescriptor.getBaseBundleName());
                if (StringUtil.isDefined(localeName))
                {
                    b.append("_").append(localeName);
                }
                b.append(".properties");
                return b.toString();
            }
        }
        return null;
    }

    /**
     * This method takes the baseBundleName, <i>find</i>s its corresponding
     * ResBundleDesc object, and builds the complete bundle name from that.
     *
     * @param baseBundleName    The bundle base name for which the complete
     *                              bundle base name is to be built.
     * @param locale            The desired locale.
     * @return                  The complete bundle base name as a String.
     */
    public String buildCompleteBundleNameFromDescriptor(final String baseBundleName, final Locale locale)
    {
        // The locale must not be null. Its toString form, such as "en_US", is used as given,
        // including any variant.
        return buildCompleteBundleNameFromDescriptor(baseBundleName, locale.toString());
    }


    /**
     * This method takes base name of the bundle (filename before any
     * underscore language tags are added, and the desired locale.
     * @param baseBundleName The base name of the resource bundle.
     * @param locale         The desired locale.
     * @return The desired complete bundle name.
     */
    public static String buildCompleteBundleName(final String baseBundleName, final Locale locale)
    {
        // Only the language and country are used; script and variant are dropped. For example,
        // "msgs" with Locale("fr", "CA") gives "msgs_fr_CA.properties". A null locale gives
        // "msgs.properties".
        String result = baseBundleName;

        if (null != locale)
        {
            String lang = locale.getLanguage();
            String country = locale.getCountry();

            // some locales don't carry any lang information, so skip
            if (null != lang && lang.length() > 0)
            {
                result += "_" + lang;
                if (null != country && country.length() > 0)
                {
                    result += "_" + country;
                }
            }
        }

        return result + ".properties";
    }

    /**
     * @return The resource group id of this resource.
     */
    public String getGroupId()
    {
        return m_groupId;
    }

    /**
     * @return An immutable Collection of resource resource bundle descriptor objects.
     */
    public Collection<? extends ResBundleDesc> getBaseBundleDescriptors()
    {
        // This is a read-only view, not a copy. It reflects later calls to addBundleDescriptor and
        // insertBundleDescriptor.
        return Collections.unmodifiableCollection(m_baseBundleDescriptors);
    }

    public Collection<? extends ResLocaleType> getLocaleTypes()
    {
        // The locale types passed at construction, or the single SPECIFIED fallback.
        return Collections.unmodifiableCollection(m_localeTypes);
    }

    /**
     * Adds a bundle descriptor to the end of the collection of
     * bundle descriptors for this resource descriptor object.
     * @param bundleDescriptor The bundle descriptor to be added.
     */
    public void addBundleDescriptor(final ResBundleDesc bundleDescriptor)
    {
        if (bundleDescriptor != null)
        {
            // A descriptor that is already present keeps its current position.
            m_baseBundleDescriptors.add(bundleDescriptor);
        }
    }

    /**
     * Adds a bundle descriptor to the beginning of the collection of
     * bundle descriptors for this resource descriptor object.
     * @param bundleDescriptor The bundle descriptor to be added.
     */
    public void insertBundleDescriptor(final ResBundleDesc bundleDescriptor)
    {
        if (bundleDescriptor != null)
        {
            // The set is rebuilt so the new descriptor comes first. If it was already present, it
            // moves to the front, because the set keeps the first insertion.
            Collection<ResBundleDesc> descriptors = new LinkedHashSet<ResBundleDesc>();
            descriptors.add(bundleDescriptor);
            descriptors.addAll(getBaseBundleDescriptors());
            m_baseBundleDescriptors.clear();
            m_baseBundleDescriptors.addAll(descriptors);
        }
    }

    /**
     * @param otherBundleDescriptor The bundle descriptor to be
     *                                  found.
     * @return True if the bundleDescriptor is found.
     */
    public boolean contains(final ResBundleDesc otherBundleDescriptor)
    {
        return ((otherBundleDescriptor != null) && m_baseBundleDescriptors.contains(otherBundleDescriptor));
    }

    /**
     * @return The tag prefix.
     */
    public String getTagPrefix()
    {
        return m_tagPrefix;
    }

    /**
     * @param tagOrDescriptor A tag or descriptor to be tested.
     * @return True if the supplied string is a descriptor for this
     *          resource descriptor object.
     */
    public boolean isTagForThisDescriptor(final String tagOrDescriptor)
    {
        if (StringUtil.isDefined(tagOrDescriptor))
        {
            // The separator must follow the prefix. With prefix "abc", "abc.7" matches but
            // "abcd.7" and "abc" do not.
            return tagOrDescriptor.startsWith(getTagPrefix() + PREFIX_SEPARATOR);
        }
        return false;
    }

    /**
     * @param tag The full tag to be "laundered".
     * @return The "laundered" tag.
     */
    public String getTagPostfix(final String tag)
    {
        // A tag that is not for this descriptor, null included, is returned unchanged. For
        // example, prefix "abc" and tag "abc.12" give "12".
        if (!isTagForThisDescriptor(tag))
        {
            return tag;
        }
        return tag.substring(getTagPrefix().length() + PREFIX_SEPARATOR.length());
    }

    protected static String makeDescriptor(final String tagPrefix, final String leaf)
    {
        // Joins the prefix and leaf with the separator. For example, ("abc", 12) gives "abc.12".
        StringBuilder b = new StringBuilder(tagPrefix);
        b.append(PREFIX_SEPARATOR).append(leaf);
        return b.toString();
    }

    protected static String makeDescriptor(final String tagPrefix, final int number)
    {
        return makeDescriptor(tagPrefix, Integer.toString(number));
    }

    //--------------------------------------------------
    // HasBuildString Implementation
    //--------------------------------------------------
    @Override
    public StringBuilder buildString(final StringBuilder b, final int indent)
    {
        b.append(StringUtil.getSpaces(indent)).append("Resource Descriptor:").append('\n');
        StringUtil.toString(b, "Class", getClass().getName(), indent + 1);
        StringUtil.toString(b, "Tag Prefix", getTagPrefix(), indent + 1);
        StringUtil.toString(b, "Group Id", getGroupId(), indent + 1);
        for (ResBundleDesc bundleDesc : getBaseBundleDescriptors())
        {
            StringUtil.toString(b, bundleDesc, indent + 1);
        }
        StringUtil.toString(b, "Locale Type", getLocaleTypes(), indent + 1);
        return b;
    }

    /**
     * This method and toString() are final, so subclasses change the output only through
     * buildString.
     */
    public final String toString(final int indent)
    {
        return buildString(new StringBuilder(256), indent).toString();
    }

    @Override
    public final String toString()
    {
        return buildString(new StringBuilder(256), 0).toString();
    }

    //--------------------------------------------------
    // End HasBuildString Implementation
    //--------------------------------------------------

}
