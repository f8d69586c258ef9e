package internal.atlaslite.jcce.i18n.resources;

import java.util.Collections;

/**
 * A resource descriptor without bundles. ResourceManager resolves no string through it and
 * records each key asked for as unmappable under its group id.
 */
public class EmptyResDesc
    extends ResDesc
{
    /**
     * @param groupId The group id the unmappable keys are recorded under; also the tag prefix.
     * @throws IllegalArgumentException if the group id is null or empty.
     */
    public EmptyResDesc(final String groupId)
        throws IllegalArgumentException
    {
        super(groupId, groupId, Collections.<ResBundleDesc>emptyList());
    }
}
