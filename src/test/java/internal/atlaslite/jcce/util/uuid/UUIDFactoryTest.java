/*
 * Checks UUIDFactory for version 4 random UUIDs and for version 1 time-based UUIDs from a hardware
 * address. It covers the layout of version and variant bits, EUI-64 to EUI-48 mapping, and saving
 * a factory's state as JSON and restoring it. It also checks converting byte arrays to and from
 * java.util.UUID for the RFC variant and the swapped variant 6 form. Restoring from state replaces
 * the factory registered for a node, which is why each test uses its own address.
 */
package internal.atlaslite.jcce.util.uuid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Each test uses its own made-up hardware address, since version 1 factories are registered per
 * address for the whole JVM.
 */
class UUIDFactoryTest
{
   /** Milliseconds between the UUID epoch and the Java epoch. */
   private static final long EPOCH_OFFSET = 12219292800000L;

   /**
    * UUID timestamps count 100-nanosecond units, so dividing by 10000 gives milliseconds, and
    * subtracting the offset moves them to the Java epoch.
    */
   private static long millis(byte[] octets)
   {
      return UUIDFactory.toJava(octets).timestamp() / 10000L - EPOCH_OFFSET;
   }

   @Test
   void randomUUIDsCarryVersion4AndVariant10() throws Exception
   {
      UUID text = UUID.fromString(UUIDFactory.newRandomUUID());
      assertEquals(4, text.version());
      // Variant 2 is Java's number for the RFC 4122 variant, whose top bits are 10.
      assertEquals(2, text.variant());
      assertEquals(36, UUIDFactory.newUUID(UUIDVersion.V4).length());

      byte[] octets = UUIDFactory.getInstance(UUIDVersion.V4, null).newUUID();
      assertEquals(16, octets.length);
      // The version is the high nibble of octet 6 and the variant is the top two bits of octet 8,
      // so 0x40 means version 4 and 0x80 means variant 10.
      assertEquals(0x40, octets[6] & 0xF0);
      assertEquals(0x80, octets[8] & 0xC0);
      assertNotEquals(UUIDFactory.newRandomUUID(), UUIDFactory.newRandomUUID());
   }

   @Test
   void version1UUIDsFromAHardwareAddressAreTimeOrderedAndRoundTrip() throws Exception
   {
      // 0x02 has the locally administered bit set and the multicast bit clear.
      byte[] node = {0x02, 0x11, 0x22, 0x33, 0x44, 0x55};
      UUIDFactory factory = UUIDFactory.getInstance(node);
      assertEquals(UUIDVersion.V1, factory.getVersion());

      long before = System.currentTimeMillis();
      byte[] first = factory.newUUID();
      byte[] second = factory.newUUID();

      UUID java = UUIDFactory.toJava(first);
      assertEquals(1, java.version());
      assertEquals(2, java.variant());
      // The node is octets 10 to 15 read big-endian, here 0x021122334455.
      assertEquals(0x021122334455L, java.node());
      assertArrayEquals(node, Arrays.copyOfRange(first, 10, 16));
      // The timestamp is within five seconds of the wall clock, and a second UUID from the same
      // factory carries a later one.
      assertTrue(Math.abs(millis(first) - before) < 5000L);
      assertTrue(UUIDFactory.toJava(second).timestamp() > java.timestamp());
      assertArrayEquals(first, UUIDFactory.fromJava(java));
      assertEquals(java, UUIDFactory.toJava(UUIDFactory.fromJava(java)));
   }

   @Test
   void hardwareAddressesAreCheckedAndEui64SharesTheEui48Factory()
   {
      UUIDFactory eui48 = UUIDFactory.getInstance(new byte[]{0x02, 0x12, 0x34, 0x56, 0x78, (byte)0x9A});
      // An EUI-64 with FF FE in octets 3 and 4 maps back to the EUI-48 02:12:34:56:78:9A, so the
      // same registered factory is returned.
      assertSame(eui48, UUIDFactory.getInstance(new byte[]{0x02, 0x12, 0x34, (byte)0xFF, (byte)0xFE, 0x56, 0x78, (byte)0x9A}));

      // Middle octets other than FF FE, such as 00 00, are rejected, and so are a five-byte array
      // and null.
      assertThrows(IllegalArgumentException.class, () -> UUIDFactory.getInstance(new byte[]{0x02, 0x12, 0x34, 0x00, 0x00, 0x56, 0x78, (byte)0x9A}));
      assertThrows(IllegalArgumentException.class, () -> UUIDFactory.getInstance(new byte[5]));
      assertThrows(IllegalArgumentException.class, () -> UUIDFactory.getInstance((byte[])null));
   }

   @Test
   void versions23And5AreNotImplemented()
   {
      assertThrows(UnsupportedOperationException.class, () -> UUIDFactory.getInstance(UUIDVersion.V2));
      assertThrows(UnsupportedOperationException.class, () -> UUIDFactory.newUUID(UUIDVersion.V3));
      assertThrows(UnsupportedOperationException.class, () -> UUIDFactory.getInstance(UUIDVersion.V5, new byte[6]));
      assertThrows(UnsupportedOperationException.class, () -> UUIDFactory.getInstance("{\"version\":\"V2\"}"));
   }

   @Test
   void withoutAHostAddressTheAddressLessFormFails() throws Exception
   {
      InetAddress local = InetAddress.getLocalHost();
      // The test runs only when every address for the local host name is a loopback address, and
      // is skipped otherwise.
      assumeTrue(Arrays.stream(InetAddress.getAllByName(local.getHostName())).allMatch(InetAddress::isLoopbackAddress),
         "host name resolves to a non-loopback address");

      // The loopback interface has no hardware address.
      assertThrows(IllegalStateException.class, UUIDFactory::getInstance);
   }

   @Test
   void stateRestoresAFactoryThatGoesOnFromIt() throws Exception
   {
      byte[] node = {0x02, 0x21, 0x32, 0x43, 0x54, 0x65};
      UUIDFactory factory = UUIDFactory.getInstance(node);
      byte[] last = factory.newUUID();

      String state = factory.getState();
      // The state is JSON whose first member is the version.
      assertTrue(state.startsWith("{\"version\":\"V1\","), state);
      assertTrue(UUIDFactory.isStateForVersion(UUIDVersion.V1, state));
      assertFalse(UUIDFactory.isStateForVersion(UUIDVersion.V4, state));

      UUIDFactory restored = UUIDFactory.getInstance(state);
      assertNotSame(factory, restored);
      // The restored factory takes over the registration for its node, so getInstance(node) now
      // returns it and not the original.
      assertSame(restored, UUIDFactory.getInstance(node));
      assertEquals(state, restored.getState());
      byte[] next = restored.newUUID();
      // Octets 8 to 15, the clock sequence and the node, carry over unchanged, while the time
      // moves forward.
      assertArrayEquals(Arrays.copyOfRange(last, 8, 16), Arrays.copyOfRange(next, 8, 16));
      assertTrue(UUIDFactory.toJava(next).timestamp() > UUIDFactory.toJava(last).timestamp());

      // A saved time ahead of the clock reads as the clock going back: the sequence moves on,
      // from 16383 round to 0.
      long ahead = System.currentTimeMillis() + 3600000L;
      // The node is written into the JSON as the decimal value of 0x022132435465.
      restored = UUIDFactory.getInstance("{\"version\":\"V1\",\"node\":" + 0x022132435465L
         + ",\"timestamp\":" + ahead + ",\"ticks\":0,\"sequence\":16383}");
      // The top 16 bits of the low half hold the variant and the sequence. 16383 is the largest
      // 14-bit value, so the next sequence is 0, and with variant bits 10 the result is 0x8000.
      assertEquals(0x8000, UUIDFactory.toJava(restored.newUUID()).getLeastSignificantBits() >>> 48);

      // The V4 factory's state restores to the same shared instance.
      assertSame(UUIDFactory.getInstance(UUIDVersion.V4), UUIDFactory.getInstance(UUIDFactory.getInstance(UUIDVersion.V4).getState()));
   }

   @Test
   void badStateIsRejected()
   {
      // The states rejected are null, an empty string, text that is not JSON, JSON without a
      // version, an unknown version, a fractional timestamp and truncated JSON.
      for(String state : new String[]{null, "", "not json", "{}", "{\"version\":\"V9\"}",
         "{\"version\":\"V1\",\"timestamp\":1.5}", "{\"version\":\"V1\",\"node\":1"})
      {
         assertThrows(IllegalArgumentException.class, () -> UUIDFactory.getInstance(state), state);
      }
      assertFalse(UUIDFactory.isStateForVersion(UUIDVersion.V1, "{\"version\":\"V9\"}"));
   }

   @Test
   void javaConversionRoundTripsBothVariantsAndRejectsOthers()
   {
      // 0xC5 in octet 8 begins with bits 110, the variant 6 form. Its first three fields are
      // byte-reversed (01 02 03 04 reads as 04030201), octets 8 and 9 stay as they are, and octets
      // 10 to 15 come out reversed, giving 0f0e0d0c0b0a.
      byte[] swapped = {1, 2, 3, 4, 5, 6, 7, 8, (byte)0xC5, (byte)0x99, 10, 11, 12, 13, 14, 15};
      UUID java = UUIDFactory.toJava(swapped);
      assertEquals(6, java.variant());
      assertEquals("04030201-0605-0807-c599-0f0e0d0c0b0a", java.toString());
      assertArrayEquals(swapped, UUIDFactory.fromJava(java));

      // An RFC 4122 value whose clock_seq_low begins 110 is not taken for the swapped form.
      byte[] rfc = {1, 2, 3, 4, 5, 6, 0x17, 8, (byte)0x85, (byte)0xC9, 10, 11, 12, 13, 14, 15};
      assertArrayEquals(rfc, UUIDFactory.fromJava(UUIDFactory.toJava(rfc)));

      byte[] ncs = rfc.clone();
      // 0x05 begins with bit 0, the NCS variant, which toJava rejects, as it does an array of 15
      // bytes.
      ncs[8] = 0x05;
      assertThrows(IllegalArgumentException.class, () -> UUIDFactory.toJava(ncs));
      assertThrows(IllegalArgumentException.class, () -> UUIDFactory.toJava(new byte[15]));
   }
}
