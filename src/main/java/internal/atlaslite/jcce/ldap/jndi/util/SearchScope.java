package internal.atlaslite.jcce.ldap.jndi.util;

import javax.naming.directory.SearchControls;

/**
 * The LDAP search scopes, numbered as {@link SearchControls} numbers them.
 */
public enum SearchScope
{
    OBJECT(SearchControls.OBJECT_SCOPE, "base"),
    ONE_LEVEL(SearchControls.ONELEVEL_SCOPE, "one"),
    SUBTREE(SearchControls.SUBTREE_SCOPE, "sub");

    private final int m_number;

    private final String m_xml;

    private SearchScope(final int number, final String xml)
    {
        m_number = number;
        m_xml = xml;
    }

    /**
     * @param number a SearchControls scope constant
     * @return the scope
     * @throws IllegalArgumentException for any other number
     */
    public static SearchScope fromNumber(final int number)
    {
        for(SearchScope scope : values())
            if(scope.m_number == number)
                return scope;
        throw new IllegalArgumentException("Unknown search scope: " + number);
    }

    /**
     * @return the scope's name in LDAP URL form: base, one or sub
     */
    public String toXml()
    {
        return m_xml;
    }
}
