package internal.atlaslite.jcce.logging.driver.configuration;

import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.exception.CoreInitializationException;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasConstructionMessages;
import internal.atlaslite.jcce.validation.items.AttrDefEnum;
import internal.atlaslite.jcce.validation.items.AttrDefItem;
import internal.atlaslite.jcce.validation.items.AttrDefLong;
import internal.atlaslite.jcce.validation.items.AttrDefString;
import internal.atlaslite.jcce.validation.items.ValidationItem;
import internal.atlaslite.jcce.xml.w3c.CanAppend;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <p>
 *
 * This helper provides a quick way to manage the caching configuration within an
 * {@link Logger} or {@link Auditor}. In applications where this helper is not used, the member variables are not
 * valid.
 * </p>
 *
 *
 * @see Log
 * @see Auditor
 */
public class CacheFileHelper
implements
		HasBuildString,
		CanAppend
{
	// --- XML Attribute Names ---
	private static final String	ATTR_CACHE_FILESYSTEM_PATH						= "cachePath";
	/**
	 * These attribute names are read by the XML constructor, written back by append and declared
	 * in the validation definitions. A rename must reach all three places, or written XML will not
	 * read back.
	 */
	private static final String	ATTR_CACHE_FILE_UNIQUE_ID						= "cacheFileUniqueId";
	private static final String	ATTR_MEAN_CACHE_SIZE							= "meanCacheSize";
	private static final String	ATTR_MAX_CACHE_SIZE								= "maxCacheSize";
	private static final String	ATTR_CACHE_SIZE_LIMIT_ACTION					= "cacheSizeLimitAction";
	// ---

	// --- Monitor Data values ---
	/** configured mean cache size. */
	public static final String	MD_KEY_CACHECONFIG_MEANCACHESIZE				= "DriverSpecific:CacheMeanSize";
	/** configured maximum cache size. */
	public static final String	MD_KEY_CACHECONFIG_MAXCACHESIZE					= "DriverSpecific:CacheMaximumSize";
	/** configured cache file path. */
	public static final String	MD_KEY_CACHECONFIG_CACHEFILE_PATH				= "DriverSpecific:CacheFilePath";
	/** configured cache file unique id. */
	public static final String	MD_KEY_CACHECONFIG_CACHEFILE_UNIIQUEID			= "DriverSpecific:CacheFileUniqueId";
	/** configured cache size limit action. */
	public static final String	MD_KEY_CACHECONFIG_CACHE_SIZELIMIT_ACTION		= "DriverSpecific:CacheSizeLimitAction";
	// --- Deprecated!!! ---
	/** configured mean cache size. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_CACHECONFIG_MEANCACHESIZE				= MD_KEY_CACHECONFIG_MEANCACHESIZE;
	/** configured maximum cache size. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_CACHECONFIG_MAXCACHESIZE					= MD_KEY_CACHECONFIG_MAXCACHESIZE;
	/** configured cache file path. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_CACHECONFIG_CACHEFILE_PATH				= MD_KEY_CACHECONFIG_CACHEFILE_PATH;
	/** configured cache file unique id. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_CACHECONFIG_CACHEFILE_UNIIQUEID			= MD_KEY_CACHECONFIG_CACHEFILE_UNIIQUEID;
	/** configured cache size limit action. */
	@Deprecated
	public static final String	MONITORABLE_LOGDATATAG_CACHECONFIG_CACHE_SIZELIMIT_ACTION		= MD_KEY_CACHECONFIG_CACHE_SIZELIMIT_ACTION;
	// ---

	// --- Defaults ---
	/** default for the mean cache size. */
	public static final long	MEAN_CACHE_SIZE_DEFAULT							= 1024L * 1024L * 10;
	/** default for the max cache size. */
	public static final long	MAX_CACHE_SIZE_DEFAULT							= 1024L * 1024L * 20;
	/** default for the cache size limit action. */
	public static final CacheSizeLimitAction	CACHE_SIZELIMIT_ACTION_DEFAULT	= CacheSizeLimitAction.DROP;
	// ---

	// --- Member Variables ---
	private long					m_lMeanCacheSize;
	/**
	 * Both sizes are always positive, because the setters replace zero or negative input with the
	 * defaults. The defaults are 1024 * 1024 * 10 = 10,485,760 for the mean size and 1024 * 1024 *
	 * 20 = 20,971,520 for the max size. Nothing ties the mean to the max; each setter checks only
	 * its own value.
	 */
	private long					m_lMaxCacheSize;
	private CacheSizeLimitAction	m_eCacheSizeLimitAction;
	private String					m_strCacheFileUniqueId;
	private String					m_strCacheFilePath;
	/**
	 * Set only by setCacheFileUniqueId and the copy constructors. equals relies on it, so a direct
	 * assignment of the id field has to keep the flag in step.
	 */
	private boolean					m_bCacheFileUniqueIdRandomGenerated				= false;
	// ---

	/**
	 * Default constructor.
	 */
	public CacheFileHelper()
	{
		// use the setters to drive default handling from one place.
		setMeanCacheSize(0);
		// Zero is not positive, so these setters store the defaults. The unique id and path are
		// not set here: the id stays null, the flag stays false and no id is generated.
		setMaxCacheSize(0);
		setCacheSizeLimitAction(null);
	}

	/**
	 * Copy constructor.
	 *
	 * @param source the other {@link CacheFileHelper} to copy.
	 */
	public CacheFileHelper(CacheFileHelper source)
	{
		this.setMeanCacheSize(source.getMeanCacheSize());
		this.setMaxCacheSize(source.getMaxCacheSize());
		this.setCacheSizeLimitAction(source.getCacheSizeLimitAction());
		// The id field is assigned directly instead of through the setter. The setter would
		// generate a new id for an undefined source id and reset the flag. Assigning directly
		// keeps the source's id and flag exactly, including a null id.
		m_bCacheFileUniqueIdRandomGenerated = source.getCacheFileUniqueIdRandomGenerated();
		m_strCacheFileUniqueId = source.getCacheFileUniqueId();
		this.setCacheFilePath(source.getCacheFilePath());
	}

	/**
	 * Constructs an instance of a {@link CacheFileHelper}.
	 *
	 * @param element the XML element which contains the caching configuration. <strong>May NOT be {@code null}!</strong>
	 */
	public CacheFileHelper(Element element, HasConstructionMessages constructionMessenger)
	{
		// mean cache size default
		this.setMeanCacheSize(XMLUtil.getLongSuffixedAttributeNS(element, Namespace.NULL, ATTR_MEAN_CACHE_SIZE, MEAN_CACHE_SIZE_DEFAULT));
		// max cache size default
		this.setMaxCacheSize(XMLUtil.getLongSuffixedAttributeNS(element, Namespace.NULL, ATTR_MAX_CACHE_SIZE, MAX_CACHE_SIZE_DEFAULT));
		// cache size limit action default
		this.setCacheSizeLimitAction(XMLUtil.getEnumAttributeNS(element, Namespace.NULL, ATTR_CACHE_SIZE_LIMIT_ACTION, CACHE_SIZELIMIT_ACTION_DEFAULT));
		// cache file unique id
		this.setCacheFileUniqueId(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CACHE_FILE_UNIQUE_ID));
		// cache path
		this.setCacheFilePath(XMLUtil.getAttributeNS(element, Namespace.NULL, ATTR_CACHE_FILESYSTEM_PATH));
	}

	/**
	 * Constructor.
	 *
	 * @param helper the other {@link CacheFileHelper} to copy.
	 * @param constructionMessenger collects messages when constructing an instance of this class. <strong>May NOT be {@code null}!</strong>
	 */
	public CacheFileHelper(CacheFileHelper helper, HasConstructionMessages constructionMessenger)
	{
		this.setMeanCacheSize(helper.getMeanCacheSize());
		this.setMaxCacheSize(helper.getMaxCacheSize());
		this.setCacheSizeLimitAction(helper.getCacheSizeLimitAction());
		// The id and flag are assigned directly, as in the copy constructor, so a null source id
		// stays null instead of being replaced with a new id marked as provided.
		m_strCacheFileUniqueId = helper.getCacheFileUniqueId();
		m_bCacheFileUniqueIdRandomGenerated = helper.getCacheFileUniqueIdRandomGenerated();
		this.setCacheFilePath(helper.getCacheFilePath());
	}

	/**
	 * @return the meanCacheSize
	 */
	public long getMeanCacheSize()
	{
		return m_lMeanCacheSize;
	}

	/**
	 * @param meanCacheSize the meanCacheSize to set
	 */
	public void setMeanCacheSize(long meanCacheSize)
	{
		// use the default when the value is not positive.
		m_lMeanCacheSize = (meanCacheSize > 0) ? meanCacheSize : MEAN_CACHE_SIZE_DEFAULT;
	}

	/**
	 * @return the maxCacheSize
	 */
	public long getMaxCacheSize()
	{
		return m_lMaxCacheSize;
	}

	/**
	 * @param maxCacheSize the maxCacheSize to set
	 */
	public void setMaxCacheSize(long maxCacheSize)
	{
		// use the default when the value is not positive.
		m_lMaxCacheSize = (maxCacheSize > 0) ? maxCacheSize : MAX_CACHE_SIZE_DEFAULT;
	}

	/**
	 * @return the cacheSizeLimitAction
	 */
	public CacheSizeLimitAction getCacheSizeLimitAction()
	{
		return m_eCacheSizeLimitAction;
	}

	/**
	 * @param cacheSizeLimitAction the cacheSizeLimitAction to set
	 */
	public void setCacheSizeLimitAction(CacheSizeLimitAction cacheSizeLimitAction)
	{
		// handle defaulting
		m_eCacheSizeLimitAction = (cacheSizeLimitAction != null) ? cacheSizeLimitAction
				: CACHE_SIZELIMIT_ACTION_DEFAULT;
	}

	/**
	 * @return the unique name of the file
	 */
	public String getCacheFileUniqueId()
	{
		return m_strCacheFileUniqueId;
	}

	/**
	 * @param name the string to be used to make the unique name of the cache file.
	 */
	public void setCacheFileUniqueId(String name)
	{
		// The flag is cleared first, so a provided id also clears a flag left from an earlier
		// generated id.
		m_bCacheFileUniqueIdRandomGenerated = false;
		m_strCacheFileUniqueId = name;

		// An undefined id is replaced with a time-based one and marked as generated.
		if (!StringUtil.isDefined(m_strCacheFileUniqueId))
		{
			m_strCacheFileUniqueId = RandomUtil.generateTimeBasedId(false);
			m_bCacheFileUniqueIdRandomGenerated = true;
		}
	}

	/**
	 * Indicates if the definition of the {@code CacheFileUniqueId} was randomly generated.
	 *
	 * @return {@code true} if the cache file unique identifier was randomly generated; {@code false} otherwise indicating that it was provided.
	 */
	public boolean getCacheFileUniqueIdRandomGenerated()
	{
		return m_bCacheFileUniqueIdRandomGenerated;
	}

	/**
	 * @return the cache file path string
	 */
	public String getCacheFilePath()
	{
		return m_strCacheFilePath;
	}

	/**
	 * @param filePath the string to the path of the cache file.
	 */
	public void setCacheFilePath(String filePath)
	{
		// Stored as given; null is allowed. getCacheFileDirectory and append treat an undefined
		// path as no path.
		m_strCacheFilePath = filePath;
	}

	/**
	 * Builds the directory that will hold the cache file.
	 *
	 * @return the {@link File} instance that is the directory for the cache file; it may be {@code null}.
	 * @throws CoreInitializationException in the case where the directory for the cache file cannot be created on the file system.
	 */
	public File getCacheFileDirectory() throws CoreInitializationException
	{
		// Stays null when no path is set, so callers must handle a null directory.
		File fileCacheFileDirectory = null;
		if (StringUtil.isDefined(getCacheFilePath()))
		{
			fileCacheFileDirectory = new File(getCacheFilePath());

			// isDirectory is tested first because mkdirs returns false for a directory that
			// already exists. If the path names an existing regular file, both tests fail and the
			// exception is thrown.
			if (!fileCacheFileDirectory.isDirectory() && (!fileCacheFileDirectory.mkdirs()))
			{
				throw new CoreInitializationException(new LoggableMessage("Unable to create directories in cache file path " + getCacheFilePath(), Level.SEVERE));
			}
		}
		return fileCacheFileDirectory;
	}

	// --- validation items ---

	/**
	 * the validation definitions used by the Cache File Helper, these items define the attributes in the configuration.
	 */
	private static final Collection<? extends ValidationItem> VALIDATION_DEFINITIONS = CollectionUtil.finalCollection(new AttrDefItem[] {
			// cache path.
			new AttrDefString(ATTR_CACHE_FILESYSTEM_PATH, Required.REQUIRED),
			// id/name of cache file.
			new AttrDefString(ATTR_CACHE_FILE_UNIQUE_ID),
			// mean cache size.
			new AttrDefLong(ATTR_MEAN_CACHE_SIZE, 1L, Long.MAX_VALUE).allowSuffix().isByteCount().defaultValue(MEAN_CACHE_SIZE_DEFAULT),
			// max cache size.
			new AttrDefLong(ATTR_MAX_CACHE_SIZE, 1L, Long.MAX_VALUE).allowSuffix().isByteCount().defaultValue(MAX_CACHE_SIZE_DEFAULT),
			// cache size limit action.
			new AttrDefEnum<>(ATTR_CACHE_SIZE_LIMIT_ACTION, CacheSizeLimitAction.DROP).defaultValue(CACHE_SIZELIMIT_ACTION_DEFAULT) });

	/**
	 * Adds the shared definitions to the caller's collection and returns that same collection. A
	 * null argument is returned unchanged.
	 */
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> rVli)
	{
		if (rVli != null) {
			rVli.addAll(VALIDATION_DEFINITIONS);
		}
		return rVli;
	}

	// --- implementation of the CanAppend<E> interface ---

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation will add the following Elements:
	 * <ul>
	 * <li>--none--</li>
	 * </ul>
	 *
	 * @see #getValidationItems(Collection)
	 */
	@Override
	public Element append(Node parentNode)
	{
		Element rel = null;
		// Only element nodes receive attributes. Any other node type gets nothing written, and
		// null is returned.
		if (parentNode.getNodeType() == Node.ELEMENT_NODE) {
			rel = (Element) parentNode;
			// attributes
			// cache file path
			if (StringUtil.isDefined(getCacheFilePath())) {
				XMLUtil.setAttributeNS(rel, Namespace.NULL, ATTR_CACHE_FILESYSTEM_PATH, getCacheFilePath());
			}
			// id/name
			if (StringUtil.isDefined(getCacheFileUniqueId())) {
				// A generated id is written as well. A helper rebuilt from this XML gets the same
				// id, but with the generated flag false.
				XMLUtil.setAttributeNS(rel, Namespace.NULL, ATTR_CACHE_FILE_UNIQUE_ID, getCacheFileUniqueId());
			}
			// mean cache size
			XMLUtil.setSuffixedAttributeNS(rel, Namespace.NULL, ATTR_MEAN_CACHE_SIZE, getMeanCacheSize());
			// max cache size
			XMLUtil.setSuffixedAttributeNS(rel, Namespace.NULL, ATTR_MAX_CACHE_SIZE, getMaxCacheSize());
			// cache size limit action
			XMLUtil.setAttributeNS(rel, Namespace.NULL, ATTR_CACHE_SIZE_LIMIT_ACTION, getCacheSizeLimitAction());
		} // else, return null
		return rel;
	}

	/**
	 * Populates the monitor data with the values from this instance.
	 *
	 * @param monitorData the data which will have the settings from this {@link CacheFileHelper} appended to it.
	 */
	public void populateMonitorData(Map<String, Object> monitorData)
	{
		// configuration
		monitorData.put(MD_KEY_CACHECONFIG_MEANCACHESIZE, getMeanCacheSize());
		// These keys spell out the "DriverSpecific:" text literally rather than using
		// HasMonitorData.MD_DRIVER_SPECIFIC_PREFIX. A change to that prefix does not reach them.
		monitorData.put(MD_KEY_CACHECONFIG_MAXCACHESIZE, getMaxCacheSize());
		monitorData.put(MD_KEY_CACHECONFIG_CACHEFILE_PATH, getCacheFilePath());
		monitorData.put(MD_KEY_CACHECONFIG_CACHEFILE_UNIIQUEID, getCacheFileUniqueId());
		// The limit action cannot be null here. Every constructor passes it through
		// setCacheSizeLimitAction, which substitutes DROP for null.
		monitorData.put(MD_KEY_CACHECONFIG_CACHE_SIZELIMIT_ACTION, getCacheSizeLimitAction().toXml());
	}

	// --- Override methods ---

	@Override
	public int hashCode()
	{
		// Leaves out the unique id, which equals does not always compare by value. The order of the
		// hash calls affects the resulting value.
		int nHashCode = 0;
		nHashCode = HashCodeUtil.hash(nHashCode, getMeanCacheSize());
		nHashCode = HashCodeUtil.hash(nHashCode, getMaxCacheSize());
		nHashCode = HashCodeUtil.hash(nHashCode, getCacheFilePath());
		nHashCode = HashCodeUtil.hash(nHashCode, getCacheSizeLimitAction());
		return nHashCode;
	}

	/**
	 * Two generated ids count as equal whatever their values, so helpers that differ only in
	 * generated ids are equal. A provided id is compared by value, including against a generated
	 * one.
	 */
	private boolean uniqueIdEquals(CacheFileHelper anotherHelper)
	{
		// if both ids are randomly generated,
		// then they are considered equal
		if (this.getCacheFileUniqueIdRandomGenerated() && anotherHelper.getCacheFileUniqueIdRandomGenerated())
		{
			return true;
		}

		// otherwise, check the actual ids to see if they are equals/.
		return StringUtil.areReferencesEqual(this.getCacheFileUniqueId(), anotherHelper.getCacheFileUniqueId());
	}

	/**
	 * @param o the object to check for equals to {@link CacheFileHelper}
	 * @return {@code true} if the object is equals to this {@link CacheFileHelper}
	 */
	@Override
	public boolean equals(Object o)
	{
		boolean bEquals = false;
		if (this == o)
		{
			bEquals = true;
		}
		else if (o instanceof CacheFileHelper)
		{
			CacheFileHelper anotherHelper = (CacheFileHelper) o;
			// The limit action is compared by identity. The path and the id go through StringUtil
			// and uniqueIdEquals instead.
			bEquals = (getMeanCacheSize() == anotherHelper.getMeanCacheSize())
					&& (getMaxCacheSize() == anotherHelper.getMaxCacheSize())
					&& StringUtil.areReferencesEqual(getCacheFilePath(), anotherHelper.getCacheFilePath())
					&& uniqueIdEquals(anotherHelper)
					&& (getCacheSizeLimitAction() == anotherHelper.getCacheSizeLimitAction());
		}

		return bEquals;
	}

	@Override
	public StringBuilder buildString(StringBuilder sb, int level)
	{
		StringUtil.toStringSize(sb, "Mean cache size", getMeanCacheSize(), level);
		StringUtil.toStringSize(sb, "Maximum cache size", getMaxCacheSize(), level);
		StringUtil.toString(sb, "Cache file path", getCacheFilePath(), level);
		StringUtil.toString(sb, "Cache file unique identifier", getCacheFileUniqueId(), level);
		StringUtil.toString(sb, "Cache size limit action", getCacheSizeLimitAction(), level);
		return sb;
	}

	/**
	 * Final, so a subclass can change the text only through buildString.
	 */
	@Override
	public final String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
