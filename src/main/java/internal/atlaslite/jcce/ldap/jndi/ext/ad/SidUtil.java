package internal.atlaslite.jcce.ldap.jndi.ext.ad;

import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.NumberUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for working with Active Directory Directory Object Security Identifiers.<br/>
 */
public class SidUtil {

	/**
	 * The maximum number of bytes in a binary SID.
	 */
	public static final int MAX_OCTET_COUNT	= 68;
	
	/**
	 * The minimum number of bytes in a binary SID.
	 */
	public static final int MIN_OCTET_COUNT	= 8;
	
	/**
	 * The maximum number of hex characters in a hex encoded SID.
	 */
	public static final int MAX_HEX_COUNT	= MAX_OCTET_COUNT * 2;
	
	/**
	 * Accepts "S-" then a revision, an authority and at least one sub-authority, all decimal.
	 * "S-1-5" is rejected because the last sub-authority is required. Only group(1) is read, since
	 * a repeated group keeps just its last match.
	 */
	private static final Pattern SID_PATTERN = Pattern.compile(
			"S-([0-9]+)-"		+		// revision, i.e. 1
			"([0-9]+)-"			+		// identifier authority
			"(?:([0-9]+)-)*"	+		// sub-authorities
			"(?:[0-9]+)"		);		// last sub-authority
	
	/**
	 * Converts the given hex encoded SID to its SDDL representation.
	 * 
	 * @param hex The hex encoded SID.
	 * 
	 * @return The SDDL equivalent of the given <code>hex</code>.
	 * 
	 * @throws IllegalArgumentException if the given <code>hex</code> associated bytes cannot be interpreted as an SID.
	 */
	public static String format(String hex) 
				throws IllegalArgumentException {
		// Both steps report bad input as IllegalArgumentException, so hex that is malformed, too
		// long or not a valid SID fails the same way.
		return format(parseFromHex(hex));
	}
	
	/**
	 * Converts the given octet-bytes to an SDDL representation, such as "S-1-5-21-...".
	 * 
	 * @param octetBytes The representation to convert to an SDDL Form.
	 * 
	 * @return The SDDL equivalent of the given <code>octetBytes</code>.
	 * 
	 * @throws IllegalArgumentException if the given <code>octetBytes</code> cannot be interpreted at
	 * 		a valid SID.
	 */
	public static String format(byte[] octetBytes) 
				throws IllegalArgumentException {
		// The bounds are 8 = revision byte + count byte + 6-byte authority, and 68 = 8 + 15
		// sub-authorities × 4 bytes.
		if (ArrayUtil.isEmpty(octetBytes))
			throw new IllegalArgumentException("Null or empty SID bytes");
		if (octetBytes.length > MAX_OCTET_COUNT)
			throw new IllegalArgumentException("Too many SID bytes");
		if (octetBytes.length < MIN_OCTET_COUNT)
			throw new IllegalArgumentException("Too few SID bytes");
				
		StringBuilder	sb = new StringBuilder();
		
		sb.append("S-");
		
		try (BinaryInputStream inputStream = new BinaryInputStream(new MemoryInputStream(octetBytes))) {
			
			sb.append(inputStream.read()).append('-');
			
			// The second byte is the sub-authority count. A count of zero is rejected, matching
			// the pattern used by parse.
			int 			dashCount 	= inputStream.read();
			if (dashCount < 1)
				throw new IllegalArgumentException("Invalid SID; no dash count");
							
			/* 6-byte big-endian identifier authority, right-aligned in a long */
			byte[] 			buffer 	= new byte[8];
			
			// The authority goes into buffer[2..7], leaving the top two bytes zero so the long
			// stays non-negative. For example, 00 00 00 00 00 05 reads as 5.
			inputStream.read(
					buffer, 
					2, 
					6);

			sb.append(NumberUtil.longFromBytes(buffer));
			
			buffer = new byte[4];
			
			/* Sub-authorities are unsigned 32-bit little-endian values */
			for (int index = 0; index < dashCount; index++) {
				sb.append('-');
				inputStream.read(
						buffer);
				// The masks stop sign extension, and widening to long keeps bit 31 positive. For
				// example, 15 00 00 00 gives 21, and FF FF FF FF gives 4294967295 rather than -1.
				sb.append(
								((long) buffer[0] & 0xff) | 
								(((long) buffer[1] & 0xff) << 8) |
								(((long) buffer[2] & 0xff) << 16) |
								(((long) buffer[3] & 0xff) << 24));
			}
			
		} catch (IOException ioError) {
			// I/O failures are rethrown as IllegalArgumentException so callers handle a single
			// exception type.
			throw new IllegalArgumentException("Error parsing binary SID", ioError);
		}
		return sb.toString();
	}
		
	/**
	 * Converts the given SDDL representation to its binary form.
	 * 
	 * @param sddlForm The SDDL representation, such as "S-1-5-21-...".
	 * 
	 * @return The octet representation of the given <code>sddlForm</code>.
	 * 
	 * @throws IllegalArgumentException if the given <code>sddlForm</code> cannot be parsed as 
	 * 		a valid SID.
	 */
	public static byte[] parse(String sddlForm) 
				throws IllegalArgumentException {
		if (!StringUtil.isDefined(sddlForm))
			throw new IllegalArgumentException("Null or empty SID representation");
		Matcher matcher = SID_PATTERN.matcher(sddlForm);
		if (!matcher.matches())
			throw new IllegalArgumentException("Invalid SID representation");
		
		// Splitting gives {"S", revision, authority, subs...}, so the sub-authority count is
		// length - 3. For example, "S-1-5-21-7" gives 5 parts and 2 sub-authorities.
		String[] components = sddlForm.split("-");
		
		try (MemoryOutputStream mos = new MemoryOutputStream();
				BinaryOutputStream bos = new BinaryOutputStream(mos)
				) {
			
			bos.writeByte(Integer.parseInt(matcher.group(1)));
			bos.writeByte(components.length - 3);
			
			// Only the low six bytes of the parsed authority are written, mirroring the six bytes
			// format reads.
			byte[] authorityBytes = NumberUtil.longToBytes(Long.parseLong(components[2]));			
			bos.write(authorityBytes, 2, 6);
			
			byte[] buffer = new byte[4];
			
			for (int index = 3; index < components.length; index++) {
				// Sub-authorities can reach 4294967295, which is beyond int, so they are parsed as
				// long. Only the low 32 bits are written.
				long component = Long.parseLong(components[index]);
				// Bytes are written little-endian, low byte first: 21 becomes 15 00 00 00, the
				// inverse of format.
				buffer[0] = (byte) (component & 0xff);
				buffer[1] = (byte) ((component >> 8) & 0xff);
				buffer[2] = (byte) ((component >> 16) & 0xff);
				buffer[3] = (byte) ((component >> 24) & 0xff);
								
				bos.write(buffer);
			}
			
			return mos.toByteArray();

		} catch (IOException e) {
			throw new IllegalStateException("Unexpected error building octet representation of SID", e);
		} catch (NumberFormatException e) {
			// Digit runs too long for a long are a malformed SID.
			throw new IllegalArgumentException("Invalid SID representation", e);
		} 
	}
	
	/**
	 * Converts the given hex encoded SID to its binary form.
	 * 
	 * @param hex The hex encoded SID.
	 * 
	 * @return The bytes represented by the given <code>hex</code>.
	 * 
	 * @throws IllegalArgumentException if the given <code>hex</code> cannot be interpreted as a valid SID.
	 */
	public static byte[] parseFromHex(String hex) 
				throws IllegalArgumentException {
		// The cap is 136 hex characters, which is 68 bytes. The 8-byte minimum is checked only
		// when the bytes are formatted.
		if (!HexUtil.isLikelyHexString(hex) || 
				(hex.length() > MAX_HEX_COUNT))
			throw new IllegalArgumentException("Not a valid HEX representation of a SID.");
		return HexUtil.hexToBytes(hex);
	}
		
}
