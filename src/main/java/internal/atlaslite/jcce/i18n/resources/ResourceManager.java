/*
 * Resolves localized strings for resource keys through one shared instance that lazily creates a
 * ResourceGroup per group id and caches it in a map guarded by a read/write lock. A lookup walks
 * the descriptor's locale types in order, turns each into a concrete locale (or none) and asks the
 * group, first with the full key and then with its tag postfix. The first non-null result wins;
 * otherwise the key is recorded as unmappable in the shared ResourceMonitor, which keeps per-group
 * diagnostics under its own lock. Static helpers split keys at their first dot and join group ids
 * with colons.
 */
package internal.atlaslite.jcce.i18n.resources;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.logging.SystemLogger;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ResourceManager implements HasBuildString
{
  /**
   * List of standard locale types for the default resource bundles.
   */
  private static final Collection<? extends ResLocaleType> STANDARD_LOCALE_TYPE =
      CollectionUtil.finalCollection(ResLocaleType.SPECIFIED, ResLocaleType.SPECIFIED_LANGUAGE_ONLY,
                                     ResLocaleType.SYSTEM_DEFAULT, new ResLocaleType(Locale.US),
                                     new ResLocaleType(Locale.ENGLISH));

  /**
   * Created eagerly at class load; the private constructor makes this the only instance.
   */
  private static final ResourceManager INSTANCE = new ResourceManager();

  /**
   * Guards only the group map; calls into a ResourceGroup run after the lock is released.
   */
  private final ReadWriteLock m_lock;
  /**
   * Keyed by descriptor group id, and the diagnostic getters below use the resource root as the
   * same key. Entries are created lazily by isLocaleSupported and getString and dropped by unload.
   */
  private final Map<String, ResourceGroup> m_resourceGroups;
  /**
   * One monitor for all groups, recording unmappable keys (without duplicates) and bundle loads
   * per group id.
   */
  private final ResourceMonitor m_resourceMonitor;

  public static ResourceManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * Hidden Constructor
   */
  private ResourceManager()
  {
    m_lock = new ReadWriteLock();

    m_resourceGroups = new HashMap<>();
    m_resourceMonitor = new ResourceMonitor();
  }

  protected ReadWriteLock getLock()
  {
    return m_lock;
  }

  /**
   * The next lookup for this root builds a fresh group; data held by the monitor is not cleared
   * here.
   */
  public void unload(final String p_resourceRoot)
  {
    try (ReadWriteLock.LockState lockState = getLock().lockForWrite()) {
      m_resourceGroups.remove(p_resourceRoot);
    }
  }

  /**
   * Returns list of standard locale type for the default resource bundles.
   * 
   * @return List of standard locale types
   */
  public static Collection<? extends ResLocaleType> getStandardLocaleType()
  {
    return STANDARD_LOCALE_TYPE;
  }

  /**
   * Returns true if the locale is supported by the resource group of the descriptor.
   * 
   * @param p_resDesc Group resource string descriptor
   * @param p_locale Requested locale
   * 
   * @return true if supported
   */
  public boolean isLocaleSupported(final ResDesc p_resDesc, final Locale p_locale)
  {
    // instanceof is false for null, so a null descriptor falls through to the null check below.
    if (p_resDesc instanceof EmptyResDesc) {
      return false;
    }

    if ((null == p_resDesc) || (null == p_locale)) {
      return false;
    }

    // Read under the read lock, then create outside it and re-check under the write lock: if
    // another thread inserted a group meanwhile, that one is reused and ours discarded, so each id
    // maps to one group.
    ResourceGroup resGroup = null;
    try (ReadWriteLock.LockState lockState = getLock().lockForRead()) {
      resGroup = m_resourceGroups.get(p_resDesc.getGroupId());
    }

    if (null == resGroup) {
      resGroup = new ResourceGroup(p_resDesc.getGroupId());

      try (ReadWriteLock.LockState lockState = getLock().lockForWrite()) {
        if (!m_resourceGroups.containsKey(p_resDesc.getGroupId())) {
          m_resourceGroups.put(p_resDesc.getGroupId(), resGroup);
        } else {
          resGroup = m_resourceGroups.get(p_resDesc.getGroupId());
        }
      }
    }

    Locale resLocale = null;

    // Only the first two locale types set a locale here; any other type keeps the locale from the
    // previous step, or is skipped while none has been set yet.
    for (ResLocaleType resLocaleType : p_resDesc.getLocaleTypes()) {
      if (resLocaleType == ResLocaleType.SPECIFIED) {
        resLocale = p_locale;
      } else if (resLocaleType == ResLocaleType.SPECIFIED_LANGUAGE_ONLY) {
        // For example de_CH becomes de.
        resLocale = new Locale(p_locale.getLanguage());
      }

      if (null != resLocale) {
        if (resGroup.isLocaleSupported(m_resourceMonitor, p_resDesc, resLocale)) {
          return true;
        }
      }
    }
    return false;
  }

  public String getString(final IResourceKeyResolver p_resourceKeyResolver, final String p_key)
  {
    // The null locale is replaced with Locale.getDefault() in the final overload.
    return getString(p_resourceKeyResolver, p_key, (Locale) null);
  }

  public String getString(final IResourceKeyResolver p_resourceKeyResolver, final String p_key,
                          final Locale p_resLocale)
  {
    return getString(p_resourceKeyResolver, p_key, p_resLocale, (String[]) null);
  }

  public String getString(final IResourceKeyResolver p_resourceKeyResolver, final String p_key,
                          final String... p_replacement)
  {
    return getString(p_resourceKeyResolver, p_key, Locale.getDefault(), p_replacement);
  }

  public String getString(final IResourceKeyResolver p_resourceKeyResolver, final String p_key,
                          final Locale p_resLocale, final String... p_replacement)
  {
    // A key the resolver cannot map yields null without being recorded as unmappable.
    ResDesc resDesc = p_resourceKeyResolver.resolve(p_key);
    if (null != resDesc) {
      return getString(resDesc, p_key, p_resLocale, p_replacement);
    }
    return null;
  }

  public String getString(final ResDesc p_resDesc, final String p_key)
  {
    return getString(p_resDesc, p_key, Locale.getDefault(), (String[]) null);
  }

  public String getString(final ResDesc p_resDesc, final String p_key, final Locale p_resLocale)
  {
    return getString(p_resDesc, p_key, p_resLocale, (String[]) null);
  }

  public String getString(final ResDesc p_resDesc, final String p_key,
                          final String... p_replacement)
  {
    return getString(p_resDesc, p_key, Locale.getDefault(), p_replacement);
  }

  /**
   * Get the translated string for the key.
   * 
   * @param p_resDesc Group resource string descriptor
   * @param p_key Resource key
   * @param p_resLocale Locale to use
   * @param p_replacement Replacement values for the string (Optional)
   * 
   * @return Translated string
   */
  public String getString(final ResDesc p_resDesc, final String p_key, Locale p_resLocale,
                          final String... p_replacement)
  {
    // An empty descriptor is recorded as unmappable; the monitor ignores it if its group id is not
    // defined.
    if (p_resDesc instanceof EmptyResDesc) {
      m_resourceMonitor.putUnmappableResourceKey(p_resDesc.getGroupId(), p_key);
      return null;
    }

    if (p_resDesc == null) {
      return null;
    }

    // Needed because SPECIFIED_LANGUAGE_ONLY calls getLanguage() on this locale.
    if (null == p_resLocale) {
      p_resLocale = Locale.getDefault();
    }

    ResourceGroup resGroup = null;
    try (ReadWriteLock.LockState lockState = getLock().lockForRead()) {
      resGroup = m_resourceGroups.get(p_resDesc.getGroupId());
    }

    if (null == resGroup) {
      resGroup = new ResourceGroup(p_resDesc.getGroupId());

      try (ReadWriteLock.LockState lockState = getLock().lockForWrite()) {
        if (!m_resourceGroups.containsKey(p_resDesc.getGroupId())) {
          m_resourceGroups.put(p_resDesc.getGroupId(), resGroup);
        } else {
          resGroup = m_resourceGroups.get(p_resDesc.getGroupId());
        }
      }
    }

    Locale resLocale = null;
    String resStr = null;
    // Computed once and used as the fallback key for every locale tried.
    String keyPostfixString = p_resDesc.getTagPostfix(p_key);

    // For each locale the full key is tried before the postfix. Example: types [SPECIFIED,
    // NO_LOCALE] with fr_FR try key/fr_FR, postfix/fr_FR, key/no locale, postfix/no locale. A
    // non-fixed type not matched here keeps the previous locale.
    for (ResLocaleType resLocaleType : p_resDesc.getLocaleTypes()) {
      if (resLocaleType == ResLocaleType.SPECIFIED) {
        resLocale = p_resLocale;
      } else if (resLocaleType == ResLocaleType.SPECIFIED_LANGUAGE_ONLY) {
        resLocale = new Locale(p_resLocale.getLanguage());
      } else if (resLocaleType == ResLocaleType.SYSTEM_DEFAULT) {
        resLocale = Locale.getDefault();
      } else if (resLocaleType == ResLocaleType.NO_LOCALE) {
        resLocale = null;
      } else if (resLocaleType.isFixedLocale()) {
        resLocale = resLocaleType.getFixedLocale();
      }

      resStr = resGroup.getString(m_resourceMonitor, p_resDesc, p_key, resLocale, p_replacement);
      if (null == resStr) {
        // try to resolve only with tag postfix
        resStr = resGroup.getString(m_resourceMonitor, p_resDesc, keyPostfixString, resLocale,
                                    p_replacement);
      }
      if (null != resStr) {
        return resStr;
      }
    }

    // Reached when every locale type failed or the descriptor lists none.
    m_resourceMonitor.putUnmappableResourceKey(p_resDesc.getGroupId(), p_key);
    return null;
  }

  public boolean existsString(final IResourceKeyResolver p_resourceKeyResolver, final String p_key,
                              final Locale p_resLocale, final String... p_replacement)
  {
    // A key the resolver cannot map passes a null descriptor on, which getString answers with
    // null, so the result is false.
    return existsString(p_resourceKeyResolver.resolve(p_key), p_key, p_resLocale, p_replacement);
  }

  /**
   * Exists the string with the given resource key?
   * 
   * @param p_resDesc Group resource string descriptor
   * @param p_key Resource key
   * @param p_resLocale Locale to use
   * @param p_replacement Replacement values for the string (Optional)
   * @return true if the string was found
   */
  public boolean existsString(final ResDesc p_resDesc, final String p_key, final Locale p_resLocale,
                              final String... p_replacement)
  {
    // Goes through the full lookup, so a miss also records the key as unmappable.
    return StringUtil.isDefined(getString(p_resDesc, p_key, p_resLocale, p_replacement));
  }

  /**
   * Splits at the first dot into prefix and remainder, always returning two elements and logging a
   * warning for malformed keys. Examples: "app.title.main" gives "app" and "title.main"; "abc" and
   * ".x" give an empty prefix and the whole key; "app." gives "app" and an empty remainder.
   */
  private static String[] getKeyParts(final String fullResourceKey)
  {
    final String[] keyParts = new String[2];

    // Null or undefined input yields two empty parts rather than an exception.
    if (!StringUtil.isDefined(fullResourceKey)) {
      SystemLogger.getLogger().logWarning("Invalid resource key: Null or empty string.");
      keyParts[KEYPART_PREFIX_IDX] = "";
      keyParts[KEYPART_NONUNIQUEKEY_IDX] = "";
      return keyParts;
    }

    final int i = fullResourceKey.indexOf(".");
    if ((-1 == i) || (0 == i)) {
      SystemLogger.getLogger().logWarning("Invalid resource key: " + fullResourceKey +
                                          ". No prefix.");
      keyParts[KEYPART_PREFIX_IDX] = "";
      keyParts[KEYPART_NONUNIQUEKEY_IDX] = fullResourceKey;
    } else if (i == (fullResourceKey.length() - 1)) {
      SystemLogger.getLogger().logWarning("Invalid resource key: " + fullResourceKey +
                                          ". No non-unique key.");
      keyParts[KEYPART_PREFIX_IDX] = fullResourceKey.substring(0, i);
      keyParts[KEYPART_NONUNIQUEKEY_IDX] = "";
    } else {
      keyParts[KEYPART_PREFIX_IDX] = fullResourceKey.substring(0, i);
      keyParts[KEYPART_NONUNIQUEKEY_IDX] = fullResourceKey.substring(i + 1);
    }

    return keyParts;
  }

  public static String getKeyPrefix(final String fullResourceKey)
  {
    return getKeyParts(fullResourceKey)[KEYPART_PREFIX_IDX];
  }

  public static String getNonUniqueKey(final String fullResourceKey)
  {
    return getKeyParts(fullResourceKey)[KEYPART_NONUNIQUEKEY_IDX];
  }

  /**
   * Slot positions in the array built by getKeyParts.
   */
  private static final int KEYPART_PREFIX_IDX = 0;
  private static final int KEYPART_NONUNIQUEKEY_IDX = 1;

  private static final String RESOURCE_GROUP_ID_SEPARATOR = ":";

  /**
   * Example: ("app", "msgs", "ui") gives "app:msgs:ui"; an undefined category gives "app:msgs".
   */
  public static String buildResourceGroupId(final String applicationId, final String name,
                                            final String category)
  {
    final StringBuilder sb = new StringBuilder(applicationId).append(RESOURCE_GROUP_ID_SEPARATOR)
        .append(name);
    if (StringUtil.isDefined(category)) {
      sb.append(RESOURCE_GROUP_ID_SEPARATOR).append(category);
    }

    return sb.toString();
  }

  /**
   * Same result as the three-argument form with an undefined category.
   */
  public static String buildResourceGroupId(final String applicationId, final String resourceName)
  {
    return new StringBuilder(applicationId).append(RESOURCE_GROUP_ID_SEPARATOR)
        .append(resourceName).toString();
  }

  @Override
  public StringBuilder buildString(final StringBuilder p_sb, final int p_indentLevel)
  {
    StringUtil.label(p_sb, "Resource Manager", p_indentLevel);

    // Iterating under the read lock keeps writers from changing the map mid-loop; groups are
    // written one indent level deeper than the label.
    try (ReadWriteLock.LockState lockState = getLock().lockForRead()) {
      for (ResourceGroup resGroup : m_resourceGroups.values()) {
        StringUtil.toString(p_sb, resGroup, p_indentLevel + 1);
      }
    }

    return p_sb;
  }

  @Override
  public final String toString()
  {
    // 512 is only the starting capacity; the builder grows as needed.
    return buildString(new StringBuilder(512), 0).toString();
  }

  public String toString(final int p_indentLevel)
  {
    return buildString(new StringBuilder(512), p_indentLevel).toString();
  }

  /**
   * Get the unmappable resource keys.
   * 
   * @return Collection of unmappable resource keys
   */
  public Collection<String> getUnmappableResourceKeys(final String p_resourceRoot)
  {
    // The resource root is used as the monitor's group id.
    return m_resourceMonitor.getUnmappableResourceKeys(p_resourceRoot);
  }

  /**
   * Reset the unmappable resource keys.
   */
  public void resetUnmappableResourceKeys(final String p_resourceRoot)
  {
    m_resourceMonitor.resetUnmappableResourceKeys(p_resourceRoot);
  }

  /**
   * Get the resource bundle load info.
   * 
   * @param p_resourceRoot Root of resources
   *
   * @return Collection of resource bundles
   */
  public Collection<ResourceMonitorBundleLoad> getBundleLoads(final String p_resourceRoot)
  {
    return m_resourceMonitor.getBundleLoads(p_resourceRoot);
  }

  /**
   * Reset the resource bundle load info.
   * 
   * @param p_resourceRoot Root of resources
   */
  public void resetBundleLoads(final String p_resourceRoot)
  {
    m_resourceMonitor.resetBundleLoads(p_resourceRoot);
  }

  /**
   * Get the loaded resources.
   *
   * @param p_resourceRoot Root of resources
   * 
   * @return Collection of resources
   */
  public Collection<String> getLoadedResources(final String p_resourceRoot)
  {
    // Lookup only: unlike getString this never creates a group, so an unknown root yields an empty
    // list.
    ResourceGroup resGroup = null;
    try (ReadWriteLock.LockState lockState = getLock().lockForRead()) {
      resGroup = m_resourceGroups.get(p_resourceRoot);
    }

    if (null != resGroup) {
      return resGroup.getLoadedResources();
    }

    return Collections.emptyList();
  }

  /**
   * Get the resources that could not be loaded.
   *
   * @param p_resourceRoot Root of resources
   * 
   * @return Collection of resources
   */
  public Collection<String> getUnloadableResources(final String p_resourceRoot)
  {
    // Same lookup as getLoadedResources, returning an empty list for an unknown root.
    ResourceGroup resGroup = null;
    try (ReadWriteLock.LockState lockState = getLock().lockForRead()) {
      resGroup = m_resourceGroups.get(p_resourceRoot);
    }

    if (null != resGroup) {
      return resGroup.getUnloadableResources();
    }

    return Collections.emptyList();
  }
}
