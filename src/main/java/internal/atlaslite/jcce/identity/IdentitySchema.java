package internal.atlaslite.jcce.identity;

import java.util.Collection;
import java.util.Collections;

/**
 * What a directory offers for identities: its user object class and the attributes a user can hold.
 */
public class IdentitySchema
{
    private final String m_userClassName;

    private final Collection<String> m_userAttributeNames;

    /**
     * @param userClassName the object class of users
     * @param userAttributeNames the attributes that class (with its superclasses) requires or allows
     */
    public IdentitySchema(final String userClassName, final Collection<String> userAttributeNames)
    {
        m_userClassName = userClassName;
        m_userAttributeNames = Collections.unmodifiableCollection(userAttributeNames);
    }

    public String getUserClassName()
    {
        return m_userClassName;
    }

    public Collection<String> getUserAttributeNames()
    {
        return m_userAttributeNames;
    }
}
