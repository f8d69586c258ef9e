package internal.atlaslite.jcce.i18n.resources;

/**
 * Maps a resource key to the resource descriptor whose bundles hold it.
 */
@FunctionalInterface
public interface IResourceKeyResolver
{
    /**
     * @param key The resource key.
     * @return The descriptor for the key, an EmptyResDesc to record the key as unmappable,
     *          or null.
     */
    ResDesc resolve(String key);
}
