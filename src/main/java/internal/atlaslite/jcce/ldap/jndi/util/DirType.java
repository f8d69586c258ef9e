package internal.atlaslite.jcce.ldap.jndi.util;

/**
 * The kind of LDAP directory a store talks to; it chooses the store's directory plugin.
 */
public enum DirType
{
    EDIR,
    ACTIVE_DIRECTORY,
    IPLANET,
    /** A directory served by a plugin the caller supplies. */
    CUSTOM
}
