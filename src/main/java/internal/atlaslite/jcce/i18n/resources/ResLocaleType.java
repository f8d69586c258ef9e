package internal.atlaslite.jcce.i18n.resources;

import java.util.Locale;

/**
 * Tells which locale a bundle is looked up in: the one asked for, its language only, the system
 * default, none (the bundle without a locale suffix), or a fixed locale.
 */
public class ResLocaleType
{
    public static final ResLocaleType SPECIFIED = new ResLocaleType("SPECIFIED", null);
    public static final ResLocaleType SPECIFIED_LANGUAGE_ONLY = new ResLocaleType("SPECIFIED_LANGUAGE_ONLY", null);
    public static final ResLocaleType SYSTEM_DEFAULT = new ResLocaleType("SYSTEM_DEFAULT", null);
    public static final ResLocaleType NO_LOCALE = new ResLocaleType("NO_LOCALE", null);

    private final String m_name;
    private final Locale m_fixedLocale;

    /**
     * @param fixedLocale The locale always used for this type.
     */
    public ResLocaleType(final Locale fixedLocale)
    {
        this(String.valueOf(fixedLocale), fixedLocale);
    }

    private ResLocaleType(final String name, final Locale fixedLocale)
    {
        m_name = name;
        m_fixedLocale = fixedLocale;
    }

    /**
     * @return True if this type names a fixed locale.
     */
    public boolean isFixedLocale()
    {
        return (null != m_fixedLocale);
    }

    /**
     * @return The fixed locale, or null.
     */
    public Locale getFixedLocale()
    {
        return m_fixedLocale;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
