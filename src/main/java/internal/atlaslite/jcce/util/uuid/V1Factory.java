package internal.atlaslite.jcce.util.uuid;

import internal.atlaslite.jcce.exception.CoreLimitExceededException;
import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.io.FixedSizeMemoryOutputStream;
import internal.atlaslite.jcce.io.MemoryOutputStream;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.stream.BinaryOutputStream;
import internal.atlaslite.jcce.util.RandomUtil;
import internal.atlaslite.jcce.util.StringUtil;

import java.io.IOException;

/**
 * <p>Implementation of version 1 (time-based) UUIDs.</p>
 *
 */
class V1Factory extends UUIDFactory
{
   private static final String FIELD_TIMESTAMP = "timestamp";

   private static final String FIELD_TICKS = "ticks";

   private static final String FIELD_NODE = "node";

   private static final String FIELD_SEQUENCE = "sequence";

   /** Milliseconds between the UUID epoch (15 October 1582) and the Java epoch. */
   private static final long JAVA_EPOCH_OFFSET = 12219292800000L;

   /** UUID version. */
   private static final byte VERSION = 1;

   /** Number of ticks per millisecond. */
   private static final long TICKS_PER_MILLI = 10000L;

   /** EUI-48 Ethernet hardware node address. */
   private final byte[] m_node;

   /** Current tick count ([0..9999]). */
   private long m_tickCount;

   /** Previous system time in milliseconds. */
   private long m_oldSysTime;

   /** Clock sequence. */
   private long m_seq;

   /**
   * Create new UUID version 1 factory with a random clock sequence. This
   *    method is non-public, {@link UUIDFactory#getInstance()} is used to
   *    obtain a factory instance for a given node.
   * @param hardwareAddress EUI-48 node address.
   */
   V1Factory(byte[] hardwareAddress)
   {
      // An oldSysTime of 0 makes the first newUUID see a later clock and start at tick 0. The
      // random clock sequence is cut to 14 bits by the target constructor.
      this(hardwareAddress, 0L, 0L, RandomUtil.generateRandomInt());
   }

   /**
   * Construct a version 1 UUID factory from given state.
   * @param state Factory state.
   */
   V1Factory(AbstractFactoryState state)
   {
      // The persisted timestamp and tick count are resumed, so a restored factory continues from
      // where the saved one stopped.
      this(((FactoryState)state).getHardwareAddress(),
         ((FactoryState)state).getTimestamp(),
         ((FactoryState)state).getTickCount(),
         ((FactoryState)state).getClockSequence() & ~0L);
   }

   /**
   * Validate given hardware address is acceptable for UUID version 1.
   * <p>Method is static for end user convenience.</p>
   * @param hardwareAddress Hardware address to verify.
   * @throws IllegalArgumentException Hardware address invalid for version 1
   *    UUID generation.
   */
   static void _validateHardwareAddress(byte[] hardwareAddress) throws IllegalArgumentException
   {
      if(hardwareAddress == null ||
         (hardwareAddress.length != 6 && hardwareAddress.length != 8))
         throw new IllegalArgumentException("Hardware address may not be null and must be 48 or 64 bits long");

      if(hardwareAddress.length == 8)
      {
         // An EUI-64 derived from an EUI-48 carries FF FE in bytes 3 and 4; only such addresses
         // can be reduced back to 6 bytes.
         if(hardwareAddress[3] != (byte)0xFF || hardwareAddress[4] != (byte)0xFE)
            throw new IllegalArgumentException("Invalid hardware address: EUI-64 address must be constructed from EIU-48");
      }
   }

   /**
   * New version 1 UUID factory constructor.
   * @param hardwareAddress EUI-48 Ethernet hardware address (IEEE/Xerox).
   * @param oldSysTime Previous system time in milliseconds.  The time in
   *    milliseconds is allocated to ticks which are then used to make
   *    available the required number of UUIDs.
   * @param tickCount Current tick count.
   * @param clockSeq Clock sequence.
   */
   private V1Factory(byte[] hardwareAddress, long oldSysTime, long tickCount, long clockSeq)
   {
      // Only 6-byte addresses are accepted here; callers must reduce an EUI-64 first.
      if(hardwareAddress == null || hardwareAddress.length != 6)
         throw new IllegalArgumentException("Invalid hardware address");

      m_node = hardwareAddress;
      m_oldSysTime = oldSysTime;
      m_tickCount = tickCount;

      m_seq = clockSeq;
      // The clock sequence keeps 14 bits, 0..16383, because the top two bits of its 16-bit field
      // hold the variant.
      m_seq &= 0x3FFFL;
   }

   /**
   * Returns the hardware address of the node of this UUID factory instance.
   * @return Hardware address, 6 bytes long.
   */
   public byte[] getHardwareAddress()
   {
      return m_node;
   }

   /**
   * @return {@link UUIDVersion#V1}.
   * @see UUIDFactory#getVersion()
   */
   @Override
   public UUIDVersion getVersion()
   {
      return UUIDVersion.V1;
   }

   /**
   * Returns state for version 1 UUID factories.
   * @see UUIDFactory#newState()
   */
   @Override
   protected AbstractFactoryState newState()
   {
      FactoryState state = new FactoryState();
      state.setVersion(getVersion());

      // This uses the same monitor as newUUID, so the saved time, tick and sequence come from one
      // consistent moment.
      synchronized(this)
      {
         state.setTimestamp(m_oldSysTime);
         state.setClockSequence((int)m_seq);
         state.setTickCount(m_tickCount);
         state.setHardwareAddress(m_node);
      }

      return state;
   }

   /**
   * @return <tt>true</tt>
   * @see UUIDFactory#requiresState()
   */
   @Override
   public boolean requiresState()
   {
      return true;
   }

   /**
   * Construct a new version 1 UUID as an array of 128-bit/16-byte octets.
   * @return UUID as 16 byte array of octets.
   * @throws CoreLimitExceededException Core limit exceeded (more than 10000
   *    UUIDs needed within a single millisecond to satisfy request).
   * @see UUIDFactory#newUUID()
   */
   @Override
   public byte[] newUUID() throws CoreLimitExceededException
   {
      long timestamp;
      long currTime;
      long tickCount;
      long seq;

      synchronized(this)
      {
         currTime = System.currentTimeMillis();

         tickCount = m_tickCount;
         seq = m_seq;

         // Within the same millisecond the tick advances. At 10000 it would spill into the next
         // millisecond's timestamp, so the call fails instead, and since m_tickCount is left
         // unchanged, further calls in that millisecond fail too. A later clock resets the tick to
         // 0, while an earlier clock keeps it.
         if(currTime == m_oldSysTime)
         {
            if(++tickCount >= TICKS_PER_MILLI)
               throw new CoreLimitExceededException("More than "+TICKS_PER_MILLI+" time-based UUIDs requested in a single millisecond");
         }
         else if(currTime > m_oldSysTime)
            tickCount = 0L;

         //
         // Clock went backwards, change the clock sequence...
         if(currTime < m_oldSysTime)
         {
            // A clock that went back could repeat earlier timestamps, so the sequence is bumped to
            // keep new UUIDs distinct; 16383 wraps to 0.
            seq = seq + 1L;

            seq &= 0x3FFFL;
            m_seq = seq;
         }

         //
         // Record new system time...
         m_oldSysTime = currTime;
         m_tickCount = tickCount;
      }

      //
      // Timestamp is 100's of nanoseconds since 15 October 1582...
      timestamp = currTime;
      // For example, currTime 0 (the Java epoch) gives 12219292800000 ms, which times 10000 is
      // 122192928000000000 100-ns ticks, plus the tick within the millisecond.
      timestamp += JAVA_EPOCH_OFFSET;

      timestamp *= TICKS_PER_MILLI;

      timestamp += tickCount;

      try(MemoryOutputStream buffer = new FixedSizeMemoryOutputStream(UUID_OCTETS_LEN))
      {
         try(BinaryOutputStream out = new BinaryOutputStream(buffer))
         {
            // The low 32 bits of the 60-bit timestamp become time_low, and the next 16 become
            // time_mid.
            out.writeInt((int)timestamp);

            timestamp >>>= 32;
            out.writeShort((short)timestamp);

            timestamp >>>= 16;
            // The top 12 bits become time_hi, with version 1 placed in the high nibble.
            timestamp = 0x1000L | (timestamp & 0x0FFFL);

            out.writeShort((short)timestamp);

            // The variant bits 10 sit above the 14-bit sequence, which is the form toJava accepts
            // without swapping.
            out.writeShort((short)(0x8000L | (seq & 0x3FFFL)));

            out.write(m_node);
         }
         catch(IOException e)
         {
            throw new IllegalStateException("Unexpected error constructing UUID", e);
         }

         return buffer.toByteArray();
      }
   }

   /**
   * Version 1 UUID state.
   */
   static final class FactoryState extends AbstractFactoryState
   {
      /**
       * The node is packed into the low 48 bits of a long, with the first address byte highest.
       */
      private long m_node;

      private long m_clockSequence;

      private long m_timestamp;

      private long m_tickCount;

      /**
      * @return Node
      */
      public long getNode()
      {
         return m_node;
      }

      /**
      * @param node Node
      */
      public void setNode(long node)
      {
         m_node = node;
      }

      /**
      * @return ClockSequence
      */
      public long getClockSequence()
      {
         return m_clockSequence;
      }

      /**
      * @param clockSequence ClockSequence
      */
      public void setClockSequence(long clockSequence)
      {
         m_clockSequence = clockSequence;
      }

      /**
      * Synthesize 6 byte hardware address field from node.
      */
      public byte[] getHardwareAddress()
      {
         byte[] hardwareAddress = new byte[6];

         hardwareAddress[0] = (byte)((this.getNode() >>> 40) & 0xFFL);
         hardwareAddress[1] = (byte)((this.getNode() >>> 32) & 0xFFL);
         hardwareAddress[2] = (byte)((this.getNode() >>> 24) & 0xFFL);
         hardwareAddress[3] = (byte)((this.getNode() >>> 16) & 0xFFL);
         hardwareAddress[4] = (byte)((this.getNode() >>> 8) & 0xFFL);
         hardwareAddress[5] = (byte)(this.getNode() & 0xFFL);

         return hardwareAddress;
      }

      /**
      * Unravel 6 byte hardware address field into a node.
      */
      public void setHardwareAddress(byte[] hardwareAddress)
      {
         // Each byte is masked after widening. A byte 0x80 widens to 0xFFFFFFFFFFFFFF80 and would
         // otherwise set every higher bit.
         setNode((((long)hardwareAddress[5] << 0) & 0xFFL) |
            (((long)hardwareAddress[4] << 8) & 0xFF00L) |
            (((long)hardwareAddress[3] << 16) & 0xFF0000L) |
            (((long)hardwareAddress[2] << 24) & 0xFF000000L) |
            (((long)hardwareAddress[1] << 32) & 0xFF00000000L) |
            (((long)hardwareAddress[0] << 40) & 0xFF0000000000L));
      }

      /**
      * @return Timestamp
      */
      public long getTimestamp()
      {
         return m_timestamp;
      }

      /**
      * @param timestamp Timestamp
      */
      public void setTimestamp(long timestamp)
      {
         m_timestamp = timestamp;
      }

      /**
      * @return TickCount
      */
      public long getTickCount()
      {
         return m_tickCount;
      }

      /**
      * @param tickCount TickCount
      */
      public void setTickCount(long tickCount)
      {
         m_tickCount = tickCount;
      }

      /**
      * @see AbstractFactoryState#emitJson(JSONHandler)
      */
      @Override
      public void emitJson(JSONHandler out) throws IOException
      {
         // These field names must match the ones read back in numberValue.
         out.name(FIELD_NODE).numberValue(Long.toString(getNode()));
         out.name(FIELD_TIMESTAMP).numberValue(Long.toString(getTimestamp()));
         out.name(FIELD_TICKS).numberValue(Long.toString(getTickCount()));
         out.name(FIELD_SEQUENCE).numberValue(Long.toString(getClockSequence()));
      }

      /**
      * @see JSONHandler#numberValue(String)
      */
      @Override
      public JSONHandler numberValue(String value) throws IOException
      {
         // Only values that have a member name, at object depth 0 and depth 1, are read into
         // fields; unknown names are ignored by the switch.
         if(getObjectDepth() == 0 && getDepth() == 1 && StringUtil.isDefined(getMemberName()))
         {
            try
            {
               switch(getMemberName())
               {
                  case FIELD_NODE:
                     setNode(Long.parseLong(value));
                     break;

                  case FIELD_TIMESTAMP:
                     setTimestamp(Long.parseLong(value));
                     break;

                  case FIELD_TICKS:
                     setTickCount(Long.parseLong(value));
                     break;

                  case FIELD_SEQUENCE:
                     // The sequence is truncated to int here; the constructor later keeps only 14
                     // bits.
                     setClockSequence((int)Long.parseLong(value));
                     break;
               }
            }
            catch(NumberFormatException e)
            {
               // The error is wrapped so that a bad number aborts parsing as a validation error
               // naming the field.
               throw new ParsingValidationException(new JSONParseException("Invalid value for field " + getMemberName() + ": " + value));
            }
         }

         // Every value is still passed on to the base handler, whether or not it was read into a
         // field.
         return super.numberValue(value);
      }
   }
}
