package internal.atlaslite.jcce.util.uuid;

import internal.atlaslite.jcce.exception.ParsingValidationException;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;

import java.io.IOException;

/**
 * <p>State of a UUID factory. Written as a JSON object by {@link #toJson(JSONHandler)}, and read
 *    back by handing an instance to a JSON parser as its handler.</p>
 *
 */
public abstract class AbstractFactoryState implements JSONHandler
{
   private static final String FIELD_VERSION = "version";

   /** UUID version of the factory. */
   private UUIDVersion m_version;

   /** Number of open objects and arrays. */
   private int m_depth;

   /** Number of open objects below the outermost one, -1 outside any object. */
   private int m_objectDepth = -1;

   /** Name of the member whose value comes next, null if none. */
   private String m_memberName;

   /**
   * @return Version, null if not known.
   */
   public UUIDVersion getVersion()
   {
      return m_version;
   }

   /**
   * @param version Version
   */
   public void setVersion(UUIDVersion version)
   {
      m_version = version;
   }

   /**
   * Write this state as one JSON object: the version, then the fields of
   *    {@link #emitJson(JSONHandler)}.
   * @param out Handler receiving the JSON events.
   * @throws IOException Error from the handler.
   */
   public void toJson(JSONHandler out) throws IOException
   {
      out.startObject();
      out.name(FIELD_VERSION).stringValue(getVersion().toXml());
      emitJson(out);
      out.endObject();
   }

   /**
   * Write the version-specific members of this state.
   * @param out Handler receiving the JSON events.
   * @throws IOException Error from the handler.
   */
   protected abstract void emitJson(JSONHandler out) throws IOException;

   /**
   * @return Number of open objects and arrays, 1 within the outermost object.
   */
   protected int getDepth()
   {
      return m_depth;
   }

   /**
   * @return Number of open objects below the outermost one, 0 within the
   *    outermost object.
   */
   protected int getObjectDepth()
   {
      return m_objectDepth;
   }

   /**
   * @return Name of the member whose value is being read, null for an array
   *    element.
   */
   protected String getMemberName()
   {
      return m_memberName;
   }

   @Override
   public JSONHandler startObject() throws IOException
   {
      m_depth++;
      m_objectDepth++;
      m_memberName = null;
      return this;
   }

   @Override
   public JSONHandler endObject() throws IOException
   {
      m_depth--;
      m_objectDepth--;
      m_memberName = null;
      return this;
   }

   @Override
   public JSONHandler startArray() throws IOException
   {
      m_depth++;
      m_memberName = null;
      return this;
   }

   @Override
   public JSONHandler endArray() throws IOException
   {
      m_depth--;
      m_memberName = null;
      return this;
   }

   @Override
   public JSONHandler name(String name) throws IOException
   {
      m_memberName = name;
      return this;
   }

   /**
   * Reads the version member of the outermost object.
   * @see JSONHandler#stringValue(String)
   */
   @Override
   public JSONHandler stringValue(String value) throws IOException
   {
      if(getObjectDepth() == 0 && getDepth() == 1 && FIELD_VERSION.equals(getMemberName()))
      {
         UUIDVersion match = null;

         for(UUIDVersion version : UUIDVersion.values())
         {
            if(version.toXml().equals(value))
               match = version;
         }

         if(match == null)
            throw new ParsingValidationException(new JSONParseException("Invalid value for field " + FIELD_VERSION + ": " + value));

         setVersion(match);
      }

      return value();
   }

   @Override
   public JSONHandler numberValue(String value) throws IOException
   {
      return value();
   }

   @Override
   public JSONHandler booleanValue(boolean value) throws IOException
   {
      return value();
   }

   @Override
   public JSONHandler nullValue() throws IOException
   {
      return value();
   }

   /**
   * A value ends its member.
   */
   private JSONHandler value()
   {
      m_memberName = null;
      return this;
   }
}
