package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.identity.IdentitySchema;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.HexUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * What a {@link JNDIStore} asks of the type of directory it talks to: attribute and class names,
 * the login policy, the naming of bind failures, the store identifier, the identity schema, effective
 * rights and account creation. The defaults suit a generic LDAP v3 directory; a directory type
 * overrides what differs.
 * <p>
 * Effective rights values use these bits: entry rights browse 0x1, add 0x2, delete 0x4, rename 0x8,
 * supervisor 0x10; attribute rights compare 0x1, read 0x2, write 0x4, self 0x8, supervisor 0x20.
 */
public abstract class LDAPStorePlugin
{
    private static final int ENTRY_BROWSE = 0x1;
    private static final int ENTRY_ADD = 0x2;
    private static final int ENTRY_DELETE = 0x4;
    private static final int ENTRY_RENAME = 0x8;
    private static final int ENTRY_SUPERVISOR = 0x10;
    private static final int ATTRIBUTE_COMPARE = 0x1;
    private static final int ATTRIBUTE_READ = 0x2;
    private static final int ATTRIBUTE_WRITE = 0x4;
    private static final int ATTRIBUTE_SELF = 0x8;
    private static final int ATTRIBUTE_SUPERVISOR = 0x20;

    /**
     * The outcome of a login policy check that lets the login go on.
     */
    public static class LoginPolicyResult
    {
        /** Nothing known about the password's expiry. */
        public static final LoginPolicyResult PASSED = new LoginPolicyResult(0L);

        private final long m_passwordExpirationTime;

        /**
         * @param passwordExpirationTime when the password expires, in epoch milliseconds; 0 for never
         * or unknown
         */
        public LoginPolicyResult(final long passwordExpirationTime)
        {
            m_passwordExpirationTime = passwordExpirationTime;
        }

        /**
         * @return when the password expires, in epoch milliseconds; 0 for never or unknown
         */
        public long getPasswordExpirationTime()
        {
            return m_passwordExpirationTime;
        }
    }

    public abstract String getDirectoryName();

    public abstract String getGUIDAttributeName();

    public String getMemberAttributeName()
    {
        return "member";
    }

    public String getUserClassName()
    {
        return "inetOrgPerson";
    }

    /**
     * @return the attributes a user is looked up by
     */
    public abstract Collection<? extends String> getSearchUserAttrNames();

    /**
     * @return the attributes whose values JNDI must give as byte arrays
     */
    public Collection<? extends String> getBinaryAttributeNames()
    {
        return Collections.emptyList();
    }

    /**
     * @param dn a DN as the caller gave it
     * @param connection the connection it is used on; null for a bind
     * @return the DN to send
     */
    public String processDN(final String dn, final JNDIConnection connection)
    {
        return dn;
    }

    /**
     * Check the account's login policy with the admin connection.
     * @return how the login may go on
     * @throws JNDIException the JNDIException class that names a refused login
     */
    public LoginPolicyResult checkLoginPolicy(final String dn, final JNDIConnection connection,
                                              final LogMessageBuilder builder, final int depth)
            throws JNDIException
    {
        return LoginPolicyResult.PASSED;
    }

    /**
     * Change the environment of a new connection.
     * @param env the environment the connection's context is built from
     */
    public void onCreateConnection(final Hashtable<String, Object> env)
    {
    }

    /**
     * Name a refused bind; returning leaves the default, JNDIExceptionIncorrectPassword.
     * @throws JNDIException the class that names the refusal
     */
    public void onCreateConnectionException(final AuthenticationException e) throws JNDIException
    {
        nameBindFailure(e);
    }

    /**
     * Name a bind the server was unwilling to perform; returning leaves the default,
     * JNDIExceptionBind.
     * @throws JNDIException the class that names the refusal
     */
    public void onCreateConnectionException(final OperationNotSupportedException e) throws JNDIException
    {
        nameBindFailure(e);
    }

    /**
     * Name a refused bind of either kind from its message; returning leaves the default.
     * @throws JNDIException the class that names the refusal
     */
    protected void nameBindFailure(final NamingException e) throws JNDIException
    {
    }

    /**
     * @return the unique identifier of the directory: the GUID of its first naming context, as hex
     * when it is binary
     */
    public String getStoreIdentifier(final JNDIConnection connection) throws JNDIException
    {
        return readIdentifier(connection, "namingContexts", getGUIDAttributeName());
    }

    /**
     * Read an attribute of the entry a root DSE attribute names.
     * @return the attribute's value, as hex when it is binary; null when either is missing
     */
    protected static String readIdentifier(final JNDIConnection connection, final String rootDseAttribute,
                                           final String attribute) throws JNDIException
    {
        Object entry = getValue(connection.getObject("", Collections.singleton(rootDseAttribute), null, 0)
                                          .getAttributes(), rootDseAttribute);
        if(null == entry)
            return null;
        Object identifier = getValue(connection.getObject(entry.toString(), Collections.singleton(attribute),
                                                          null, 0).getAttributes(), attribute);
        return identifier instanceof byte[] ? HexUtil.bytesToHex((byte[]) identifier)
                                            : null == identifier ? null : identifier.toString();
    }

    /**
     * @return the user class and the attributes it may hold, from the directory's schema
     */
    public IdentitySchema getSchema(final JNDIConnection connection) throws JNDIException
    {
        try
        {
            return new IdentitySchema(getUserClassName(),
                                      connection.getSchema("").getAttributeNames(getUserClassName()));
        }
        catch(NamingException e)
        {
            throw new JNDIException("Reading the schema of " + getUserClassName() + " failed", e);
        }
    }

    /**
     * @return attributes to add to a new user account
     */
    public Map<? extends String, ? extends Collection<? extends Object>> preUserAccountCreation(
            final String userName, final String processedDn, final String password,
            final Collection<? extends Entry<? extends String, ? extends Collection<? extends Object>>> attributes)
    {
        return null == password ? Collections.<String, Collection<Object>>emptyMap()
                                : Collections.singletonMap("userPassword", Collections.singletonList(password));
    }

    /**
     * @return attributes to set on a user account once it is created
     */
    public Map<? extends String, ? extends Collection<? extends Object>> postUserAccountCreation(
            final String userName, final String processedDn, final String password)
    {
        return Collections.emptyMap();
    }

    public boolean supportsEffectiveRightsRetrieval()
    {
        return false;
    }

    /**
     * @return the request for the rights of dnAuthZid on the entry dn, or null when not supported
     */
    public ExtendedRequest getEntryEffectiveRightsExtendedRequest(final String dn, final String dnAuthZid)
    {
        return null;
    }

    /**
     * @return the request for the rights of dnAuthZid on the attributes of dn, or null when not
     * supported
     */
    public ExtendedRequest getAttributeEffectiveRightsExtendedRequest(final String dn, final String dnAuthZid)
    {
        return null;
    }

    public int getEntryEffectiveRights(final ExtendedResponse extRes)
    {
        return 0;
    }

    public int getAttributeEffectiveRights(final ExtendedResponse extRes)
    {
        return 0;
    }

    public boolean hasEntrySupervisorRights(final int iRights)
    {
        return 0 != (iRights & ENTRY_SUPERVISOR);
    }

    public boolean hasEntryBrowseRights(final int iRights)
    {
        return 0 != (iRights & ENTRY_BROWSE);
    }

    public boolean hasEntryRenameRights(final int iRights)
    {
        return 0 != (iRights & ENTRY_RENAME);
    }

    public boolean hasEntryDeleteRights(final int iRights)
    {
        return 0 != (iRights & ENTRY_DELETE);
    }

    public boolean hasEntryAddRights(final int iRights)
    {
        return 0 != (iRights & ENTRY_ADD);
    }

    public boolean hasAttributeCompareRights(final int iRights)
    {
        return 0 != (iRights & ATTRIBUTE_COMPARE);
    }

    public boolean hasAttributeReadRights(final int iRights)
    {
        return 0 != (iRights & ATTRIBUTE_READ);
    }

    public boolean hasAttributeWriteRights(final int iRights)
    {
        return 0 != (iRights & ATTRIBUTE_WRITE);
    }

    public boolean hasAttributeSelfRights(final int iRights)
    {
        return 0 != (iRights & ATTRIBUTE_SELF);
    }

    public boolean hasAttributeSupervisorRights(final int iRights)
    {
        return 0 != (iRights & ATTRIBUTE_SUPERVISOR);
    }

    /**
     * @return true if iRights holds every bit of iSearchRights
     */
    public boolean hasObjectSearchRights(final int iRights, final int iSearchRights)
    {
        return iSearchRights == (iRights & iSearchRights);
    }

//------------------------------
// Helpers of the directory types
//------------------------------

    /**
     * @return the attributes of dn named, read with the admin connection
     */
    protected static Attributes readAttributes(final JNDIConnection connection, final String dn,
                                               final LogMessageBuilder builder, final int depth,
                                               final String... names) throws JNDIException
    {
        return connection.getObject(dn, Arrays.asList(names), builder, depth).getAttributes();
    }

    /**
     * @return the first value of the attribute, or null
     */
    protected static Object getValue(final Attributes attributes, final String name) throws JNDIException
    {
        try
        {
            Attribute attribute = attributes.get(name);
            return null == attribute || 0 == attribute.size() ? null : attribute.get();
        }
        catch(NamingException e)
        {
            throw new JNDIException("Reading " + name + " failed", e);
        }
    }

    /**
     * @return the first value of the attribute as a long, or dflt when it is missing
     */
    protected static long getLong(final Attributes attributes, final String name, final long dflt)
            throws JNDIException
    {
        Object value = getValue(attributes, name);
        return null == value ? dflt : Long.parseLong(value.toString().trim());
    }

    /**
     * @return an LDAP GeneralizedTime value (yyyyMMddHHmmss, then fraction and zone) in epoch
     * milliseconds, or 0 when the attribute is missing
     */
    protected static long getGeneralizedTime(final Attributes attributes, final String name)
            throws JNDIException
    {
        Object value = getValue(attributes, name);
        if(null == value)
            return 0L;
        String text = value.toString().trim();
        LocalDateTime time = LocalDateTime.parse(text.substring(0, 14), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        int zone = Math.max(text.indexOf('+'), text.indexOf('-'));
        ZoneOffset offset = zone < 0 ? ZoneOffset.UTC : ZoneOffset.of(text.substring(zone, zone + 3)
                + (text.length() >= zone + 5 ? ':' + text.substring(zone + 3, zone + 5) : ""));
        return ZonedDateTime.of(time, offset).toInstant().toEpochMilli();
    }

    /**
     * @return whether logging in is allowed now under a weekly time map whose bits, lowest bit of
     * each byte first, are the slots of the week from Sunday 00:00 UTC; true when there is no map
     */
    protected static boolean isLoginTimeAllowed(final Attributes attributes, final String name,
                                                final int slotsPerDay) throws JNDIException
    {
        Object map = getValue(attributes, name);
        if(!(map instanceof byte[]) || ((byte[]) map).length * 8 < 7 * slotsPerDay)
            return true;
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        int slot = (now.getDayOfWeek().getValue() % 7) * slotsPerDay
                + (now.getHour() * 60 + now.getMinute()) * slotsPerDay / (24 * 60);
        return 0 != (((byte[]) map)[slot / 8] & (1 << (slot % 8)));
    }
}
