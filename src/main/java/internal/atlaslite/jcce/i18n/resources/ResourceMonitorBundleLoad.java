package internal.atlaslite.jcce.i18n.resources;

/**
 * One attempt to load a resource bundle: where from, how, and whether it succeeded.
 */
public class ResourceMonitorBundleLoad
{
    /**
     * Where a bundle is loaded from.
     */
    public enum eLoadType
    {
        CLASSPATH,
        FILE
    }

    private final String m_location;
    private final eLoadType m_loadType;
    private final boolean m_success;

    /**
     * @param location The class-path name or absolute file path tried.
     * @param loadType Where the bundle was looked for.
     * @param success  True if the bundle was loaded.
     */
    public ResourceMonitorBundleLoad(final String location, final eLoadType loadType, final boolean success)
    {
        m_location = location;
        m_loadType = loadType;
        m_success = success;
    }

    public String getLocation()
    {
        return m_location;
    }

    public eLoadType getLoadType()
    {
        return m_loadType;
    }

    public boolean isSuccess()
    {
        return m_success;
    }
}
