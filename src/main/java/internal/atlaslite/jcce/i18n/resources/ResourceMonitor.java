package internal.atlaslite.jcce.i18n.resources;

import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Records, per group id, which bundles were loaded and which keys could not be resolved. It uses
 * its own lock, independent of the ResourceManager lock.
 */
class ResourceMonitor
{
  private final ReadWriteLock m_lock;
  private final Map<String, Collection<ResourceMonitorBundleLoad>> m_resourceBundleLoads;
  private final Map<String, Collection<String>> m_unmappableResourceKeys;

  ResourceMonitor()
  {
    m_lock = new ReadWriteLock();

    m_resourceBundleLoads = new HashMap<>();
    m_unmappableResourceKeys = new HashMap<>();
  }

  protected ReadWriteLock getLock()
  {
    return m_lock;
  }

  /**
   * Add a resource bundle load info.
   * 
   * @param p_groupId Group id
   * @param p_info Resource bundle load info
   */
  void putBundleLoad(final String p_groupId, final ResourceMonitorBundleLoad p_info)
  {
    // An undefined group id or null info is dropped without notice.
    if (StringUtil.isDefined(p_groupId) && (null != p_info)) {
      try (ReadWriteLock.LockState lockState = getLock().lockForWrite()) {
        Collection<ResourceMonitorBundleLoad> infos = m_resourceBundleLoads.get(p_groupId);
        if (null == infos) {
          infos = new ArrayList<>();

          m_resourceBundleLoads.put(p_groupId, infos);
        }

        // Every load is appended in call order, duplicates included. The list grows until
        // resetBundleLoads is called.
        infos.add(p_info);
      }
    }
  }

  /**
   * Get the resource bundle load info.
   * 
   * @param p_groupId Group id
   * 
   * @return Collection of resource bundles
   */
  Collection<ResourceMonitorBundleLoad> getBundleLoads(final String p_groupId)
  {
    if (StringUtil.isDefined(p_groupId)) {
      try (ReadWriteLock.LockState lockState = getLock().lockForRead()) {
        final Collection<ResourceMonitorBundleLoad> infos = m_resourceBundleLoads.get(p_groupId);
        if (null != infos) {
          // Returns a copy so callers can iterate after the lock is released without seeing later
          // additions.
          return new ArrayList<>(infos);
        }
      }
    }

    return Collections.emptyList();
  }

  /**
   * Add an unmappable resource key.
   * 
   * @param p_groupId Group id
   * @param p_key Resource key
   */
  void putUnmappableResourceKey(final String p_groupId, final String p_key)
  {
    // An undefined group id or key is ignored, so an empty key is never recorded.
    if (StringUtil.isDefined(p_groupId) && StringUtil.isDefined(p_key)) {
      try (ReadWriteLock.LockState lockState = getLock().lockForWrite()) {
        Collection<String> resourceKeys = m_unmappableResourceKeys.get(p_groupId);
        if (null == resourceKeys) {
          resourceKeys = new ArrayList<>();

          m_unmappableResourceKeys.put(p_groupId, resourceKeys);
        }

        // Each key is kept once per group. The contains check is a linear scan of the list.
        if (!resourceKeys.contains(p_key)) {
          resourceKeys.add(p_key);
        }
      }
    }
  }

  /**
   * Get the unmappable resource keys.
   *
   * @param p_groupId Group id
   * 
   * @return Collection of unmappable resource keys
   */
  Collection<String> getUnmappableResourceKeys(final String p_groupId)
  {
    if (StringUtil.isDefined(p_groupId)) {
      try (ReadWriteLock.LockState lockState = getLock().lockForRead()) {
        final Collection<String> resourceKeys = m_unmappableResourceKeys.get(p_groupId);
        if (null != resourceKeys) {
          // Returns a copy, taken under the read lock, for the same reason as getBundleLoads.
          return new ArrayList<>(resourceKeys);
        }
      }
    }

    return Collections.emptyList();
  }

  /**
   * Reset the unmappable resource keys.
   * 
   * @param p_groupId Group id
   */
  public void resetUnmappableResourceKeys(final String p_groupId)
  {
    // Removes the whole entry; the next put creates a new list.
    if (StringUtil.isDefined(p_groupId)) {
      try (ReadWriteLock.LockState lockState = getLock().lockForWrite()) {
        m_unmappableResourceKeys.remove(p_groupId);
      }
    }
  }

  /**
   * Reset the resource monitor bundle loads.
   * 
   * @param p_groupId Group id
   */
  public void resetBundleLoads(final String p_groupId)
  {
    if (StringUtil.isDefined(p_groupId)) {
      try (ReadWriteLock.LockState lockState = getLock().lockForWrite()) {
        m_resourceBundleLoads.remove(p_groupId);
      }
    }
  }
}
