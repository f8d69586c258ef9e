/*
 * Holds an identifier and a display name fixed at construction, and renders them as a loggable
 * name, an indented dump, and a string that is that dump at indent zero. All three read through
 * the getters, so a subclass that overrides a getter changes every output.
 */
package internal.atlaslite.jcce;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.util.StringUtil;

/**
 * An identifier and a display name, for objects that appear in logs, audits and monitoring.
 */
public class CoreIdentifiers implements HasId, HasLoggableName, HasBuildString
{
    private final String m_id;

    private final String m_displayName;

    /**
     * @param id the identifier
     * @param displayName the name shown to people
     */
    public CoreIdentifiers(final String id, final String displayName)
    {
        m_id = id;
        m_displayName = displayName;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    @Override
    public String getLoggableName()
    {
        // Display name first, id in parentheses: display name "Payroll" and id "p1" give "Payroll
        // (p1)"; a null part prints as "null".
        return getDisplayName() + " (" + getId() + ')';
    }

    @Override
    public StringBuilder buildString(final StringBuilder sb, final int indent)
    {
        StringUtil.toStringSimpleClass(sb, this, indent);
        StringUtil.toString(sb, "Id", getId(), indent + 1);
        StringUtil.toString(sb, "Display name", getDisplayName(), indent + 1);
        return sb;
    }

    @Override
    public String toString()
    {
        return buildString(new StringBuilder(), 0).toString();
    }
}
