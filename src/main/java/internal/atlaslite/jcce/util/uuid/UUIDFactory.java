package internal.atlaslite.jcce.util.uuid;

import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.io.FixedSizeMemoryOutputStream;
import internal.atlaslite.jcce.io.MemoryInputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.stream.BinaryInputStream;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.ByteUtil;
import internal.atlaslite.jcce.util.LazyAllocator;
import internal.atlaslite.jcce.util.ReadWriteLock;
import internal.atlaslite.jcce.util.ReadWriteLock.LockState;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * <p>Factory for creating UUIDs. New UUIDs are returned as arrays of octets.</p>
 *
 */
public abstract class UUIDFactory {

   /** The length of UUID octets array. */
   public static final int UUID_OCTETS_LEN = 16;

   /** RFC 4122 variant 1 UUIDs. */
   public static final byte VARIANT_1 = 2;  //binary b00000010

   /** RFC 4122 variant 2 UUIDs. */
   public static final byte VARIANT_2 = 6;  //binary b00000110

   /** Locks for synchronization. */
   private static final ReadWriteLock LOCK = new ReadWriteLock();

   /** Map of version 1 factories by hardware address (node). */
   private static Map<byte[], UUIDFactory> v1Factories;

   /** Lazy allocator for the version 4 factory singleton. */
   private static final LazyAllocator<UUIDFactory> V4_SINGLETON = new LazyAllocator<>(new LazyAllocator.HasAllocate<UUIDFactory>()
   {
      // Called at most once, on first get(); every version 4 request then shares this single
      // instance.
      @Override
      public UUIDFactory allocate()
      {
         return new V4Factory();
      }
   });

   /**
   * Returns the UUID version supported by this factory.
   * @return The UUID version.
   */
   public abstract UUIDVersion getVersion();

   /**
   * Returns whether this factory version requires that state must be maintained.
   * @return true if state must be maintained for this factory version, false
   *         otherwise.
   */
   public boolean requiresState()
   {
      return false;
   }

   /**
   * Generate a new UUID.
   * @return New 128-bit/16-byte UUID octets.
   * @throws CoreLimitExceededException When core limit for factory version
   *    exceeded.
   */
   public abstract byte[] newUUID() throws CoreLimitExceededException;

   /**
   * New state instance.
   * <p>Factories that must maintain state must override this method and return
   *    a new {@link AbstractFactoryState} instance. The default implementation
   *    returns a {@link StatelessFactoryState} instance.</p>
   * @return New {@link AbstractFactoryState} instance.
   */
   protected AbstractFactoryState newState()
   {
      // Stateless factories persist only their version, which is enough for getInstance(String) to
      // pick the factory to return.
      AbstractFactoryState state = new StatelessFactoryState();
      state.setVersion(getVersion());

      return state;
   }

   /**
   * Return the current state of this UUID factory instance as JSON text.
   * @return State of this factory instance.
   */
   public final String getState()
   {
      //
      // Gather state...
      AbstractFactoryState state = newState();
      StringWriter writer = new StringWriter();

      JSONSerializer serializer = new JSONSerializer(writer);

      // Writing to a StringWriter has no I/O that can fail, so an IOException here is treated as
      // unexpected and rethrown unchecked.
      try
      {
         state.toJson(serializer);
      }
      catch(IOException e)
      {
         throw new IllegalStateException("Unexpected error serializing factory state", e);
      }

      return writer.toString();
   }

   /**
   * Return an equivalent Java UUID instance representation of the given octets.
   * @param octets Octets, as returned by the <tt>newUUID</tt> method of this
   *    factory instance.
   * @return Java UUID instance equivalent of the given octets.
   * @throws IllegalArgumentException Octets array does not contain correctly
   *    formed UUID bytes.
   */
   public static UUID toJava(byte[] octets) throws IllegalArgumentException
   {
      // Exactly 16 octets are required; null and arrays of any other length are rejected before
      // any reading.
      if(octets == null || octets.length != UUID_OCTETS_LEN)
         throw new IllegalArgumentException("Invalid UUID octets");

      int idx;

      long mostSignificantBits;
      long leastSignificantBits;

      int timeLow;
      short timeMid;
      short timeHi;

      byte clockSeqHi;
      byte clockSeqLow;

      byte[] node;

      try(BinaryInputStream in =
         new BinaryInputStream(new MemoryInputStream(octets)))
      {
         timeLow = in.readInt();
         timeMid = in.readShort();
         timeHi = in.readShort();

         clockSeqHi = in.readByte();
         clockSeqLow = in.readByte();

         node = new byte[6]; in.read(node);

         // When the top three bits of clock_seq_hi are 110, the time fields and the node are stored
         // in swapped byte order, so each goes through ByteUtil.swap before the Java value is
         // composed; clock_seq_hi stays in place, keeping the variant where fromJava tests it.
         // Otherwise the top two bits must be 10, and any other variant is rejected.
         if((clockSeqHi & 0xE0) == 0xC0)
         {
            timeLow = ByteUtil.swap(timeLow);
            timeMid = ByteUtil.swap(timeMid);
            timeHi = ByteUtil.swap(timeHi);

            node = ByteUtil.swap(node);
         }
         else if((clockSeqHi & 0xC0) != 0x80)
            throw new IllegalArgumentException("Unsupported UUID representation");
      }
      catch(IOException e)
      {
         throw new IllegalArgumentException("Invalid UUID representation", e);
      }

      // The masks keep each field to its own width. Without them a negative short such as timeMid
      // 0x8000 would sign-extend and set every bit above it, overwriting timeLow.
      mostSignificantBits =
         (((timeLow & 0xFFFFFFFFL) << 32) |
         ((timeMid & 0xFFFFL) << 16) |
         (timeHi & 0xFFFFL));

      // clock_seq_hi and clock_seq_low occupy bits 63..48 of the low half.
      leastSignificantBits  =
         (((clockSeqHi & 0xFFL) << 56) |
         ((clockSeqLow & 0xFFL) << 48));

      // The node bytes fill bits 47..0, with the first byte at shift 40 and the sixth at shift 0.
      idx = 40;

      for(byte b : node)
      {
         leastSignificantBits |= ((b & 0xFFL) << idx);
         idx -= 8;
      }

      return new UUID(mostSignificantBits, leastSignificantBits);
   }

   /**
   * Return octets representing the given Java UUID.
   * @param uuid Java UUID
   * @return UUID octets.
   */
   public static byte[] fromJava(UUID uuid)
   {
      if(uuid == null)
         throw new IllegalArgumentException("UUID instance may not be null");

      long mostSignificantBits = uuid.getMostSignificantBits();
      long leastSignificantBits = uuid.getLeastSignificantBits();

      int idx;

      // This is the inverse of toJava: the two longs are split back into the same fields.
      int timeLow = (int)(mostSignificantBits >>> 32);
      short timeMid = (short)((mostSignificantBits >>> 16) & 0xFFFFL);
      short timeHi = (short)(mostSignificantBits & 0xFFFFL);

      byte clockSeqHi = (byte)(leastSignificantBits >>> 56);
      byte clockSeqLow = (byte)((leastSignificantBits >>> 48) & 0xFFL);

      byte[] node = new byte[6];

      // mostSignificantBits is no longer needed and is reused as the shift, from 40 down to 0. The
      // 0xFF mask makes the signed shift harmless.
      for(idx = 0, mostSignificantBits = 40; idx < node.length; idx++, mostSignificantBits -= 8)
         node[idx] = (byte)((leastSignificantBits >> mostSignificantBits) & 0xFFL);

      // This is the same variant test as toJava, so a value in the 110 variant round-trips through
      // the same swaps.
      if((clockSeqHi & 0xE0) == 0xC0)
      {
         timeLow = ByteUtil.swap(timeLow);
         timeMid = ByteUtil.swap(timeMid);
         timeHi = ByteUtil.swap(timeHi);

         node = ByteUtil.swap(node);
      }

      // The buffer is sized to exactly 16 octets, one full UUID.
      try(MemoryOutputStream mem =
         new FixedSizeMemoryOutputStream(UUID_OCTETS_LEN))
      {
         try(BinaryOutputStream out = new BinaryOutputStream(mem))
         {
            out.writeInt(timeLow);
            out.writeShort(timeMid);
            out.writeShort(timeHi);

            out.writeByte(clockSeqHi);
            out.writeByte(clockSeqLow);

            out.write(node);
         }
         catch(IOException e)
         {
            throw new IllegalStateException("Unexpected error creating UUID octets", e);
         }

         return mem.toByteArray();
      }
   }

   /**
   * Construct a new UUID and return as a String of canonical UUID text.
   * @param version UUID version, null for default.
   * @return Get a new UUID as String of canonical representation. Guaranteed
   *    to be 36 characters long.
   * @throws UnsupportedOperationException UUID version not supported.
   * @throws CoreLimitExceededException When core limit for factory version
   *    exceeded.
   */
   public static String newUUID(UUIDVersion version) throws CoreLimitExceededException, UnsupportedOperationException
   {
      // The octets pass through java.util.UUID to obtain its 36-character canonical text.
      return toJava(getInstance(version).newUUID()).toString();
   }

   /**
   * Construct a new random (version 4) UUID and return as a String of
   *    canonical UUID text.
   * @return Get a new UUID as String of canonical representation. Guaranteed
   *    to be 36 characters long.
   * @throws IllegalStateException When core limit for factory version
   *    exceeded.
   */
   public static String newRandomUUID()
   {
      // The core limit is declared for all factories but is treated as unexpected for version 4,
      // so here it surfaces as an unchecked exception.
      try
      {
         return newUUID(UUIDVersion.V4);
      }
      catch(CoreLimitExceededException e)
      {
         throw new IllegalStateException("Unexpected error creating new random UUID instance", e);
      }
   }

   /**
   * Return a UUID factory instance.
   * @return UUID version 1 factory.
   */
   public static UUIDFactory getInstance()
   {
      // Version 1 needs the host hardware address, so this looks up a network interface and can
      // fail with IllegalStateException.
      return getInstance(UUIDVersion.V1);
   }

   /**
   * Return a UUID factory instance.
   * @param version UUID version, null defaults to version 1.
   * @return UUID factory instance for requested version.
   * @throws UnsupportedOperationException UUID version not supported.
   */
   public static UUIDFactory getInstance(UUIDVersion version) throws UnsupportedOperationException
   {
      byte hardwareAddress[] = null;

      // Only version 1 needs a hardware address; other versions pass null through.
      if(version == null || version == UUIDVersion.V1)
      {
         //
         // Need network interface to obtain hardware address,
         // first obtain NetworkInterface instance for this host then
         // obtain hardware address (may be EUI-48 or EUI-64) of
         // that interface. If multiaddressed host on one interface
         // just going to pluck one, but not the localhost address...
         InetAddress local;

         try
         {
            local = InetAddress.getLocalHost();
         }
         catch(UnknownHostException e)
         {
            throw new IllegalStateException("Unable to obtain local InetAddress instance", e);
         }

         InetAddress[] addresses;

         try
         {
            addresses = InetAddress.getAllByName(local.getHostName());
         }
         catch(UnknownHostException e)
         {
            throw new IllegalStateException("Unable to obtain all InetAddress instances from local instance hostname");
         }

         // The first non-loopback address is taken. If every address is loopback, local keeps the
         // getLocalHost() result.
         for(InetAddress address : addresses)
         {
            if(address.isLoopbackAddress())
               continue;

            local = address;
            break;
         }

         NetworkInterface iface;

         try
         {
            iface = NetworkInterface.getByInetAddress(local);
         }
         catch(SocketException e)
         {
            throw new IllegalStateException("Unable to obtain NetworkInterface instance for InetAddress " + local.toString(), e);
         }

         // getByInetAddress returns null when no interface is bound to the address.
         if(iface == null)
            throw new IllegalStateException("Unable to obtain NetworkInterface instance for InetAddress " + local.toString());

         try
         {
            hardwareAddress = iface.getHardwareAddress();
         }
         catch(SocketException e)
         {
            throw new IllegalStateException("Unable to obtain hardware address from NetworkInterface instance " + iface.getDisplayName(), e);
         }

         // An interface without a hardware address is an error here, not a case for falling back
         // to another interface.
         if(hardwareAddress == null)
            throw new IllegalStateException("Unable to obtain hardware address from NetworkInterface instance " + iface.getDisplayName());
      }

      return getInstance(version, hardwareAddress);
   }

   /**
   * Return a UUID factory instance.
   * @param hardwareAddress EUI-48 or EUI-64 node address for UUID version 1.
   * @return UUID version 1 factory instance.
   * @throws IllegalArgumentException Hardware address out of range.
   * @see #getInstance(UUIDVersion, byte[])
   */
   public static UUIDFactory getInstance(byte[] hardwareAddress) throws IllegalArgumentException
   {
      return getInstance(UUIDVersion.V1, hardwareAddress);
   }

   /**
   * Return a UUID factory instance for requested UUID version.
   * @param version UUID version.
   * @param hardwareAddress EUI-48 or EUI-64 node address for UUID version 1.
   * @return UUID factory instance for requested UUID version.
   * @throws IllegalArgumentException Hardware address out of range.
   * @throws UnsupportedOperationException UUID version not implemented.
   */
   public static UUIDFactory getInstance(UUIDVersion version, byte[] hardwareAddress)
      throws IllegalArgumentException, UnsupportedOperationException
   {
      // null means version 1, the same default as getInstance(UUIDVersion).
      if(version == null)
         version = UUIDVersion.V1;

      // Versions other than V1 and V4 fall out of the switch and reach the exception below.
      switch(version)
      {
         case V1:
            return getV1Factory(hardwareAddress);

         case V4:
            return V4_SINGLETON.get();
      }

      throw new UnsupportedOperationException("UUID " + version.toXml() + " not implemented");
   }

   /**
   * Create a UUID factory instance using a previously persisted state.
   * <p>For version 1 a new factory instance is constructed from the persisted
   *    state and registered for its hardware address, replacing any instance
   *    registered before.</p>
   * @param state Previously persisted state for the factory, this may be the
   *    output of the {@link #getState()} method on a UUID factory instance. The
   *    version in this value controls which factory is returned.
   * @return A UUID factory instance for the state given in <tt>state</tt>.
   * @throws IllegalArgumentException If <tt>state</tt> is invalid.
   * @throws UnsupportedOperationException UUID version not implemented.
   */
   public static UUIDFactory getInstance(String state)
   {
      // Null or empty state is rejected before any parsing.
      if(!StringUtil.isDefined(state))
         throw new IllegalArgumentException("State value may not be null or empty");

      try
      {
         //
         // Parse the state...
         StringReader reader = new StringReader(state);

         // The first pass uses a stateless handler only to learn the version, because the
         // version-specific handler is not known yet.
         AbstractFactoryState proxy = new StatelessFactoryState();

         JSONParser parser = JSONParserFactory.newInstance().newParser(reader);
         parser.setHandler(proxy);
         parser.parse();

         // A state without a version becomes a parse error and so leaves as
         // IllegalArgumentException.
         if(proxy.getVersion() == null)
            throw new JSONParseException("Missing version");

         switch(proxy.getVersion())
         {
            case V1:
               AbstractFactoryState v1State;

               // reset() rewinds the StringReader to its start, so the same text is parsed again,
               // this time filling the version 1 fields.
               reader.reset();
               v1State = new V1Factory.FactoryState();
               parser.setHandler(v1State);
               parser.parse();

               //
               // Construct new instance and register...
               V1Factory factory = new V1Factory(v1State);

               // Registering under the restored node replaces any factory already held for that
               // address, so later getInstance(byte[]) calls continue from the restored state.
               try(LockState lock = LOCK.lockForWrite())
                  {
                     // The map is created lazily under the write lock. byte[] keys have identity
                     // equality, so lookups depend on the TreeMap comparator rather than on
                     // hashing.
                     if(v1Factories == null)
                        v1Factories = new TreeMap<>(ByteUtil.COMPARATOR);

                     //
                     // Create record...
                     v1Factories.put(factory.getHardwareAddress(), factory);
                  }

                  return(factory);

            case V4:
               // Version 4 state holds nothing to restore, so the shared instance is returned.
               return V4_SINGLETON.get();

            default:
               throw new UnsupportedOperationException("UUID " + proxy.getVersion().toXml() + " not implemented");
         }
      }
      catch(JSONParseException e)
      {
         throw new IllegalArgumentException("Invalid factory state", e);
      }
      catch(IOException e)
      {
         throw new IllegalStateException("Unexpected error reading state", e);
      }
   }

   /**
   * Tests whether this factory version requires that state must be maintained.
   * @param version Factory version to test for.
   * @return true if state must be maintained for this factory version, false
   *    otherwise.
   */
   public static boolean doesVersionRequireState(UUIDVersion version)
   {
      // null counts as version 1, matching the getInstance defaults.
      return(version == UUIDVersion.V1 || version == null);
   }

   /**
   * Tests whether the given <tt>state</tt> value is a state value for this
   *    factory <tt>version</tt>.
   * @param version Factory version, null defaults to version 1.
   * @param state State value in question.
   * @return <tt>true</tt> if <tt>state</tt> is a valid value the for the
   *    <tt>version</tt> given, <tt>false</tt> if not (including if <tt>state</tt>
   *    is  <tt>null</tt> or empty).
   */
   public static boolean isStateForVersion(UUIDVersion version, String state)
   {
      if(!StringUtil.isDefined(state))
         return false;

      // Any failure, including malformed JSON or a missing version, reports false instead of
      // throwing.
      try
      {
         if(version == null)
            version = UUIDVersion.V1;

         //
         // Parse the state...
         StringReader reader = new StringReader(state);

         AbstractFactoryState requested = new StatelessFactoryState();

         JSONParser parser = JSONParserFactory.newInstance().newParser(reader);
         parser.setHandler(requested);
         parser.parse();

         // Only the version is compared; the other fields in the state are not checked.
         return(requested.getVersion() == version);
      }
      catch(Throwable unused)
      {
         return false;
      }
   }

   /**
   * Validator for UUID version 1 hardware address.
   * @param hardwareAddress Hardware address to test.
   * @throws IllegalArgumentException Invalid hardware address.
   */
   public static void validateHardwareAddress(byte[] hardwareAddress)
   {
      V1Factory._validateHardwareAddress(hardwareAddress);
   }

   /**
   * Get the version 1 UUID factory instance for the given hardware address,
   *    creating and registering it if none exists yet.
   * <p>An EUI-64 address is reduced to its EUI-48 form.</p>
   * @param hardwareAddress EUI-48 or EUI-64 node address for version 1 UUID.
   * @return UUID factory instance for hosting node.
   */
   private static UUIDFactory getV1Factory(byte[] hardwareAddress)
   {
      // This throws for null, for a wrong length, or for an EUI-64 that was not built from an
      // EUI-48.
      validateHardwareAddress(hardwareAddress);

      UUIDFactory fac = null;

      // An EUI-64 drops its inserted FF FE bytes, so 00-11-22-FF-FE-33-44-55 becomes
      // 00-11-22-33-44-55 and both forms share one factory.
      if(hardwareAddress.length == 8)
      {
         hardwareAddress =
            new byte[]{hardwareAddress[0], hardwareAddress[1], hardwareAddress[2],
            hardwareAddress[5], hardwareAddress[6], hardwareAddress[7]};
      }

      // This is the fast path under the shared read lock, for an address whose factory already
      // exists.
      try(LockState lock = LOCK.lockForRead())
      {
         if(v1Factories != null)
            fac = v1Factories.get(hardwareAddress);
      }

      if(fac == null)
      {
         // The lookup is repeated under the write lock because another thread may register a
         // factory between the two locks. This keeps exactly one factory per address.
         try(LockState lock = LOCK.lockForWrite())
         {
            if(v1Factories != null)
               fac = v1Factories.get(hardwareAddress);
            else
               v1Factories = new TreeMap<>(ByteUtil.COMPARATOR);

            if(fac == null)
            {
               //
               // Create new factory instance...
               fac = new V1Factory(hardwareAddress);
               v1Factories.put(hardwareAddress, fac);
            }
         }
      }

      return(fac);
   }

   /**
   * Stateless factory state.
   * @see UUIDFactory#getState()
   */
   private static class StatelessFactoryState extends AbstractFactoryState
   {
      /**
      * @see AbstractFactoryState#emitJson(JSONHandler)
      */
      @Override
      protected void emitJson(JSONHandler out) throws IOException
      {}
   }
}
