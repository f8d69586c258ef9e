package internal.atlaslite.jcce.util.uuid;

import internal.atlaslite.jcce.util.RandomUtil;

/**
 * <p>Implementation of version 4 (random) UUIDs.</p>
 *
 */
class V4Factory extends UUIDFactory
{
   /**
   * @return {@link UUIDVersion#V4}.
   * @see UUIDFactory#getVersion()
   */
   @Override
   public UUIDVersion getVersion()
   {
      return UUIDVersion.V4;
   }

   /**
   * Construct a new version 4 UUID from secure random octets.
   * @return UUID as 16 byte array of octets.
   * @see UUIDFactory#newUUID()
   */
   @Override
   public byte[] newUUID()
   {
      byte[] octets = RandomUtil.generateRandomByteArray(UUID_OCTETS_LEN, true);

      // Version 4 in the high nibble of time_hi, variant bits 10 at the top of clock_seq_hi.
      octets[6] = (byte)((octets[6] & 0x0F) | 0x40);
      octets[8] = (byte)((octets[8] & 0x3F) | 0x80);

      return octets;
   }
}
