/*
 * Applies eDirectory's account rules to an LDAP store and adds effective rights lookups.
 * checkLoginPolicy reads its attributes in one request and throws at the first rule broken, giving
 * an expired password a grace login exception when grace logins remain. nameBindFailure maps the
 * negative code in parentheses of a refused bind's message to an exception class. For rights, the
 * caller sends an EffectivePrivilegesRequest built here, and decodePrivileges reads the integer
 * from the BER response, which the base class's has*Rights tests then interpret.
 */
package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;

/**
 * eDirectory: login policy from loginDisabled, loginExpirationTime, lockedByIntruder,
 * loginIntruderResetTime, loginAllowedTimeMap (half hours), passwordExpirationTime and the grace
 * login counts; bind failures named by their eDirectory error code; effective rights through the
 * effective privileges extended operation.
 */
public class LDAPStorePluginEDir extends LDAPStorePlugin
{
    /** Effective privileges extended operation. */
    private static final String EFFECTIVE_PRIVILEGES_OID = "2.16.840.1.113719.1.27.100.33";

    /**
     * Read in one request; a missing attribute becomes the string "null" for the flags and 0 for
     * times and counts.
     */
    private static final String[] LOGIN_POLICY_ATTRIBUTES = { "loginDisabled", "loginExpirationTime",
            "lockedByIntruder", "loginIntruderResetTime", "loginAllowedTimeMap", "passwordExpirationTime",
            "loginGraceLimit", "loginGraceRemaining" };

    /** The diagnostic code in parentheses of a bind failure, such as "(-669)". */
    private static final Pattern PARENTHESIZED_CODE = Pattern.compile("\\((-?\\d+)\\)");

    @Override
    public String getDirectoryName()
    {
        return "eDirectory";
    }

    @Override
    public String getGUIDAttributeName()
    {
        return "GUID";
    }

    @Override
    public Collection<? extends String> getSearchUserAttrNames()
    {
        return Arrays.asList("cn", "uid");
    }

    @Override
    public Collection<? extends String> getBinaryAttributeNames()
    {
        // loginAllowedTimeMap must be bytes for isLoginTimeAllowed to apply it, and GUID must be
        // bytes for readIdentifier to give it as hex.
        return Arrays.asList("GUID", "loginAllowedTimeMap");
    }

    @Override
    public LoginPolicyResult checkLoginPolicy(final String dn, final JNDIConnection connection,
                                              final LogMessageBuilder builder, final int depth)
            throws JNDIException
    {
        Attributes attributes = readAttributes(connection, dn, builder, depth, LOGIN_POLICY_ATTRIBUTES);
        long now = System.currentTimeMillis();
        // A missing attribute turns into "null", so only a value of TRUE, in any case, disables.
        if("TRUE".equalsIgnoreCase(String.valueOf(getValue(attributes, "loginDisabled"))))
            throw new JNDIExceptionDisabledAccount("Login disabled: " + dn);
        long accountExpiration = getGeneralizedTime(attributes, "loginExpirationTime");
        if(0L != accountExpiration && accountExpiration <= now)
            throw new JNDIExceptionDisabledAccount("Account expired: " + dn);
        long intruderReset = getGeneralizedTime(attributes, "loginIntruderResetTime");
        // The lock holds only while the reset time is missing or still ahead; once it has passed
        // the flag is ignored.
        if("TRUE".equalsIgnoreCase(String.valueOf(getValue(attributes, "lockedByIntruder")))
                && (0L == intruderReset || intruderReset > now))
            throw new JNDIExceptionIntruderDetection("Locked by intruder detection: " + dn);
        // 48 slots a day are half hours: at Monday 09:30 UTC the slot is 1*48 + 570*48/1440 = 67,
        // bit 3 of byte 8; a map shorter than 42 bytes allows any time.
        if(!isLoginTimeAllowed(attributes, "loginAllowedTimeMap", 48))
            throw new JNDIExceptionRestrictedAccount("Login not allowed at this time: " + dn);
        long passwordExpiration = getGeneralizedTime(attributes, "passwordExpirationTime");
        // A missing expiry reads as 0 and passes.
        if(0L != passwordExpiration && passwordExpiration <= now)
        {
            // With grace logins left the login still stops, but through
            // JNDIExceptionExpiringPassword carrying the limit and the remaining count; none left,
            // or a missing count, means a plain expired password.
            int remaining = (int) getLong(attributes, "loginGraceRemaining", 0L);
            if(remaining <= 0)
                throw new JNDIExceptionExpiredPassword("Password expired: " + dn);
            JNDIExceptionExpiringPassword e =
                    new JNDIExceptionExpiringPassword("Password expired, grace logins remain: " + dn);
            e.setGraceLoginCount((int) getLong(attributes, "loginGraceLimit", 0L));
            e.setGraceLoginRemainingCount(remaining);
            throw e;
        }
        return new LoginPolicyResult(passwordExpiration);
    }

    /**
     * Name a refused bind by the eDirectory error code in its message, such as "(-669)".
     */
    @Override
    protected void nameBindFailure(final NamingException e) throws JNDIException
    {
        Matcher matcher = PARENTHESIZED_CODE.matcher(String.valueOf(e.getMessage()));
        // Without a parenthesized number the switch gets 0, which matches no case and leaves the
        // default exception; only the first number in the message is read.
        switch(matcher.find() ? Integer.parseInt(matcher.group(1)) : 0)
        {
            case -601:
                throw new JNDIExceptionNameNotFound("No such entry", e);
            case -669:
                throw new JNDIExceptionIncorrectPassword("Failed authentication", e);
            case -197:
                throw new JNDIExceptionIntruderDetection("Locked by intruder detection", e);
            case -220:
                throw new JNDIExceptionDisabledAccount("Account disabled or expired", e);
            case -222:
                throw new JNDIExceptionExpiredPassword("Password expired, no grace logins remain", e);
            case -223:
                throw new JNDIExceptionExpiringPassword("Password expired, a grace login was used", e);
            case -217:
            case -218:
            case -219:
                throw new JNDIExceptionRestrictedAccount("Login restricted", e);
            default:
                break;
        }
    }

    @Override
    public boolean supportsEffectiveRightsRetrieval()
    {
        return true;
    }

    @Override
    public ExtendedRequest getEntryEffectiveRightsExtendedRequest(final String dn, final String dnAuthZid)
    {
        // The third field selects what the rights cover;
        // getAttributeEffectiveRightsExtendedRequest sends "[All Attributes Rights]" instead.
        return new EffectivePrivilegesRequest(dn, dnAuthZid, "[Entry Rights]");
    }

    @Override
    public ExtendedRequest getAttributeEffectiveRightsExtendedRequest(final String dn, final String dnAuthZid)
    {
        return new EffectivePrivilegesRequest(dn, dnAuthZid, "[All Attributes Rights]");
    }

    @Override
    public int getEntryEffectiveRights(final ExtendedResponse extRes)
    {
        // Both responses share one INTEGER layout, so one decoder serves entry and attribute
        // rights.
        return decodePrivileges(extRes.getEncodedValue());
    }

    @Override
    public int getAttributeEffectiveRights(final ExtendedResponse extRes)
    {
        return decodePrivileges(extRes.getEncodedValue());
    }

    /**
     * @param value the BER response value: the privileges INTEGER, alone or in a SEQUENCE
     */
    private static int decodePrivileges(final byte[] value)
    {
        int i = 0;
        // A leading SEQUENCE tag 0x30 is skipped with its length: two bytes in short form, plus
        // the count in the low seven bits when the long-form bit is set.
        if(null != value && value.length > 2 && 0x30 == value[0])
            i = 2 + ((value[1] & 0x80) != 0 ? value[1] & 0x7f : 0);
        // Null, too short, or not an INTEGER (tag 0x02) gives 0, no rights.
        if(null == value || value.length < i + 3 || 0x02 != value[i])
            return 0;
        // The first content byte keeps its sign, as a BER INTEGER is two's complement, and later
        // bytes are appended unsigned up to the length byte or the array's end; for 30 03 02 01
        // 1F, i is 2 and the result is 31, for a bare 02 02 00 A0 it is 160.
        int privileges = value[i + 2];
        for(int k = i + 3; k < i + 2 + value[i + 1] && k < value.length; k++)
            privileges = (privileges << 8) | (value[k] & 0xff);
        return privileges;
    }

    /**
     * The rights of a trustee on an entry or on an attribute of it: a BER SEQUENCE of the entry DN,
     * the trustee DN and the attribute name.
     */
    private static final class EffectivePrivilegesRequest implements ExtendedRequest
    {
        private static final long serialVersionUID = 1L;

        /**
         * The encoded value is built once, and getEncodedValue hands out copies so callers cannot
         * alter it.
         */
        private final byte[] m_value;

        EffectivePrivilegesRequest(final String dn, final String trusteeDn, final String attribute)
        {
            // Each string becomes an OCTET STRING (tag 0x04) of its UTF-8 bytes, in the order
            // entry DN, trustee DN, attribute name, and the three are wrapped in one SEQUENCE.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for(String text : new String[] { dn, trusteeDn, attribute })
                content.writeBytes(encode(0x04, text.getBytes(StandardCharsets.UTF_8)));
            m_value = encode(0x30, content.toByteArray());
        }

        private static byte[] encode(final int tag, final byte[] content)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            // Short-form length below 128 bytes; otherwise 0x80 plus the count of length bytes,
            // then the length big-endian.
            if(content.length < 0x80)
                out.write(content.length);
            else
            {
                // Bytes needed for the length: for 300, 9 significant bits give (9 + 7) / 8 = 2,
                // written 82 01 2C since write keeps only the low 8 bits of each shift.
                int bytes = (32 - Integer.numberOfLeadingZeros(content.length) + 7) / 8;
                out.write(0x80 | bytes);
                for(int i = bytes - 1; i >= 0; i--)
                    out.write(content.length >>> (8 * i));
            }
            out.writeBytes(content);
            return out.toByteArray();
        }

        @Override
        public String getID()
        {
            return EFFECTIVE_PRIVILEGES_OID;
        }

        @Override
        public byte[] getEncodedValue()
        {
            return m_value.clone();
        }

        @Override
        public ExtendedResponse createExtendedResponse(final String id, final byte[] berValue, final int offset,
                                                       final int length)
        {
            // Copies just the response's slice so decoding starts at index 0; a null value stays
            // null, which decodePrivileges turns into 0.
            final byte[] value = null == berValue ? null : Arrays.copyOfRange(berValue, offset, offset + length);
            return new ExtendedResponse()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public String getID()
                {
                    return id;
                }

                @Override
                public byte[] getEncodedValue()
                {
                    return value;
                }
            };
        }
    }
}
