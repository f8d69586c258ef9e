package internal.atlaslite.jcce.exception;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasLoggableName;
import internal.atlaslite.jcce.json.HasToResponseTypes;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.util.ArrayUtil;
import internal.atlaslite.jcce.util.Base64Util;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StackUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

/**
 * 
 * An {@link Exception} implementation that incorporates user and system messages and metadata and
 * can be linked to any other exceptions, ensuring a message hierarchy.
 * 
 */
public class CoreException
    extends Exception
    implements HasBuildString, HasLoggableName, HasToResponseTypes
{
/*----------------------------------------------------------
 * M E M B E R   V A R I A B L E S
 *-------------------------------------------------------- */

  /** The metadata for this exception. */
  @Deprecated
  private Map<String,String> m_metadata;

  /** The localized message for this exception. */
  private LocalizableMessage m_localizableMessage;

  /** The logging message for this exception. */
  private LoggableMessage m_loggableMessage;

  /** The Core exception that is the cause of this exception. */
  private CoreException m_cause;

  /** The level at which (or by which) this exception was logged.  OFF if never logged. */
  private Level m_loggedLevel = Level.OFF;

  /** List of peer exceptions - exceptions not in the primary object hierarchy. */
  private List<CoreException> m_peers;

/*----------------------------------------------------------
 * S T A T I C   C O N S T A N T S
 *-------------------------------------------------------- */

  /**
   * The log level at which to log any root Java exception in the hierarchy.
   */
  private static final Level ROOT_CAUSE_LEVEL = Level.FINEST;

/*----------------------------------------------------------
 * P U B L I C   S T A T I C   C O N S T A N T S
 *-------------------------------------------------------- */

  public static final String NULL          = "[null]";
  public static final String UNKNOWN       = "[Unknown]";
  
/*----------------------------------------------------------
 * E L E M E N T   N A M E S
 *-------------------------------------------------------- */

  public  static final String COREEXCEPTION_ELEMENT = "CCE";
  /**
   * The short names are used by the DOM toXML/toXmlConcise forms and by the Element constructor.
   */
  private static final String METADATA_ELEMENT      = "MD";
  private static final String KEY_ATTRIBUTE         = "k";
  private static final String CAUSE_ELEMENT         = "C";
  private static final String PEERS_ELEMENT         = "P";

  /**
   * The long names are used by the stream XML, JSON and text forms.
   */
  public  static final String ELEMENT_COREEXCEPTION = "CoreException";
  public  static final String ELEMENT_USERMESSAGE   = "UserMessage";
  public  static final String ELEMENT_SYSTEMMESSAGE = "SystemMessage";
  private static final String ELEMENT_METADATA      = "Metadata";
  private static final String ATTRIBUTE_KEY         = "key";
  private static final String ATTRIBUTE_VALUE       = "value";
  private static final String ELEMENT_CAUSE         = "Cause";
  private static final String ELEMENT_PEERS         = "Peers";

/*----------------------------------------------------------
 * C O N S T R U C T O R S
 *-------------------------------------------------------- */

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create a Core exception with a system message used by support systems.</p>
   *
   * @param systemMessage  The system (support) message.
   */
  public CoreException(
    LoggableMessage systemMessage)
  {
    // Squirrel away.  Avoid overhead of creating empty metadata objects until needed.
    m_loggableMessage = systemMessage;   // The system (support) message
  }

  /**
   * <p>Copy constructor.</p>
   * 
   * <p>Create a copy of the specified Core exception, excluding the logged level.</p>
   *
   * @param e  An Core exception or derivative.
   */
  protected CoreException(
    CoreException e)
  {
    // Squirrel away.  Avoid overhead of creating empty metadata objects until needed.
    m_loggableMessage    = e.m_loggableMessage;
    m_localizableMessage = e.m_localizableMessage;
    // The metadata map and peer list get new containers, but the peer exceptions themselves are
    // shared with the source.
    if (!CollectionUtil.isEmpty(e.m_metadata)) {
      m_metadata = new HashMap<String,String>(e.m_metadata);
    }

    // The Core cause is shared, not copied. This constructor calls the implicit super(), so the
    // source's Java cause is not carried over and getCause() is null on the copy. The logged level
    // stays OFF.
    m_cause = e.m_cause;
    if (!CollectionUtil.isEmpty(e.m_peers)) {
      m_peers = new ArrayList<CoreException>(e.m_peers);
    }
  }

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create a Core exception with a user message used by end users for identification.</p>
   *
   * @param userMessage  The user message.
   * @param systemMessage  The system (support) message.
   */
  public CoreException(
      LocalizableMessage userMessage,
      LoggableMessage systemMessage)
  {
    // Squirrel away.  Avoid overhead of creating empty metadata objects until needed.
    m_localizableMessage = userMessage;   // The user message

    m_loggableMessage = systemMessage;   // The system (support) message
  }

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create a Core exception with a user message used by end users for identification and a 
   * system message used by support systems.</p>
   *
   * @param userMessage  The user message.
   * @param systemMessage  The system (support message).
   */
  public CoreException(
      LocalizableMessage userMessage,
      String systemMessage)
  {
    this(userMessage, new LoggableMessageBuilder(systemMessage, true).build());
  }

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create a Core exception with a user message used by end users for identification.</p>
   *
   * @param userMessage  The user message.
   */
  public CoreException(
    LocalizableMessage userMessage)
  {
    // Squirrel away.  Avoid overhead of creating empty metadata objects until needed.
    m_localizableMessage = userMessage;   // The user message
  }

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create an Core exception from another Throwable.</p>
   *
   * @param t  A Throwable.  If it is an Core exception, it becomes the Core cause.
   */
  public CoreException(
    Throwable t)
  {
    // A CoreException argument goes only into m_cause, and the Throwable cause is then fixed to
    // null, so getCause() only ever reports a non-Core throwable. Any other throwable becomes the
    // Java cause and leaves m_cause null. Because the super constructor sets the cause even when
    // it is null, a later initCause() on these instances throws IllegalStateException. Every walk
    // over the hierarchy checks both slots for this reason.
    super(t instanceof CoreException
        // Core exceptions are kept as the Core cause, not as the Java cause.
        ? (Throwable) null
        // Default to being a throwable.
        : t);

    // Squirrel away.
    if (t instanceof CoreException) {
      m_cause = (CoreException) t;
    }
  }

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create an Core exception from another Throwable.</p>
   *
   * @param systemMessage  A system (support) message.
   * @param t  A Throwable.  If it is an Core exception, it becomes the Core cause.
   */
  public CoreException(
    LoggableMessage systemMessage,
    Throwable t)
  {
    this(t);

    // Squirrel away (after copy).
    m_loggableMessage = systemMessage;
  }

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create an Core exception from a string source, using it for<br>
   * the system message.</p>
   *
   * @param message  A system (support) message.
   */
  public CoreException(
    String message)
  {
    // Hit the overloaded one.
    this(message, (Throwable) null);
  }

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create an Core exception from a string source and
   * Throwable.</p>
   *
   * @param message  A system (support) messages.
   * @param t  A Throwable.  If it is an Core exception, it becomes the Core cause.
   */
  public CoreException(
    String message,
    Throwable t)
  {
    // Messages built from a plain string here are marked SEVERE. The
    // LocalizableMessage-with-String constructors build the system message without setting a
    // level.
    this(new LoggableMessageBuilder(message, true).level(Level.SEVERE).build(), t);
  }

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create an Core exception from another Throwable.</p>
   *
   * @param userMessage  A user message.
   * @param t  A Throwable.  If it is an Core exception, it becomes the Core cause.
   */
  public CoreException(
    LocalizableMessage userMessage,
    Throwable t)
  {
    this(t);

    // Squirrel away (after copy).
    m_localizableMessage = userMessage;
  }


  /**
   * <p>Constructor.</p>
   * 
   * <p>Create an Core exception from another Throwable.</p>
   *
   * @param userMessage  A user message.
   * @param systemMessage  A system (support) message.
   * @param t  A Throwable.  If it is an Core exception, it becomes the Core cause.
   */
  public CoreException(
    LocalizableMessage userMessage,
    String systemMessage,
    Throwable t)
  {
    this(userMessage, new LoggableMessageBuilder(systemMessage, true).build(), t);
  }

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create an Core exception from another Throwable.</p>
   *
   * @param userMessage  A user message.
   * @param systemMessage  A system (support) message.
   * @param t  A Throwable.  If it is an Core exception, it becomes the Core cause.
   */
  public CoreException(
    final LocalizableMessage userMessage,
    final LoggableMessage systemMessage,
    final Throwable t)
  {
    this(t);

    // Squirrel away (after copy).
    m_localizableMessage = userMessage;
    m_loggableMessage = systemMessage;
  }

  /**
   * <p>Constructor.</p>
   * 
   * <p>Create an Core abstract exception from an XML element.</p>
   *
   * @param element  An XML element representing this instance.
   * @param resolver The resource key resolver, which cannot be null if {@code element} uses keys for localization.
   */
  public CoreException(
    final Element element,
    IResourceKeyResolver resolver)
  {
    Element messageElement = XMLUtil.getChildElementNS(
      element,
      Namespace.NULL,
      "LOCM");
    if (null != messageElement) {
      m_localizableMessage = new LocalizableMessage(messageElement, resolver);
    }

    messageElement = XMLUtil.getChildElementNS(
      element,
      Namespace.NULL,
      "LOGM");
    if (null != messageElement) {
      m_loggableMessage = new LoggableMessage(messageElement);
    }

    // Next, any metadata.
    for (Element child : XMLUtil.getChildElements(element, METADATA_ELEMENT)) {
      String key   = XMLUtil.getAttributeNS(child, Namespace.NULL, KEY_ATTRIBUTE);
      // Metadata text is Base64 of UTF-8, as toXML writes it. The decoded value is trimmed, and
      // entries with an undefined key or value are dropped rather than stored.
      String value = StringUtil.toUTF8String(Base64Util.decode(XMLUtil.getText(child))).trim();

      if (StringUtil.isDefined(key) && StringUtil.isDefined(value)) {
        addMetadata(key, value);
      }
    }

    // Next, the cause.
    Element child = XMLUtil.getChildElementNS(element, Namespace.NULL, CAUSE_ELEMENT);
    if (null != child) {
      // The CCE inside the C child and each CCE inside the P child are parsed as exception
      // elements of their own, recursively, with the same resolver. No Java cause is restored, so
      // getCause() is null on the result.
      child = XMLUtil.getChildElementNS(child, Namespace.NULL, COREEXCEPTION_ELEMENT);
      m_cause = null != child ? new CoreException(child, resolver) : null;
    }

    // Do the peers, too.
    for (Element peers : XMLUtil.getChildElements(element, PEERS_ELEMENT)) {
      for (Element peer : XMLUtil.getChildElements(peers, COREEXCEPTION_ELEMENT)) {
        addPeer(new CoreException(peer, resolver));
      }
    }
  }

/*----------------------------------------------------------
 * P U B L I C   M E T H O D S
 *-------------------------------------------------------- */
  
  /**
   * @return {@code true} if this exception has been logged; {@code false} otherwise.
   */
  public boolean isLogged()
  {
    return !Level.OFF.equals(getLoggedLevel());
  }

  /**
   * @return The level at which this exception was logged.
   */
  public Level getLoggedLevel()
  {
    return m_loggedLevel;
  }

  /**
   * Sets the level at which to log this exception.
   *
   * @param level The level at which to log, or {@code null} for {@link Level#OFF}.
   */
  public void setLogged(Level level)
  {
    // null maps to OFF, which isLogged() reads as never logged; passing Level.OFF has the same
    // effect.
    m_loggedLevel = null != level ? level : Level.OFF;
  }

  /**
   * Gets a dictionary containing application defined metadata key/value pairs.  This is NOT globalization data
   * AND IT WILL NOT BE LOCALIZED OR TRANSLATED.
   * 
   * @return A read-only dictionary of key/value strings.
   */
  public Map<String,String> getMetadata()
  {
    // Exposed to integrators.  Avoid null-pointer exceptions.
    if (null == m_metadata) return new HashMap<String, String>();

    // The unmodifiable wrapper is a live view, so later addMetadata calls show through it. With no
    // metadata, a fresh HashMap is returned that is modifiable but detached; writes to it never
    // reach this exception.
    return Collections.unmodifiableMap(m_metadata);
  }

  /**
   * <p>Gets the metadata for the specified key.</p>
   * 
   * @param key The metadata key.
   * 
   * @return The metadata associated with that key, or {@code null} if the key does not exist.
   */
  public String getMetadata(String key)
  {
    return (null != m_metadata) ? m_metadata.get(key) : null;
  }

  /**
   * Appends to the metadata dictionary for this exception.
   *
   * @param metadata The metadata to append to the current map.
   */
  public void addMetadata(Map<String,String> metadata)
  {
    if (null != metadata) {
      if (null == m_metadata) {
        m_metadata = new HashMap<String, String>();
      }
      m_metadata.putAll(metadata);
    }
  }

  /**
   * Replaces the metadata dictionary for this exception.
   *
   * @param iocMetadata The metadata to use as the new map.
   */
  public void setMetadata(Map<String,String> iocMetadata)
  {
    m_metadata = null;
    // A null argument leaves the metadata cleared. A non-null map is copied entry by entry, so
    // later changes to the caller's map are not seen.
    addMetadata(iocMetadata);
  }

  /**
   * Retrieves an integer value from the metadata.
   * 
   * @param key The unique key whose value to get.
   * 
   * @param defaultValue The value to return.
   * 
   * @return The value for that key that can be parsed as an integer.
   */
  public int getIntegerMetadata(
    String key,
    int defaultValue)
  {
    String value = getMetadata(key);
    if (null != value) {
      try {
        // Any parse failure returns defaultValue. "42" gives 42, while "4.2", " 42" or
        // "99999999999" give the default.
        return Integer.parseInt(value);
      }
      catch (Exception x) {
        return defaultValue;
      }
    }

    return defaultValue;
  }

  /**
   * Retrieves an boolean value from the metadata.
   * 
   * @param key The unique key whose value to get.
   * 
   * @param defaultValue The value to return.
   * 
   * @return The value for that key that can be interpreted as a boolean.
   */
  public boolean getBooleanMetadata(
    String key,
    boolean defaultValue)
  {
    String value = getMetadata(key);
    if (null != value) {
      // The default applies only when the key is absent. A present value is always passed to
      // StringUtil.parseBoolean, whatever it holds.
      return StringUtil.parseBoolean(value);
    }

    return defaultValue;
  }

  /**
   * <p>Adds metadata to the exception, creating a new entry if the key
   * isn't found in an existing entry.</p>
   * 
   * @param key The key to use for this metadata.
   * 
   * @param value The value to use for this metadata.
   */
  public void addMetadata(
    String key,
    String value)
  {
    if (null == m_metadata) {
      m_metadata = new HashMap<String,String>();
    }
    m_metadata.remove(key);
    m_metadata.put(key, value);
  }

  /**
   * Adds a peer exception to this exception.
   * 
   * @param exception A peer exception.
   */
  public void addPeer(CoreException exception)
  {
    if (null != exception) {
      // Null is ignored, but duplicates are not checked, so adding the same exception twice
      // repeats its messages and IDs in every walk.
      if (null == m_peers) m_peers = new ArrayList<CoreException>();
      m_peers.add(exception);
    }
  }

  /**
   * @return A read-only collection of exception peers.
   */
  public List<CoreException> getPeers()
  {
    if (null == m_peers) return Collections.emptyList();

    return Collections.unmodifiableList(m_peers);
  }

  /**
   * <p>Gets whether this exception object has an localizable message.</p>
   * 
   * @return Whether this exception object has a user message.
   */
  public boolean localizableMessageExists()
  {
    return (null != m_localizableMessage);
  }

  /**
   * <p>Gets whether this exception object has a loggable message.</p>
   * 
   * @return Whether this exception object has a loggable message.
   */
  public boolean loggingMessageExists()
  {
    return (null != m_loggableMessage);
  }

  /**
     * Determines whether this exception formed any exceptions of the specified type in
     * the root exception chain or hierarchy.  This also searches the Java
     * exception cause chain.
     *
     * @param exceptionClass
     *          The class that an exception in the hierarchy must
     *          match.
     *
     * @return The Core exception that derives from the provided
     * class, if any.
     */
  public CoreException getExceptionOfClass(
      Class<?> exceptionClass )
  {
    if (null != exceptionClass) {
      return getExceptionOfClass(Collections.singletonList(exceptionClass));
    }

    return null;
  }

  /**
   * Determines whether this exception formed any exceptions of the specified type in
   * the root exception chain or hierarchy.  This also searches the Java
   * exception cause chain.
   *
   * @param componentClasses
   *          The set of classes that an exception in the hierarchy must
   *          match one of, or null to match None.
   *
   * @return The Core exception that derives from one of the provided
   * classes, if any.
   */
  public CoreException getExceptionOfClass(
      Class<?>[] componentClasses )
  {
    // An empty array returns null without searching.
    if (!ArrayUtil.isEmpty(componentClasses)) {
      return getExceptionOfClass(Arrays.asList(componentClasses));
    }

    return null;
  }

  /**
   * Determines whether this exception formed any exceptions of one of a set of
   * types in the root exception chain or hierarchy.  This also
   * searches the Java exception cause chain.
   *
   * @param componentClasses
   *          The set of classes that an exception in the hierarchy must
   *          match one of, or null to match None.
   *
   * @return The Core exception that derives from one of the provided
   * classes, if any.
   */
  public CoreException getExceptionOfClass(
      Collection<? extends Class<?>> componentClasses )
  {

    if (null != componentClasses) {
      // The top-level self.
      for (Class<?> cls : componentClasses) {
        // Matching uses the exact class name, not instanceof. A subclass matches only when its own
        // class is listed, and same-named classes from different class loaders also match. The
        // search order is this exception, the whole Core cause chain, this exception's direct Java
        // cause, then the peers depth-first. The first hit wins.
        if (cls.getName().equals(this.getClass().getName())) {
          return this;
        }
      }
    }

    // And any caused-by's.
    if (null != m_cause) {
      // This recursion passes the same collection, so a null collection still walks the hierarchy
      // and ends with null, while a null element throws NullPointerException. If an m_cause or
      // peer graph loops back to an earlier exception, this walk and the other recursive walks
      // never end.
      CoreException x = m_cause.getExceptionOfClass(componentClasses);
      if (null != x) return x;
    }

    // Recur any Java exceptions that may have seeded this Core exception hierarchy.
    if (null != getCause() && componentClasses != null) {
      for (Class<?> cls : componentClasses) {
        // When the direct Java cause matches, this CoreException is returned, because the result
        // type cannot hold the foreign throwable. The Java cause's own cause chain is not
        // inspected.
        if (cls.getName().equals(this.getCause().getClass().getName())) {
          return this;
        }
      }
    }

    // And any peers.
    if (null != m_peers) {
      for (CoreException x : m_peers) {
        x = x.getExceptionOfClass(componentClasses);
        if (null != x) return x;
      }
    }

    // Failed.
    return null;
  }

  /**
   * Gets this exception's hierarchy's user messages.
   * 
   * @param userMessages
   *          A list into which to get user messages.  If null, the list
   *          will be created.
   * 
   * @return The list of user messages.
   */
  public List<LocalizableMessage> getLocalizableMessages(
      List<LocalizableMessage> userMessages)
  {
    if (null == userMessages) {
      userMessages = new ArrayList<LocalizableMessage>();
    }

    // The top-level message.
    if (null != m_localizableMessage) {
      // The order is pre-order: this message, then the cause's whole sub-hierarchy, then each
      // peer's. getLoggableMessages, getCorrelationIds and getSystemIds use the same order, and
      // none of them removes duplicates.
      userMessages.add(m_localizableMessage);
    }

    // And any caused-by's.
    if (null != m_cause) {
      m_cause.getLocalizableMessages(userMessages);
    }

    // And any peers.
    if (null != m_peers) {
      for (CoreException x : m_peers) {
        x.getLocalizableMessages(userMessages);
      }
    }

    return userMessages;
  }

  /**
   * Resolve localizable messages across the hierarchy, supplying a locale
   * if needed, but retuning an empty string if there are no messages.
   *
   * @param resolver The resource key resolver.
   * @param locale   The localization for the messages.
   * @param separator  The separator between multiple messages.
   *
   * @return The resolved messages.
   */
  public String resolveLocalizableMessage(
         IResourceKeyResolver resolver,
         Locale              locale,
         String              separator)
  {
    StringBuilder buf = new StringBuilder(256);

        // Top level message first, prepending a separator if not at
        // the very beginning.
    if (null != m_localizableMessage) {

        // buf is still empty here, so no separator precedes the first message. Later separators
        // follow only non-empty text and never repeat: messages "A" and "B" with ", " give "A, B".
        if (StringUtil.isDefined(buf) && !StringUtil.terminatedBy(buf, separator))
        {
          buf.append(separator);
        }

        // Always use the caller-supplied locale.
        String message = m_localizableMessage.getMessage(resolver, locale);
        if (StringUtil.isDefined(message)) buf.append(message);
      }

      // And any caused-by's.
      if (null != m_cause) {

        if (0 != buf.length() && !StringUtil.terminatedBy(buf, separator)) {
          buf.append(separator);
        }

      // The nested call resolves the cause's whole sub-hierarchy with the same resolver, locale
      // and separator.
      buf.append(m_cause.resolveLocalizableMessage(resolver, locale, separator));
    }

    // And the peers.
    if (null != m_peers) {

      for (CoreException x : m_peers) {

        if (0 != buf.length() && !StringUtil.terminatedBy(buf, separator)) {
          buf.append(separator);
        }

        buf.append(x.resolveLocalizableMessage(resolver, locale, separator));
      }
    }

    // A cause or peer without user messages leaves a separator at the end: drop it.
    if (StringUtil.terminatedBy(buf, separator)) {
      buf.setLength(buf.length() - separator.length());
    }

    return buf.toString();
  }

  /**
   * Gets this exception's hierarchy's log messages.
   * 
   * @param logMessages
   *      A list into which to get log messages.  If null, the list
   *      will be created.
   * 
   * @return The list of log messages.
   */
  public List<LoggableMessage> getLoggableMessages(
      List<LoggableMessage> logMessages)
  {
    if (null == logMessages) {
      logMessages = new ArrayList<LoggableMessage>();
    }

    // The top-level message.
    if (null != m_loggableMessage) {
      logMessages.add(m_loggableMessage);
    }

    // And any caused-by's.
    if (null != m_cause) {
      m_cause.getLoggableMessages(logMessages);
    }

    // Any real Java cause?  Construct an ad hoc message.
    if (null != getCause()) {
      // The Java cause gets an added FINEST message, placed after the Core cause chain's messages
      // and before the peers'. It is always built with indent 0 and "\n".
      logMessages.add(new LoggableMessage(
        getCauseDescription(0, "\n"),
        ROOT_CAUSE_LEVEL));
    }

    // And any peers.
    if (null != m_peers) {
      for (CoreException x : m_peers) {
        x.getLoggableMessages(logMessages);
      }
    }

    return logMessages;
  }

  /**
   * Resolve loggable messages across the hierarchy, returning an empty
   * string if there are no messages.
   *
   * @param indent  The indent level, used to distinguish caused-by's.
   * @param separator  The separator between multiple messages.
   *
   * @return The resolved messages.
   */
  public String resolveLoggableMessage(
         int    indent,
         String separator)
  {
    return resolveLoggableMessage(indent, separator, Level.ALL);
  }

  /**
   * Resolve loggable messages across the hierarchy, returning an empty
   * string if there are no messages.
   *
   * @param indent  The indent level, used to distinguish caused-by's.
   * @param separator  The separator between multiple messages.
   * @param level   The level at which requested messages should be logged.
   *
   * @return The resolved messages.
   */
  public String resolveLoggableMessage(
    int    indent,
    String separator,
    Level  level )
  {
    StringBuilder buf = new StringBuilder(256);

    // Top level message first, prepending a separator if not at
    // the very beginning.
    if (null != m_loggableMessage && m_loggableMessage.isLoggableAt(level))
    {

        // buf is still empty here, so no separator is ever prepended to the top-level message.
        if (0 != buf.length() && !StringUtil.terminatedBy(buf, separator))
        {
          buf.append(separator);
        }

        buf.append(m_loggableMessage.getFormattedMessage(indent, separator));
    }

    // Any parent exception.
    if (null != m_cause) {
      // Causes, the Java cause text and peers are all indented 2 deeper than this exception, so
      // nesting shows as indentation. No separator is inserted between these parts; each part
      // supplies its own trailing separator.
      buf.append(m_cause.resolveLoggableMessage(indent + 2, separator, level));
    }

    // Does any Java exception seed this Core exception hierarchy?
    // Construct an ad hoc message.
    if (       null    != getCause()
        && ROOT_CAUSE_LEVEL.intValue() >= level.intValue() ) {
      // The root-cause text counts as a FINEST (300) message. It is included only when the
      // requested level's intValue is 300 or lower, so INFO (800) omits it while ALL
      // (Integer.MIN_VALUE) includes it. anyLoggableData applies the same test, so log() does not
      // return early while this text would print.
      buf.append(getCauseDescription(indent + 2, separator));
  }

    // And the peers.
    if (null != m_peers) {
      for (CoreException x : m_peers) {
        buf.append(x.resolveLoggableMessage(indent + 2, separator, level));
      }
    }

    return buf.toString();
  }

  /**
   * Does this exception or any of its descendants have any loggable data?
   *
   * @param   level   The level at which loggable data is requested.
   *
   * @return  true if there is any loggable data; false otherwise.
   */
  public boolean anyLoggableData(Level level)
  {
    // The top-level message.
    if (null != m_loggableMessage && m_loggableMessage.isLoggableAt(level)) {
      return true;
    }

    // And any caused-by's.
    if (null != m_cause && m_cause.anyLoggableData(level)) return true;

    // Java exception?
    if (       null    != getCause()
        && ROOT_CAUSE_LEVEL.intValue() >= level.intValue() ) {
      return true;
    }

    // And any peers.
    if (null != m_peers) {
      for (CoreException x : m_peers) {
        if (x.anyLoggableData(level)) return true;
      }
    }

    return false;
  }

  /**
   * Get all the correlation IDs associated with this full exception.  These
   * are used for debug tracking.
   *
   * @param ids The list of IDs to join, or null to create one.
   *
   * @return The list of IDs.
   */
  public List<String> getCorrelationIds(List<String> ids)
  {
    if (null == ids) {
      ids = new ArrayList<String>();
    }

    // The top-level ID.
    if (       null != m_loggableMessage
        && StringUtil.isDefined(m_loggableMessage.getCorrelationId())
    ) {
      ids.add(m_loggableMessage.getCorrelationId());
    }

    // And any caused-by's.
    if (null != m_cause) {
      m_cause.getCorrelationIds(ids);
    }

    // And any peers.
    if (null != m_peers) {
      for (CoreException x : m_peers) {
        x.getCorrelationIds(ids);
      }
    }

    return ids;
  }

  /**
   * Get all the system IDs (localizable message resource key postfixes) associated
   * with this full exception.
   *
   * @param ids The list of IDs to join, or null to create one.
   *
   * @return The list of IDs.
   */
  public List<String> getSystemIds(List<String> ids)
  {
    if (null == ids) {
      ids = new ArrayList<String>();
    }

    // The top-level ID.
    if (       null != m_localizableMessage
        && StringUtil.isDefined(
            m_localizableMessage.getResourceKeyPostfix() )
    ) {
      ids.add(m_localizableMessage.getResourceKeyPostfix());
    }

    // And any caused-by's.
    if (null != m_cause) {
      m_cause.getSystemIds(ids);
    }

    // And any peers.
    if (null != m_peers) {
      for (CoreException x : m_peers) {
        x.getSystemIds(ids);
      }
    }

    return ids;
  }

  /**
   * <p>Clears the localized messages for this entire Core exception
   * hierarchy.</p>
   */
  public void clearLocalizableMessages()
  {
    m_localizableMessage = null;

    // And any caused-by's.
    if (null != m_cause) {
      // Only messages are cleared; metadata, causes, peers and the Java cause stay.
      m_cause.clearLocalizableMessages();
    }

    // And any peers.
    if (null != m_peers) {
      for (CoreException x : m_peers) {
        x.clearLocalizableMessages();
      }
    }
  }

  /**
   * <p>Clears the logging messages for this entire Core exception
   * hierarchy.</p>
   */
  public void clearLoggableMessages()
  {
    m_loggableMessage = null;

    // And any caused-by's.
    if (null != m_cause) {
      m_cause.clearLoggableMessages();
    }

    // And any peers.
    if (null != m_peers) {
      for (CoreException x : m_peers) {
        x.clearLoggableMessages();
      }
    }
  }

  /**
   * Indicate whether a Java exception seeded this Core exception.
   *
   * @return true if this exception object has a seed; false otherwise.
   */
  public boolean haveCause ()
  {
    return getCause() != null;
  }

  /**
   * Get the ultimate exception at the end of this Core exception hierarchy's
   * cause chain, if any.
   *
   * @return null if there is no cause; otherwise the exception.
   */
  public Throwable getUltimateCause()
  {
    // This starts from the Java cause when there is one, otherwise from m_cause, and at every step
    // it prefers getCause() over a CoreException's m_cause. It returns the last link reached,
    // never this exception itself, and returns null when neither slot is set. Example: this, then
    // m_cause A, then A's Java cause IOException, yields the IOException.
    Throwable x = getCause() != null ? getCause() : m_cause;

    while (x != null) {
      if (x.getCause() != null) {
        x = x.getCause();
      }
      else if (   x instanceof CoreException
               && ((CoreException) x).m_cause != null)
      {
        x = ((CoreException) x).m_cause;
      }
      else {
        break;
      }
    }

    return x;
  }

  /** 
   * Get this exception and all its causes, starting with this exception.
   * Beware of runaways.
   * 
   * @return  An iterable over the exceptions in this Core exception's cause chain.
   */
  public Iterable<Throwable> getCauses()
  {
    return new Iterable<Throwable> () {

      @Override
      public Iterator<Throwable> iterator () {

        return new Iterator<Throwable> () {
          Throwable current = CoreException.this;

          @Override
          public boolean hasNext () {
            return current != null;
          }

          @Override
          public Throwable next () {
            if (!hasNext()) {
              throw new NoSuchElementException();
            }

            Throwable previous = current;
            // Each step follows the Java cause when present and falls back to m_cause only for a
            // CoreException without one, so the two chains are never both followed from one node.
            // This exception comes first, and peers are not visited. remove() is the default one
            // and throws UnsupportedOperationException.
            if (current instanceof CoreException && current.getCause() == null ) {
              current = ((CoreException) current).m_cause;
            }
            else {
              current = current.getCause();
            }
            return previous;
          }
        };
      }
    };
  }

  /**
   * Get a description of the Java exception that seeded this Core exception.
   * @return A root cause description, or an empty string if there is none.
   */
  private String getCauseDescription(
    final int    indent,
    final String separator)
  {
    final StringBuilder buf = new StringBuilder(256);

    // Only the direct Java cause is described, not its own causes, and "" is returned when there
    // is none. The message is indented at indent + 1 and the stack lines at indent + 3.
    if (haveCause()) {
      final String className = getCause().getClass().getName();
      final String message = getCause().getMessage();

      buf.append(StringUtil.getSpaces(indent)).append("Root cause exception: ")
         .append(className).append(separator);
      if (StringUtil.isDefined(message)) {
        buf.append(StringUtil.getSpaces(indent + 1));
        StringUtil.appendWithIndent(buf, message, indent + 1);
        buf.append(separator);
      }

      // Add the stack.
      String[] stack = StackUtil.getStackTrace(getCause(), 10);
      if (0 != stack.length) {
        buf.append(StringUtil.getSpaces(indent + 1)).append("Call Stack:")
           .append(separator);

        for (String frame : stack) {
          buf.append(StringUtil.getSpaces(indent + 3)).append(frame)
             .append(separator);
        }
      }
      else {
        buf.append(StringUtil.getSpaces(indent + 1))
           .append("No call stack available")
           .append(separator);
      }
    }

    return buf.toString();
  }

/*----------------------------------------------------------
 * P U B L I C   M E T H O D S : HasLoggableName
 *-------------------------------------------------------- */

  /**
   * @return The simple class name, the system message if any and the proximate cause if any.
   */
  @Override
  public String getLoggableName()
  {
    StringBuilder buf = new StringBuilder();
    buf.append(getClass().getSimpleName());
    if (m_loggableMessage != null && m_loggableMessage.messageExists()) {
      buf.append(": ").append(m_loggableMessage.getUnformattedMessage());
    }

    if (getCause() != null) {
      // A Java cause wins over m_cause here and is shown by class name only. A Core cause is shown
      // by its own loggable name, so nested causes nest the parentheses, e.g. "AException: failed
      // (Proximate cause: BException: timeout (Proximate cause: java.io.IOException))".
      buf.append(" (Proximate cause: ").append(getCause().getClass().getName()).append(')');
    }
    else if (m_cause != null) {
      buf.append(" (Proximate cause: ").append(m_cause.getLoggableName()).append(')');
    }

    return buf.toString();
  }

/*----------------------------------------------------------
 * O V E R R I D E D   P U B L I C   M E T H O D S : Throwable
 *-------------------------------------------------------- */

  /* (non-Javadoc)
   * @see java.lang.Throwable#getMessage()
   */
  @Override
  public String getMessage()
  {
    // This returns only this exception's unformatted system message. The user message, causes and
    // peers are left out, and null is returned when there is no system message.
    if (m_loggableMessage != null) {
      return m_loggableMessage.getUnformattedMessage();
    }
    else {
      return null;
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Throwable#getLocalizedMessage()
   */
  public String getLocalizedMessage(Locale locale) {
    // The base getResourceResolver() returns null, so unless a subclass supplies a resolver this
    // always falls back to getMessage(). Only this exception's own user message is tested, so if
    // only causes or peers carry user messages the fallback is used as well. With a resolver, the
    // messages of the whole hierarchy are joined with ", ".
    if (m_localizableMessage != null && getResourceResolver() != null) {
      return resolveLocalizableMessage(getResourceResolver(), locale, ", ");
    }
    else {
      return getMessage();
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Throwable#getLocalizedMessage()
   */
  @Override
  public String getLocalizedMessage() {
    return getLocalizedMessage(Locale.getDefault());
  }

  /**
   * Get the resource resolver associated with this exception, necessary if the 
   * exception has localizable messages.
   * 
   * @return The resource resolver, or null if this exception has no localizable 
   * messages.
   */
  public IResourceKeyResolver getResourceResolver() {
    // Subclasses with localizable messages override this, because getLocalizedMessage() needs a
    // non-null result to resolve them.
    return null;
  }

/*----------------------------------------------------------
 * P U B L I C   M E T H O D S : Object
 *-------------------------------------------------------- */
  
  /**
   * Append internal data to string for developers only (non-localized).
   * 
   * @see #buildString(StringBuilder, int)
   * 
   * @return A debug string of the contents of this exception.
   */
  @Override
  public final String toString()
  {
    // Being final and overriding Throwable.toString(), this full debug dump is what
    // printStackTrace() and string concatenation show instead of the usual "class: message" line.
    return buildString(new StringBuilder(), 0).toString();
  }
  
  /* (non-Javadoc)
   * @see internal.atlaslite.jcce.interfaces.base.HasBuildString#buildString(java.lang.StringBuilder, int)
   */
  @Override
  public StringBuilder buildString(
    final StringBuilder buf,
    final int         level)
  {
    // Header.
    StringUtil.toStringSimpleClass(buf, this, level);

    // Is this exception logged?
    StringUtil.toString(buf, "Logged", Boolean.valueOf(isLogged()), level + 1);
    
    // Show metadata if any.
    if (!CollectionUtil.isEmpty(m_metadata)) {

      StringUtil.label(buf, "Metadata", level + 1);
      for (Map.Entry<String,String> kv : m_metadata.entrySet()) {
        StringUtil.toString(buf, "Key", kv.getKey(), level + 2);
        StringUtil.toString(buf, "Value", kv.getValue(), level + 2);
      }
    }

    // The message components, user message first.
    StringUtil.toString(buf, m_localizableMessage, level + 1);

    StringUtil.toString(buf, m_loggableMessage, level + 1);
    
    // Proximate cause.
    StringUtil.toString(buf, m_cause, level + 2);

    // If there's a Java exception, document this.
    if (getCause() != null) {
      StringUtil.label(buf, "Root cause", level + 2);
      StringUtil.toString(buf, StackUtil.toBuildString(getCause(), 5), level + 3);
    }

    // Last, add any peers.
    if (!CollectionUtil.isEmpty(m_peers)) {
      StringUtil.toString(buf, m_peers, level + 2);
    }

    return buf;
  }

  /**
   * Indented debugging variety.
   * 
   * @param level The indent level.
   * 
   * @return A string representation of this object for debug.
   */
  public final String toString(final int level)
  {
    return buildString(new StringBuilder(), level).toString();
  }

/*----------------------------------------------------------
 * P U B L I C   M E T H O D S : HasToXML
 *-------------------------------------------------------- */

  /**
   * Writes this exception into an XML element.
   * 
   * @param elem The element into which to place the data.
   * 
   * @return The given element.
   * 
   * @throws Exception on any serialization error.
   */
  public Element toXML(Element elem)
    throws Exception
  {
    // This returns the parent elem, whereas toXmlConcise returns the new CCE element. Metadata
    // values go out as Base64 of their UTF-8 bytes, keyed by the k attribute, so any characters
    // survive. HashMap iteration leaves their order unspecified.
    Element exceptionElement = XMLUtil.appendChildNS(elem, Namespace.NULL, COREEXCEPTION_ELEMENT);
    
    // User messages?
    if (null != this.m_localizableMessage){
      this.m_localizableMessage.toXML(exceptionElement);
    }
    
    // System messages?
    if (null != this.m_loggableMessage) {
      this.m_loggableMessage.toXML(exceptionElement);
    }
    
    // Put out any metadata.
    if (null != m_metadata) {
      for (String key : m_metadata.keySet()) {
        String value = m_metadata.get(key);
        Element child = XMLUtil.createElementNS(
            exceptionElement.getOwnerDocument(), Namespace.NULL, METADATA_ELEMENT);
        XMLUtil.setText(child, Base64Util.encode(StringUtil.toUTF8Bytes(value)));
        XMLUtil.setAttributeNS(child, Namespace.NULL, KEY_ATTRIBUTE, key);

        exceptionElement.appendChild(child);
      }
    }

    // The top-level self cause. Be sure it is added last to the child list.
    if (null != m_cause) {
      Element child = XMLUtil.createElementNS(exceptionElement.getOwnerDocument(), Namespace.NULL, CAUSE_ELEMENT);
      exceptionElement.appendChild(child);
      m_cause.toXML(child);
    }
    // Any Java exception that is a cause?
    else if (null != getCause()) {
      
      // A Java cause is written only when there is no Core cause. It is written as a new exception
      // holding just its class name at FINEST; its message and stack are not serialized.
      LoggableMessage causeMessage = 
          new LoggableMessage(getCause().getClass().getName(), ROOT_CAUSE_LEVEL);
      
      Element child = XMLUtil.createElementNS(exceptionElement.getOwnerDocument(), Namespace.NULL, CAUSE_ELEMENT);
      exceptionElement.appendChild(child);
      new CoreException(causeMessage).toXML(child);
    }
    
    if (null != m_peers && !m_peers.isEmpty()) {
      Element child = XMLUtil.createElementNS(exceptionElement.getOwnerDocument(), Namespace.NULL, PEERS_ELEMENT);
      exceptionElement.appendChild(child);
      // All peers go as sibling CCE elements under a single P element.
      for (CoreException x : m_peers) {
        x.toXML(child);
      }
    }

    return elem;
  }
  
  /**
   * Like toXML() above, but writes the concise form of the messages and returns the new exception element.
   */
  public Element toXmlConcise(Element elem) {
    Element exceptionElement = XMLUtil.appendChildNS(elem, Namespace.NULL, COREEXCEPTION_ELEMENT);
  
    // User messages?
    if (null != this.m_localizableMessage) {
      this.m_localizableMessage.toXmlConcise(exceptionElement);
    }
  
    // System messages?
    if (null != this.m_loggableMessage) {
      this.m_loggableMessage.toXmlConcise(exceptionElement);
    }
  
    // Put out any metadata.
    if (null != m_metadata) {
      for (String key : m_metadata.keySet()) {
        String value = m_metadata.get(key);
        Element child = XMLUtil.createElementNS(exceptionElement.getOwnerDocument(), Namespace.NULL, METADATA_ELEMENT);
        XMLUtil.setText(child, Base64Util.encode(StringUtil.toUTF8Bytes(value)));
        XMLUtil.setAttributeNS(child, Namespace.NULL, KEY_ATTRIBUTE, key);
        exceptionElement.appendChild(child);
      }
    }
  
    // The top-level self cause. Be sure it is added last to the child list.
    if (null != m_cause) {
      Element child = XMLUtil.createElementNS(exceptionElement.getOwnerDocument(), Namespace.NULL, CAUSE_ELEMENT);
      exceptionElement.appendChild(child);
      m_cause.toXmlConcise(child);
    }
    // Any Java exception that is a cause?
    else if (null != getCause()) {
      
      LoggableMessage causeMessage = 
          new LoggableMessage(getCause().getClass().getName(), ROOT_CAUSE_LEVEL);
      
      Element child = XMLUtil.createElementNS(exceptionElement.getOwnerDocument(), Namespace.NULL, CAUSE_ELEMENT);
      exceptionElement.appendChild(child);
      new CoreException(causeMessage).toXmlConcise(child);
    }
    
    if (null != m_peers && !m_peers.isEmpty()) {
      Element child = XMLUtil.createElementNS(exceptionElement.getOwnerDocument(), Namespace.NULL, PEERS_ELEMENT);
      exceptionElement.appendChild(child);
      for (CoreException x : m_peers) {
        x.toXmlConcise(child);
      }
    }
  
    return exceptionElement;
  }

  @Override
  public void toJson(final JSONHandler handler) throws IOException {
    
    // Every toJson call emits its own named "CoreException" member before opening its object, so a
    // caller must already be inside an open object. That is why the cause gets an extra
    // startObject/endObject and each peer array entry gets its own. The calls nest as Cause,
    // object, CoreException, object.
    handler.name("CoreException");
    handler.startObject();
    
    // User messages?
    if (null != this.m_localizableMessage) {
      handler.name(ELEMENT_USERMESSAGE);
      this.m_localizableMessage.toJson(handler);
    }
    
    // System messages?
    if (null != this.m_loggableMessage) {
      handler.name(ELEMENT_SYSTEMMESSAGE);
      this.m_loggableMessage.toJson(handler);
    }
    
    // Put out any metadata.
    if (null != m_metadata) {
      // The metadata is written as an array of key/value objects
      handler.name(ELEMENT_METADATA);
      handler.startArray();
      for (String key : m_metadata.keySet()) {
        String value = m_metadata.get(key);
        handler.startObject();
        JSONUtils.value(handler, ATTRIBUTE_KEY, key);
        JSONUtils.value(handler, ATTRIBUTE_VALUE, Base64Util.encode(StringUtil.toUTF8Bytes(value)));
        handler.endObject();
      }
      handler.endArray();
    }
    
    // The top-level self cause. Be sure it is added last to the child list.
    if (null != m_cause) {
      handler.name(ELEMENT_CAUSE);
      handler.startObject();
      m_cause.toJson(handler);
      handler.endObject();
    }
    // Any Java exception that is a cause?
    else if (null != getCause()) {
      LoggableMessage causeMessage = 
          new LoggableMessage(getCause().getClass().getName(), ROOT_CAUSE_LEVEL);
      CoreException cause = new CoreException(causeMessage);
      handler.name(ELEMENT_CAUSE);
      handler.startObject();
      cause.toJson(handler);
      handler.endObject();
    }
    
    // Peers element next
    if (!CollectionUtil.isEmpty(m_peers)) {
      handler.name(ELEMENT_PEERS);
      handler.startArray();
      for (CoreException x : m_peers) {
        handler.startObject();
        x.toJson(handler);
        handler.endObject();
      }
      handler.endArray();
    }
    
    handler.endObject();
  }

  @Override
  public void toXml(final XMLStreamWriter writer) throws XMLStreamException {
    Namespace namespace = Namespace.NULL;
    XMLUtil.startElementNS(writer, namespace, ELEMENT_COREEXCEPTION);
    
    // User messages?
    if (null != this.m_localizableMessage) {
      XMLUtil.startElementNS(writer, namespace, ELEMENT_USERMESSAGE);
      this.m_localizableMessage.toXml(writer);
      XMLUtil.endElementNS(writer);
    }
    
    // System messages?
    if (null != this.m_loggableMessage) {
      XMLUtil.startElementNS(writer, namespace, ELEMENT_SYSTEMMESSAGE);
      this.m_loggableMessage.toXml(writer);
      XMLUtil.endElementNS(writer);
    }
    
    // Put out any metadata.
    if (null != m_metadata) {
      for (String key : m_metadata.keySet()) {
        String value = m_metadata.get(key);
        XMLUtil.startElementNS(writer, namespace, ELEMENT_METADATA);
        XMLUtil.setAttributeNS(writer, namespace, ATTRIBUTE_KEY, key);
        // Here metadata values are written as escaped text, whereas the DOM and JSON forms write
        // Base64.
        writer.writeCharacters(XMLUtil.fixForXML(value));
        XMLUtil.endElementNS(writer);
      }
    }
    
    // The top-level self cause. Be sure it is added last to the child list.
    if (null != m_cause) {
      XMLUtil.startElementNS(writer, namespace, ELEMENT_CAUSE);
      m_cause.toXml(writer);
      XMLUtil.endElementNS(writer);
    }
    // Any Java exception that is a cause?
    else if (null != getCause()) {

      LoggableMessage causeMessage = 
          new LoggableMessage(getCause().getClass().getName(), ROOT_CAUSE_LEVEL);
      CoreException cause = new CoreException(causeMessage);
      XMLUtil.startElementNS(writer, namespace, ELEMENT_CAUSE);
      cause.toXml(writer);
      XMLUtil.endElementNS(writer);
    }
    
    // Peers element next
    if (!CollectionUtil.isEmpty(m_peers)) {
      XMLUtil.startElementNS(writer, namespace, ELEMENT_PEERS);
      for (CoreException x : m_peers) {
        x.toXml(writer);
      }
      XMLUtil.endElementNS(writer);
    }
    
    XMLUtil.endElementNS(writer);
  }
    
  /* (non-Javadoc)
   * @see internal.atlaslite.jcce.json.HasToResponseTypes#toText()
   */
  @Override
  public String toText() {
    return toText(0);
  }
  
  /**
   * Indented text variety.
   * 
   * @param level The indent level.
   * 
   * @return A text representation of this exception.
   */
  public String toText(final int level) {

    StringBuilder buf = new StringBuilder(512);
    
    // Root
    buf.append(StringUtil.getSpaces(level)).append(ELEMENT_COREEXCEPTION).append(":\n");
    
    // User messages?
    if (null != this.m_localizableMessage) {
      buf.append(StringUtil.getSpaces(level + 1)).append(ELEMENT_USERMESSAGE).append(":\n");
      buf.append(this.m_localizableMessage.toText(level + 2));
    }
    
    // System messages?
    if (null != this.m_loggableMessage) {
      buf.append(StringUtil.getSpaces(level + 1)).append(ELEMENT_SYSTEMMESSAGE).append(":\n");
      buf.append(this.m_loggableMessage.toText(level + 2));
    }
    
    // Put out any metadata.
    if (null != m_metadata) {
      // Section labels are indented at level + 1 and their contents at level + 2. A cause or peer
      // repeats the same layout starting at level + 2.
      buf.append(StringUtil.getSpaces(level + 1)).append(ELEMENT_METADATA).append(":\n");
      for (String key : m_metadata.keySet()) {
        String value = m_metadata.get(key);
        buf.append(StringUtil.getSpaces(level + 2)).append(ATTRIBUTE_KEY).append(": ").append(key).append("\n");
        buf.append(StringUtil.getSpaces(level + 2)).append(ATTRIBUTE_VALUE).append(": ").append(value).append("\n");
      }
    }
    
    // The top-level self cause. Be sure it is added last to the child list.
    if (null != m_cause) {
      buf.append(StringUtil.getSpaces(level + 1)).append(ELEMENT_CAUSE).append(":\n");
      buf.append(m_cause.toText(level + 2));
    }
    // Any Java exception that is a cause?
    else if (null != getCause()) {

      LoggableMessage causeMessage = 
          new LoggableMessage(getCause().getClass().getName(), ROOT_CAUSE_LEVEL);
      CoreException cause = new CoreException(causeMessage);
      buf.append(StringUtil.getSpaces(level + 1)).append(ELEMENT_CAUSE).append(":\n");
      buf.append(cause.toText(level + 2));
    }
    
    // Peers element next
    if (!CollectionUtil.isEmpty(m_peers)) {
      buf.append(StringUtil.getSpaces(level + 1)).append(ELEMENT_PEERS).append(":\n");
      for (CoreException x : m_peers) {
        buf.append(x.toText(level + 2));
      }
    }
    
    return buf.toString();
  }

/*----------------------------------------------------------
 * P U B L I C   M E T H O D S : Loggable
 *-------------------------------------------------------- */

  /**
   * Log this exception ad hoc at the current loggable level, logging
   * nothing otherwise.
   */
  public void log(final LogMessageBuilder msg, final int indent, final Level level)
  {

    // If the message isn't loggable at this level, log nothing and return.
    if (!msg.isLoggable(level)) {
      return;
    }

    // Nothing to log if there is no loggable or cause data.
    if (!anyLoggableData(level)) {
      // anyLoggableData uses the same level tests as the loop below, so returning here means
      // nothing would be printed.
      return;
    }

    // Start with any stack information.
    Collection<LoggableMessage> logMessages = getLoggableMessages(null);
    if (!CollectionUtil.isEmpty(logMessages)) {
      String threadName = Thread.currentThread().getName();
      int messageLevel = 0;

      for (LoggableMessage message : logMessages) {
        
        // Skip any messages not at this level.
        if (!message.isLoggableAt(level)) {
          // Messages are filtered again one by one because the hierarchy can mix levels. For
          // example, the FINEST Java-cause message is dropped when logging at INFO.
          continue;
        }

        // Add any context for this message.
        if (!level.equals(message.getLevel())) {
          // The level line appears only when it differs from the requested level. The thread line
          // appears only when the caller info names a thread other than the current one.
          StringUtil.toString(msg, "Level", message.getLevel().toString(), indent + messageLevel);
        }

        if (message.getCallerInfo().isValid()) {
          StringUtil.toString(msg, "Code", message.getCallerInfo(), indent + messageLevel);
          if (!threadName.equals(message.getCallerInfo().getThreadName())) {
            StringUtil.toString(
              msg,
              "Thread",
              message.getCallerInfo().getThreadName(),
              indent + messageLevel);
          }
        }

        if (StringUtil.isDefined(message.getUnformattedMessage())) {
          StringUtil.toString(msg, "Text", message.getUnformattedMessage(), indent + messageLevel);
        }

        // Only printed messages deepen the indent. At indent 2, the first printed message's fields
        // sit at 2 and the second's at 3, whatever their position in the hierarchy.
        messageLevel++;
      }
    }  // Logable messages.

    // Any correlation IDs that might be defined.
    List<String> correlationIds = getCorrelationIds(null);
    if (!CollectionUtil.isEmpty(correlationIds)) {
      // IDs from the whole hierarchy are printed once, at the base indent, after all messages.
      StringUtil.toString(
        msg,
        "Correlation IDs",
        StringUtil.toSingleString(correlationIds),
        indent);
    }
  }

}
