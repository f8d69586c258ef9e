/*
 * Checks SidUtil's conversions between the SDDL text form of a SID, its bytes and its hex string.
 * Round trips must reproduce the input exactly. Edge values, such as the largest authority and the
 * most sub-authorities, must survive a round trip. Malformed text, hex and null input must each
 * raise IllegalArgumentException.
 */
package internal.atlaslite.jcce.ldap.jndi.ext.ad;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import internal.atlaslite.jcce.util.HexUtil;

import org.junit.jupiter.api.Test;

/**
 * SIDs between their SDDL, binary and hex forms.
 */
class SidUtilTest
{
	/** BUILTIN\Administrators: revision 1, two sub-authorities, authority 5, then 32 and 544 little-endian. */
	static final String ADMINS_HEX = "01020000000000052000000020020000";

	@Test
	void roundTripsBetweenForms()
	{
		assertArrayEquals(HexUtil.hexToBytes(ADMINS_HEX), SidUtil.parse("S-1-5-32-544"));
		// format accepts lower-case hex and gives the same SDDL as for the bytes.
		assertEquals("S-1-5-32-544", SidUtil.format(ADMINS_HEX.toLowerCase()));
		assertArrayEquals(HexUtil.hexToBytes(ADMINS_HEX), SidUtil.parseFromHex(ADMINS_HEX));
		final String domainUser = "S-1-5-21-3623811015-3361044348-30300820-1013";
		assertEquals(domainUser, SidUtil.format(SidUtil.parse(domainUser)));
		// A round trip through bytesToHex shows that parse and hex formatting agree on byte order.
		assertEquals(domainUser, SidUtil.format(HexUtil.bytesToHex(SidUtil.parse(domainUser))));
	}

	@Test
	void edgeValuesRoundTrip()
	{
		// the largest 48-bit authority and 32-bit sub-authority, and 15 sub-authorities (68 bytes)
		for (final String sid : new String[] { "S-1-281474976710655-4294967295", "S-1-0-0",
				"S-1-5-1-2-3-4-5-6-7-8-9-10-11-12-13-14-15" })
		{
			assertEquals(sid, SidUtil.format(SidUtil.parse(sid)));
		}
		assertEquals(SidUtil.MAX_OCTET_COUNT, SidUtil.parse("S-1-5-1-2-3-4-5-6-7-8-9-10-11-12-13-14-15").length);
	}

	@Test
	void malformedSidsAreRejected()
	{
		// The bad inputs are: null, empty, no sub-authority, a trailing dash, a wrong prefix, a
		// non-digit sub-authority, and a sub-authority far beyond 32 bits.
		for (final String sddl : new String[] { null, "", "S-1-5", "S-1-5-", "X-1-5-32", "S-1-5-3a",
				"S-1-5-99999999999999999999" })
		{
			assertThrows(IllegalArgumentException.class, () -> SidUtil.parse(sddl), sddl);
		}
		// The first bad hex inputs are odd-length text, non-hex digits, and a 76-byte value, which
		// is above the 68-byte maximum.
		for (final String hex : new String[] { null, "", "0102000000000005200000002002000", "zz", ADMINS_HEX + "00".repeat(60),
				// too few bytes, no sub-authority, and a count of two with only one present
				"01010000000005", "0100000000000005", "010200000000000520000000" })
		{
			assertThrows(IllegalArgumentException.class, () -> SidUtil.format(hex), hex);
		}
		// The byte[] overload must reject null as well.
		assertThrows(IllegalArgumentException.class, () -> SidUtil.format((byte[]) null));
	}
}
