/*
 * Applies the iPlanet directory's account rules to an LDAP store: uniqueMember for group members,
 * uid then cn for lookups, and nsUniqueId as the identifier. checkLoginPolicy reads three
 * attributes in one request and throws at the first rule broken, in a fixed order, while bind
 * failures are named by phrases in the server's message.
 */
package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.util.Arrays;
import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * iPlanet (Sun ONE, and its successors' password policy): login policy from nsAccountLock,
 * accountUnlockTime and passwordExpirationTime; bind failures named by the server's messages.
 */
public class LDAPStorePluginIPlanet extends LDAPStorePlugin
{
    private static final String[] LOGIN_POLICY_ATTRIBUTES = { "nsAccountLock", "accountUnlockTime",
            "passwordExpirationTime" };

    @Override
    public String getDirectoryName()
    {
        return "iPlanet";
    }

    @Override
    public String getGUIDAttributeName()
    {
        return "nsUniqueId";
    }

    @Override
    public String getMemberAttributeName()
    {
        return "uniqueMember";
    }

    @Override
    public Collection<? extends String> getSearchUserAttrNames()
    {
        return Arrays.asList("uid", "cn");
    }

    @Override
    public LoginPolicyResult checkLoginPolicy(final String dn, final JNDIConnection connection,
                                              final LogMessageBuilder builder, final int depth)
            throws JNDIException
    {
        Attributes attributes = readAttributes(connection, dn, builder, depth, LOGIN_POLICY_ATTRIBUTES);
        long now = System.currentTimeMillis();
        // Only a value of TRUE, in any case, inactivates; a missing attribute reads as "null" and
        // passes.
        if("TRUE".equalsIgnoreCase(String.valueOf(getValue(attributes, "nsAccountLock"))))
            throw new JNDIExceptionDisabledAccount("Account inactivated: " + dn);
        // An unlock time at the epoch means locked until an administrator resets the password.
        long unlock = getGeneralizedTime(attributes, "accountUnlockTime");
        // getGeneralizedTime gives 0 both for a missing attribute and for the epoch, so presence
        // is tested separately.
        if(null != getValue(attributes, "accountUnlockTime") && (0L == unlock || unlock > now))
            throw new JNDIExceptionIntruderDetection("Password retry limit exceeded: " + dn);
        long passwordExpiration = getGeneralizedTime(attributes, "passwordExpirationTime");
        // Present and not in the future means expired; when missing the expiry returned is 0, no
        // expiry known.
        if(null != getValue(attributes, "passwordExpirationTime") && passwordExpiration <= now)
            throw new JNDIExceptionExpiredPassword("Password expired: " + dn);
        return new LoginPolicyResult(passwordExpiration);
    }

    /**
     * Name a refused bind by the server's message.
     */
    @Override
    protected void nameBindFailure(final NamingException e) throws JNDIException
    {
        // Phrases are tested in a fixed order, so a message holding more than one is named by the
        // first; a message with none leaves the default exception.
        String message = String.valueOf(e.getMessage()).toLowerCase();
        if(message.contains("retry limit"))
            throw new JNDIExceptionIntruderDetection("Password retry limit exceeded", e);
        if(message.contains("inactivated"))
            throw new JNDIExceptionDisabledAccount("Account inactivated", e);
        if(message.contains("password expired"))
            throw new JNDIExceptionExpiredPassword("Password expired", e);
    }
}
