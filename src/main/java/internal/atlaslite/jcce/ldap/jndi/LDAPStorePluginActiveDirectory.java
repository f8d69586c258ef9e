/*
 * Applies Active Directory's account rules to an LDAP store: the user class, the lookup and binary
 * attributes, the domain's identifier, the login policy and the naming of bind failures.
 * checkLoginPolicy reads all its attributes in one request through the admin connection and throws
 * at the first rule the account breaks, in a fixed order; otherwise it returns the password's
 * expiry. nameBindFailure maps the data code in a refused bind's message to an exception class.
 * Account creation is split in two: preUserAccountCreation makes the entry disabled, and
 * postUserAccountCreation supplies the password and the flags that enable it.
 */
package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Active Directory: login policy from userAccountControl, msDS-User-Account-Control-Computed,
 * lockoutTime, accountExpires, logonHours, pwdLastSet and msDS-UserPasswordExpiryTimeComputed; bind
 * failures named by the "data" code of their message; accounts created disabled and enabled once
 * their unicodePwd is set.
 */
public class LDAPStorePluginActiveDirectory extends LDAPStorePlugin
{
    /**
     * userAccountControl flag bits; UF_NORMAL_ACCOUNT | UF_ACCOUNTDISABLE is 0x202, or 514, the
     * value a new account is created with, while UF_LOCKOUT and UF_PASSWORD_EXPIRED are only
     * tested against msDS-User-Account-Control-Computed.
     */
    private static final int UF_ACCOUNTDISABLE = 0x2;
    private static final int UF_LOCKOUT = 0x10;
    private static final int UF_NORMAL_ACCOUNT = 0x200;
    private static final int UF_PASSWORD_EXPIRED = 0x800000;

    /** FILETIME meaning never. */
    private static final long FILETIME_NEVER = 0x7FFFFFFFFFFFFFFFL;

    /** Milliseconds from 1601-01-01, the FILETIME epoch, to 1970-01-01. */
    private static final long FILETIME_EPOCH_OFFSET_MILLIS = 11644473600000L;

    /**
     * Captures the hex code after "data " in a bind failure message, for example "52e" from a
     * message holding "data 52e".
     */
    private static final Pattern DATA_CODE = Pattern.compile("data ([0-9a-fA-F]+)");

    /**
     * Read together in one request so every check below works from the same values; getLong and
     * getValue turn any absent attribute into the default given.
     */
    private static final String[] LOGIN_POLICY_ATTRIBUTES = { "userAccountControl",
            "msDS-User-Account-Control-Computed", "lockoutTime", "accountExpires", "logonHours", "pwdLastSet",
            "msDS-UserPasswordExpiryTimeComputed" };

    @Override
    public String getDirectoryName()
    {
        return "Active Directory";
    }

    @Override
    public String getGUIDAttributeName()
    {
        return "objectGUID";
    }

    @Override
    public String getUserClassName()
    {
        return "user";
    }

    @Override
    public Collection<? extends String> getSearchUserAttrNames()
    {
        return Arrays.asList("sAMAccountName", "userPrincipalName");
    }

    @Override
    public Collection<? extends String> getBinaryAttributeNames()
    {
        // logonHours must arrive as a byte array, since isLoginTimeAllowed allows any time when
        // the value is not a byte[]; objectGUID arriving as bytes lets readIdentifier give it as
        // hex.
        return Arrays.asList("objectGUID", "objectSid", "logonHours");
    }

    @Override
    public String getStoreIdentifier(final JNDIConnection connection) throws JNDIException
    {
        // Follows defaultNamingContext from the root DSE rather than namingContexts as the base
        // does, and returns that entry's objectGUID.
        return readIdentifier(connection, "defaultNamingContext", getGUIDAttributeName());
    }

    @Override
    public LoginPolicyResult checkLoginPolicy(final String dn, final JNDIConnection connection,
                                              final LogMessageBuilder builder, final int depth)
            throws JNDIException
    {
        Attributes attributes = readAttributes(connection, dn, builder, depth, LOGIN_POLICY_ATTRIBUTES);
        long now = System.currentTimeMillis();
        // -1 marks the computed attribute as absent, so the lockout check falls back to
        // lockoutTime and the expired-password flag test is skipped.
        long computed = getLong(attributes, "msDS-User-Account-Control-Computed", -1L);
        if(0L != (getLong(attributes, "userAccountControl", 0L) & UF_ACCOUNTDISABLE))
            throw new JNDIExceptionDisabledAccount("Account disabled: " + dn);
        // toMillis turns both 0 and FILETIME_NEVER into 0, which means no expiry.
        long accountExpires = toMillis(getLong(attributes, "accountExpires", 0L));
        if(0L != accountExpires && accountExpires <= now)
            throw new JNDIExceptionDisabledAccount("Account expired: " + dn);
        // With the computed flags present, lockout is their UF_LOCKOUT bit; without them any
        // nonzero lockoutTime counts as locked.
        if(-1L == computed ? 0L != getLong(attributes, "lockoutTime", 0L) : 0L != (computed & UF_LOCKOUT))
            throw new JNDIExceptionIntruderDetection("Account locked out: " + dn);
        // 24 slots a day gives one bit per hour: at Monday 09:30 UTC the slot is 1*24 +
        // 570*24/1440 = 33, bit 1 of byte 4.
        if(!isLoginTimeAllowed(attributes, "logonHours", 24))
            throw new JNDIExceptionRestrictedAccount("Logon not allowed at this time: " + dn);
        long passwordExpiration = toMillis(getLong(attributes, "msDS-UserPasswordExpiryTimeComputed", 0L));
        // pwdLastSet defaults to -1 so a missing attribute passes and only an explicit 0 forces a
        // change; any one of the three conditions refuses the login.
        if(0L == getLong(attributes, "pwdLastSet", -1L) || (-1L != computed && 0L != (computed & UF_PASSWORD_EXPIRED))
                || (0L != passwordExpiration && passwordExpiration <= now))
            throw new JNDIExceptionExpiredPassword("Password expired or must be changed: " + dn);
        // The expiry is 0 when the computed attribute is missing or never, which LoginPolicyResult
        // reads as unknown.
        return new LoginPolicyResult(passwordExpiration);
    }

    /**
     * @return a FILETIME in epoch milliseconds; 0 for 0 and never
     */
    private static long toMillis(final long filetime)
    {
        // Divides 100-nanosecond ticks into milliseconds and shifts the epoch: 116444736010000000
        // / 10000 = 11644473601000, minus the offset gives 1000, one second into 1970.
        return (0L == filetime || FILETIME_NEVER == filetime) ? 0L
                                                              : filetime / 10000L - FILETIME_EPOCH_OFFSET_MILLIS;
    }

    /**
     * Name a refused bind by the code after "data" in its message, such as "data 52e".
     */
    @Override
    protected void nameBindFailure(final NamingException e) throws JNDIException
    {
        // String.valueOf turns a null message into "null", which never matches, so the bind keeps
        // its default exception; only the first data code is read.
        Matcher matcher = DATA_CODE.matcher(String.valueOf(e.getMessage()));
        // The code is lowercased so "52E" and "52e" name the same failure.
        if(matcher.find())
            switch(matcher.group(1).toLowerCase())
            {
                case "525":
                    throw new JNDIExceptionNameNotFound("User not found", e);
                case "52e":
                    throw new JNDIExceptionIncorrectPassword("Invalid credentials", e);
                case "530":
                case "531":
                    throw new JNDIExceptionRestrictedAccount("Logon not permitted at this time or workstation", e);
                case "532":
                case "773":
                    throw new JNDIExceptionExpiredPassword("Password expired or must be reset", e);
                case "533":
                case "701":
                    throw new JNDIExceptionDisabledAccount("Account disabled or expired", e);
                case "775":
                    throw new JNDIExceptionIntruderDetection("Account locked out", e);
                // Any unlisted code returns without throwing, leaving the caller's default
                // exception.
                default:
                    break;
            }
    }

    /**
     * The account is created disabled, since its password can only be set once it exists.
     */
    @Override
    public Map<? extends String, ? extends Collection<? extends Object>> preUserAccountCreation(
            final String userName, final String processedDn, final String password,
            final Collection<? extends Entry<? extends String, ? extends Collection<? extends Object>>> attributes)
    {
        // The password is not sent here, unlike the base class's userPassword; it is left for
        // postUserAccountCreation.
        Map<String, Collection<String>> added = new HashMap<String, Collection<String>>();
        added.put("sAMAccountName", Collections.singletonList(userName));
        added.put("userAccountControl", Collections.singletonList(String.valueOf(UF_NORMAL_ACCOUNT | UF_ACCOUNTDISABLE)));
        return added;
    }

    /**
     * Set the password (unicodePwd: the quoted password in UTF-16LE) and enable the account.
     */
    @Override
    public Map<? extends String, ? extends Collection<? extends Object>> postUserAccountCreation(
            final String userName, final String processedDn, final String password)
    {
        // Without a password nothing is changed, so the account stays disabled as
        // preUserAccountCreation made it.
        if(null == password)
            return Collections.emptyMap();
        Map<String, Collection<Object>> changes = new HashMap<String, Collection<Object>>();
        // The password wrapped in double quotes and encoded as UTF-16LE bytes: "ab" becomes four
        // characters, 8 bytes.
        changes.put("unicodePwd", Collections.<Object>singletonList(('"' + password + '"').getBytes(StandardCharsets.UTF_16LE)));
        // 512, UF_NORMAL_ACCOUNT alone, clears the disable bit set at creation.
        changes.put("userAccountControl", Collections.<Object>singletonList(String.valueOf(UF_NORMAL_ACCOUNT)));
        return changes;
    }
}
