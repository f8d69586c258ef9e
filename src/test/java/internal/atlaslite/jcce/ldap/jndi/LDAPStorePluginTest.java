/*
 * Runs a JNDIStore for each directory type against the in-memory LDAP server from InMemoryLdap and
 * checks how the store reads account attributes, bind refusals and directory-specific names. Setup
 * adds two hooks to the server configuration. A bind interceptor swaps in a refused result for any
 * DN listed in m_refusals. An extended-operation handler answers one rights request. Each test
 * adds users whose attributes should trigger one login-policy exception each, then refuses binds
 * with that directory's diagnostic text and checks the exception class. Every store is recorded in
 * m_stores so teardown can shut it down before the server closes.
 */
package internal.atlaslite.jcce.ldap.jndi;

import static internal.atlaslite.jcce.ldap.jndi.InMemoryLdap.ADMIN;
import static internal.atlaslite.jcce.ldap.jndi.InMemoryLdap.BASE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.ldap.jndi.util.DirType;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.asn1.ASN1Element;
import com.unboundid.asn1.ASN1Integer;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.asn1.ASN1Sequence;
import com.unboundid.ldap.listener.InMemoryExtendedOperationHandler;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.ExtendedRequest;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.ResultCode;

/**
 * Each directory type through a store over an in-memory server whose entries carry that directory's
 * account attributes, and whose binds can be refused with that directory's diagnostic text.
 */
class LDAPStorePluginTest
{
    /**
     * One day in milliseconds, added to or subtracted from now to build timestamps a day ahead or
     * a day behind.
     */
    private static final long DAY = 86400000L;

    /** Refused binds by DN: result code and diagnostic message. */
    private final Map<String, Object[]> m_refusals = new ConcurrentHashMap<String, Object[]>();
    /**
     * Stores created during a test, kept so stop() can shut each one down.
     */
    private final List<JNDIStore> m_stores = new ArrayList<JNDIStore>();
    private InMemoryLdap m_ldap;

    @BeforeEach
    void start() throws Exception
    {
        // The lambda adjusts the server configuration that InMemoryLdap hands to it, adding the
        // bind interceptor and the rights handler.
        m_ldap = new InMemoryLdap(config ->
        {
            config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor()
            {
                @Override
                public void processSimpleBindResult(final InMemoryInterceptedSimpleBindResult result)
                {
                    // Each bind is looked up by its DN. A DN with no entry keeps the server's own
                    // result. A listed DN gets a result built from refusal[0] (the ResultCode) and
                    // refusal[1] (the diagnostic text), whatever password was sent.
                    Object[] refusal = m_refusals.get(result.getRequest().getBindDN());
                    if(null != refusal)
                        result.setResult(new BindResult(result.getMessageID(), (ResultCode) refusal[0],
                                                        (String) refusal[1], null, null, null));
                }
            });
            // Effective privileges: the trustee's rights are 0x1F on the entry.
            config.addExtendedOperationHandler(new InMemoryExtendedOperationHandler()
            {
                @Override
                public String getExtendedOperationHandlerName()
                {
                    return "effective privileges";
                }

                @Override
                public List<String> getSupportedExtendedRequestOIDs()
                {
                    // Only requests carrying this OID are routed to this handler.
                    return List.of("2.16.840.1.113719.1.27.100.33");
                }

                @Override
                public ExtendedResult processExtendedOperation(final InMemoryRequestHandler handler, final int id,
                                                               final ExtendedRequest request)
                {
                    try
                    {
                        // The request value is decoded as a sequence. Element 1 is compared with
                        // ADMIN and element 2 with "[Entry Rights]". Any other trustee or name
                        // gets rights 0.
                        ASN1Element[] fields = ASN1Sequence.decodeAsSequence(request.getValue().getValue())
                                .elements();
                        int rights = ADMIN.equals(fields[1].decodeAsOctetString().stringValue())
                                && "[Entry Rights]".equals(fields[2].decodeAsOctetString().stringValue()) ? 0x1F : 0;
                        // The response carries its own OID and a value that wraps a one-integer
                        // sequence holding the rights.
                        return new ExtendedResult(id, ResultCode.SUCCESS, null, null, null,
                                "2.16.840.1.113719.1.27.100.34",
                                new ASN1OctetString(new ASN1Sequence(new ASN1Integer(rights)).encode()), null);
                    }
                    catch(Exception e)
                    {
                        // A malformed value, such as a sequence with fewer than three elements,
                        // ends up here. The client gets a PROTOCOL_ERROR carrying the exception
                        // text instead of an exception thrown out of the handler.
                        return new ExtendedResult(id, ResultCode.PROTOCOL_ERROR, e.toString(), null, null, null,
                                                  null, null);
                    }
                }
            });
        });
    }

    @AfterEach
    void stop()
    {
        // Each store gets initiateShutdown before shutdown. The shared connection list is cleaned
        // up next, and the server is closed last, after everything that used it is released.
        for(JNDIStore store : m_stores)
        {
            store.initiateShutdown();
            store.shutdown();
        }
        JNDIConnectionList.cleanupIfNecessary();
        m_ldap.close();
    }

    private JNDIStore newStore(final DirType type)
    {
        // All stores share the in-memory server's port and are registered for teardown.
        JNDIStore store = m_ldap.newStore(type, m_ldap.getPort());
        m_stores.add(store);
        return store;
    }

    private static String time(final long offset)
    {
        // Formats now plus offset as an LDAP generalized time in UTC. For example, time(DAY) gives
        // tomorrow at the current second as yyyyMMddHHmmss followed by Z.
        return DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(System.currentTimeMillis() + offset));
    }

    private static String noSlot(final String name, final int bytes)
    {
        // Builds an LDIF line whose value is base64 (the double colon), holding the given number
        // of zero bytes. For example, noSlot("logonHours", 21) encodes 21 zero bytes.
        return name + ":: " + Base64.getEncoder().encodeToString(new byte[bytes]);
    }

    /**
     * Authenticating as dn fails with the expected class once the server refuses the bind so.
     */
    private void assertRefusal(final JNDIStore store, final String dn, final ResultCode code, final String message,
                               final Class<? extends JNDIException> expected)
    {
        // The refusal stays in the map after the call, so a later refusal for the same DN simply
        // replaces it.
        m_refusals.put(dn, new Object[] { code, message });
        // The diagnostic message doubles as the assertion's failure text.
        assertThrows(expected, () -> store.authenticateUser(dn, "pw-bound", null), message);
    }

    @Test
    void eDirectory() throws Exception
    {
        JNDIStore store = newStore(DirType.EDIR);
        String bound = m_ldap.addUser("bound");
        // This user is flagged as locked by intruder detection, but the reset time is a day past,
        // so the lock counts as over. Together with an expiration a day ahead, the policy check
        // passes.
        String good = m_ldap.addUser("good", "passwordExpirationTime: " + time(DAY), "lockedByIntruder: TRUE",
                                     "loginIntruderResetTime: " + time(-DAY));
        assertTrue(store.checkLoginPolicy(good).getPasswordExpirationTime() > System.currentTimeMillis());
        assertThrows(JNDIExceptionDisabledAccount.class,
                     () -> store.checkLoginPolicy(m_ldap.addUser("disabled", "loginDisabled: TRUE")));
        // The same lock flag with a reset time a day ahead is still active.
        assertThrows(JNDIExceptionIntruderDetection.class, () -> store.checkLoginPolicy(m_ldap.addUser("locked",
                "lockedByIntruder: TRUE", "loginIntruderResetTime: " + time(DAY))));
        assertThrows(JNDIExceptionRestrictedAccount.class,
                     () -> store.checkLoginPolicy(m_ldap.addUser("restricted", noSlot("loginAllowedTimeMap", 42))));
        // An expired password with no grace logins left is reported as expired. The next user has
        // an expired password but 2 of 6 grace logins left, so it is reported as expiring and the
        // exception carries both counts.
        assertThrows(JNDIExceptionExpiredPassword.class, () -> store.checkLoginPolicy(m_ldap.addUser("expired",
                "passwordExpirationTime: " + time(-DAY), "loginGraceRemaining: 0")));
        JNDIExceptionExpiringPassword grace = assertThrows(JNDIExceptionExpiringPassword.class,
                () -> store.checkLoginPolicy(m_ldap.addUser("grace", "passwordExpirationTime: " + time(-DAY),
                                                            "loginGraceLimit: 6", "loginGraceRemaining: 2")));
        assertEquals(6, grace.getGraceLoginCount());
        assertEquals(2, grace.getGraceLoginRemainingCount());

        assertRefusal(store, bound, ResultCode.INVALID_CREDENTIALS, "NDS error: failed authentication (-669)",
                      JNDIExceptionIncorrectPassword.class);
        assertRefusal(store, bound, ResultCode.UNWILLING_TO_PERFORM, "NDS error: log account expired (-220)",
                      JNDIExceptionDisabledAccount.class);
        assertRefusal(store, bound, ResultCode.INVALID_CREDENTIALS, "NDS error: password expired (-223)",
                      JNDIExceptionExpiringPassword.class);

        assertEquals("GUID", store.getGUIDAttributeName());
        assertEquals("member", store.getMemberAttributeName());
        assertEquals("inetOrgPerson", store.getUserClassName());
        assertEquals("000102030405060708090A0B0C0D0E0F", store.getStoreIdentifier());

        assertTrue(store.supportsEffectiveRightsRetrieval());
        // A full round trip: the store builds the request for BASE and ADMIN, sends it through
        // extendedOperation, and parses the rights from the reply. The handler above answers 0x1F
        // here.
        int entryRights = store.getEntryEffectiveRights(store.extendedOperation(
                store.getEntryEffectiveRightsExtendedRequest(BASE, ADMIN), null));
        assertTrue(store.hasEntrySupervisorRights(entryRights) && store.hasEntryBrowseRights(entryRights));
        // The attribute request goes through the same handler. Its reply must not grant read
        // rights.
        int attributeRights = store.getAttributeEffectiveRights(store.extendedOperation(
                store.getAttributeEffectiveRightsExtendedRequest(BASE, ADMIN), null));
        assertFalse(store.hasAttributeReadRights(attributeRights));
        assertTrue(store.hasObjectSearchRights(entryRights, 0x3));
    }

    @Test
    void activeDirectory() throws Exception
    {
        JNDIStore store = newStore(DirType.ACTIVE_DIRECTORY);
        String bound = m_ldap.addUser("bound");
        long expiry = System.currentTimeMillis() + DAY;
        String good = m_ldap.addUser("good", "userAccountControl: 512", "lockoutTime: 0",
                "msDS-UserPasswordExpiryTimeComputed: " + (expiry + 11644473600000L) * 10000L);
        assertEquals(expiry, store.checkLoginPolicy(good).getPasswordExpirationTime());
        // The only difference from the good user's attributes is the userAccountControl value, 514
        // instead of 512.
        assertThrows(JNDIExceptionDisabledAccount.class,
                     () -> store.checkLoginPolicy(m_ldap.addUser("disabled", "userAccountControl: 514")));
        // A nonzero lockoutTime alone counts as locked. The next user has lockoutTime 0 but a
        // computed control of 16, and is still locked, so the store checks both attributes.
        assertThrows(JNDIExceptionIntruderDetection.class,
                     () -> store.checkLoginPolicy(m_ldap.addUser("locked", "lockoutTime: 133000000000000000")));
        assertThrows(JNDIExceptionIntruderDetection.class, () -> store.checkLoginPolicy(m_ldap.addUser("computed",
                "lockoutTime: 0", "msDS-User-Account-Control-Computed: 16")));
        assertThrows(JNDIExceptionRestrictedAccount.class,
                     () -> store.checkLoginPolicy(m_ldap.addUser("restricted", noSlot("logonHours", 21))));
        // A pwdLastSet of 0 is expected to be reported as an expired password.
        assertThrows(JNDIExceptionExpiredPassword.class,
                     () -> store.checkLoginPolicy(m_ldap.addUser("mustChange", "pwdLastSet: 0")));

        // The %s slot takes the data code. All five refusals share INVALID_CREDENTIALS, so only
        // the data code chooses the exception class.
        String text = "80090308: LdapErr: DSID-0C09030B, comment: AcceptSecurityContext error, data %s, v893";
        assertRefusal(store, bound, ResultCode.INVALID_CREDENTIALS, String.format(text, "52e"),
                      JNDIExceptionIncorrectPassword.class);
        assertRefusal(store, bound, ResultCode.INVALID_CREDENTIALS, String.format(text, "533"),
                      JNDIExceptionDisabledAccount.class);
        assertRefusal(store, bound, ResultCode.INVALID_CREDENTIALS, String.format(text, "775"),
                      JNDIExceptionIntruderDetection.class);
        assertRefusal(store, bound, ResultCode.INVALID_CREDENTIALS, String.format(text, "773"),
                      JNDIExceptionExpiredPassword.class);
        assertRefusal(store, bound, ResultCode.INVALID_CREDENTIALS, String.format(text, "530"),
                      JNDIExceptionRestrictedAccount.class);

        assertEquals("objectGUID", store.getGUIDAttributeName());
        assertEquals("member", store.getMemberAttributeName());
        assertEquals("user", store.getUserClassName());
        assertEquals("000102030405060708090A0B0C0D0E0F", store.getStoreIdentifier());
        assertTrue(store.getIdentitySchema(null).getUserAttributeNames().contains("sAMAccountName"));
        assertTrue(store.getBinaryAttributeNames().containsAll(List.of("objectGUID", "objectSid")));
        // New accounts are given userAccountControl 514, the same value the disabled user above
        // carries.
        assertEquals(List.of("514"), store.preUserAccountCreation("carol", "cn=carol", "pw", List.of())
                .get("userAccountControl"));
        // The password is expected in quotes and as UTF-16LE bytes, carried as a byte array rather
        // than a string.
        assertArrayEquals("\"pw\"".getBytes(StandardCharsets.UTF_16LE),
                          (byte[]) store.postUserAccountCreation("carol", "cn=carol", "pw").get("unicodePwd")
                                  .iterator().next());
    }

    @Test
    void iPlanet() throws Exception
    {
        JNDIStore store = newStore(DirType.IPLANET);
        String bound = m_ldap.addUser("bound");
        // An unlock time a day past leaves the account usable. Without a passwordExpirationTime
        // attribute, the reported expiration is 0.
        String good = m_ldap.addUser("good", "accountUnlockTime: " + time(-DAY));
        assertEquals(0L, store.checkLoginPolicy(good).getPasswordExpirationTime());
        assertThrows(JNDIExceptionDisabledAccount.class,
                     () -> store.checkLoginPolicy(m_ldap.addUser("disabled", "nsAccountLock: true")));
        assertThrows(JNDIExceptionIntruderDetection.class,
                     () -> store.checkLoginPolicy(m_ldap.addUser("locked", "accountUnlockTime: 19700101000000Z")));
        assertThrows(JNDIExceptionExpiredPassword.class, () -> store.checkLoginPolicy(m_ldap.addUser("expired",
                "passwordExpirationTime: " + time(-DAY))));

        assertRefusal(store, bound, ResultCode.UNWILLING_TO_PERFORM,
                      "Account inactivated. Contact system administrator.", JNDIExceptionDisabledAccount.class);
        assertRefusal(store, bound, ResultCode.INVALID_CREDENTIALS, "password expired!",
                      JNDIExceptionExpiredPassword.class);
        // A refusal whose text matches none of the known diagnostics falls back to the general
        // JNDIExceptionBind.
        assertRefusal(store, bound, ResultCode.UNWILLING_TO_PERFORM, "unwilling", JNDIExceptionBind.class);

        assertEquals("nsUniqueId", store.getGUIDAttributeName());
        assertEquals("uniqueMember", store.getMemberAttributeName());
        assertEquals("inetOrgPerson", store.getUserClassName());
    }

    @Test
    void customPluginSetsUpConnectionsAndNames() throws Exception
    {
        List<Object> urls = new ArrayList<Object>();
        // The anonymous plugin records the provider URL of each connection environment. It also
        // turns bare names into cn=<name> under PEOPLE, while names that already contain "=" pass
        // through unchanged, so "dave" can be used directly.
        LDAPStorePlugin plugin = new LDAPStorePluginIPlanet()
        {
            @Override
            public void onCreateConnection(final Hashtable<String, Object> env)
            {
                urls.add(env.get(Context.PROVIDER_URL));
            }

            @Override
            public String processDN(final String dn, final JNDIConnection connection)
            {
                return dn.contains("=") ? dn : "cn=" + dn + ',' + InMemoryLdap.PEOPLE;
            }
        };
        // A CUSTOM store built without a plugin is rejected.
        assertThrows(InvalidParameterException.class,
                     () -> new JNDIStore("custom", null, ADMIN, InMemoryLdap.ADMIN_PASSWORD, DirType.CUSTOM));
        JNDIStore store = new JNDIStore(null, null, null, plugin, "custom", null, ADMIN, InMemoryLdap.ADMIN_PASSWORD,
                                        DirType.CUSTOM, List.of("jpegPhoto"));
        m_stores.add(store);
        new JNDIStoreReplica(null, null, store, InMemoryLdap.params(m_ldap.getPort()));
        m_ldap.addUser("dave");
        store.authenticateUser("dave", "pw-dave", null);
        assertEquals("dave", store.getObject("dave", List.of("cn"), null).getAttributes().get("cn").get());
        String url = "ldap://127.0.0.1:" + m_ldap.getPort();
        // The plugin saw exactly two connection set-ups during the test, both to the in-memory
        // server's URL.
        assertEquals(List.of(url, url), urls);
        assertTrue(store.getBinaryAttributeNames().contains("jpegPhoto"));
    }
}
