package internal.atlaslite.jcce.util.uuid;

/**
 * <p>UUID versions (RFC 4122).</p>
 *
 */
public enum UUIDVersion
{
   /** Time-based. */
   V1,

   /** DCE security. */
   V2,

   /** Name-based, MD5. */
   V3,

   /** Random. */
   V4,

   /** Name-based, SHA-1. */
   V5;

   /**
   * Returns the text form of this version, as written in factory state.
   * @return Text form, for example <tt>V1</tt>.
   */
   public String toXml()
   {
      return name();
   }
}
