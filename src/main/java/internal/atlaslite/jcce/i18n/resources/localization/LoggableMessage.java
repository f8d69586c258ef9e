package internal.atlaslite.jcce.i18n.resources.localization;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

/**
 * A system (support) message: text for the logs, not localized, with its level, an optional
 * correlation id and the code that created it.
 *
 * @see LoggableMessageBuilder
 */
public class LoggableMessage
    implements HasBuildString, Serializable
{
  private static final long serialVersionUID = 1L;

  /** The level of a message built without one. */
  private static final Level DEFAULT_LEVEL = Level.INFO;

  private static final String ELEMENT               = "LOGM";
  private static final String LEVEL_ATTRIBUTE       = "l";
  private static final String CORRELATION_ATTRIBUTE = "c";
  private static final String CODE_ATTRIBUTE        = "s";
  private static final String THREAD_ATTRIBUTE      = "t";

  private static final String ELEMENT_TEXT          = "Text";
  private static final String ELEMENT_LEVEL         = "Level";
  private static final String ELEMENT_CORRELATIONID = "CorrelationId";
  private static final String ELEMENT_CODE          = "Code";
  private static final String ELEMENT_THREAD        = "Thread";

  /** The message text. */
  private final String m_message;

  /** The level of the message. */
  private final Level m_level;

  /** The correlation id, if any. */
  private final String m_correlationId;

  /** Where the message was created. */
  private final CallerInfo m_callerInfo;

  /**
   * Creates a message without correlation id or caller info.
   *
   * @param message  The message text.
   * @param level  The level of the message.
   */
  public LoggableMessage(
    final String message,
    final Level level)
  {
    this(message, level, null, new CallerInfo(null, null));
  }

  LoggableMessage(
    final String message,
    final Level level,
    final String correlationId,
    final CallerInfo callerInfo)
  {
    m_message       = message;
    m_level         = null != level ? level : DEFAULT_LEVEL;
    m_correlationId = correlationId;
    m_callerInfo    = callerInfo;
  }

  /**
   * Reads a message written by {@link #toXML(Element)} or {@link #toXmlConcise(Element)}.
   *
   * @param element  The {@code LOGM} element.
   */
  public LoggableMessage(
    final Element element)
  {
    this(XMLUtil.getText(element),
         Level.parse(attribute(element, LEVEL_ATTRIBUTE, DEFAULT_LEVEL.getName())),
         attribute(element, CORRELATION_ATTRIBUTE, null),
         new CallerInfo(attribute(element, CODE_ATTRIBUTE, null),
                        attribute(element, THREAD_ATTRIBUTE, null)));
  }

  /**
   * @return The attribute's value, or the default value if it is missing or empty.
   */
  private static String attribute(
    final Element element,
    final String name,
    final String defaultValue)
  {
    String value = XMLUtil.getAttributeNS(element, Namespace.NULL, name);
    return StringUtil.isDefined(value) ? value : defaultValue;
  }

  /**
   * @return The level of this message, never {@code null}.
   */
  public Level getLevel()
  {
    return m_level;
  }

  /**
   * @param level A requested log level.
   *
   * @return {@code true} if this message is at or above that level.
   */
  public boolean isLoggableAt(final Level level)
  {
    return m_level.intValue() >= level.intValue();
  }

  /**
   * @return {@code true} if this message has text.
   */
  public boolean messageExists()
  {
    return StringUtil.isDefined(m_message);
  }

  /**
   * @return The message text as given.
   */
  public String getUnformattedMessage()
  {
    return m_message;
  }

  /**
   * @param indent  The indent level.
   * @param separator  The separator that ends the message.
   *
   * @return The indented text followed by the separator, or an empty string without text.
   */
  public String getFormattedMessage(
    final int indent,
    final String separator)
  {
    if (!messageExists()) {
      return "";
    }
    StringBuilder buf = new StringBuilder(StringUtil.getSpaces(indent));
    StringUtil.appendWithIndent(buf, m_message, indent);
    return buf.append(separator).toString();
  }

  /**
   * @return The correlation id, or {@code null}.
   */
  public String getCorrelationId()
  {
    return m_correlationId;
  }

  /**
   * @return Where this message was created; not valid if that was not recorded.
   */
  public CallerInfo getCallerInfo()
  {
    return m_callerInfo;
  }

  /**
   * Appends this message as a {@code LOGM} element.
   *
   * @param parent  The element to append to.
   *
   * @return The new element.
   */
  public Element toXML(final Element parent)
  {
    Element elem = toXmlConcise(parent);
    if (m_callerInfo.isValid()) {
      XMLUtil.setAttributeNS(elem, Namespace.NULL, CODE_ATTRIBUTE, m_callerInfo.toString());
      XMLUtil.setAttributeNS(elem, Namespace.NULL, THREAD_ATTRIBUTE, m_callerInfo.getThreadName());
    }
    return elem;
  }

  /**
   * Like {@link #toXML(Element)}, without the caller info.
   *
   * @param parent  The element to append to.
   *
   * @return The new element.
   */
  public Element toXmlConcise(final Element parent)
  {
    Element elem = XMLUtil.appendChildNS(parent, Namespace.NULL, ELEMENT);
    XMLUtil.setAttributeNS(elem, Namespace.NULL, LEVEL_ATTRIBUTE, m_level.getName());
    if (null != m_correlationId) {
      XMLUtil.setAttributeNS(elem, Namespace.NULL, CORRELATION_ATTRIBUTE, m_correlationId);
    }
    XMLUtil.setText(elem, m_message);
    return elem;
  }

  /**
   * Writes this message as a JSON object.
   *
   * @param handler  The JSON handler.
   */
  public void toJson(final JSONHandler handler) throws IOException
  {
    handler.startObject();
    JSONUtils.value(handler, ELEMENT_TEXT, m_message);
    JSONUtils.value(handler, ELEMENT_LEVEL, m_level.getName());
    if (null != m_correlationId) {
      JSONUtils.value(handler, ELEMENT_CORRELATIONID, m_correlationId);
    }
    if (m_callerInfo.isValid()) {
      JSONUtils.value(handler, ELEMENT_CODE, m_callerInfo.toString());
      JSONUtils.value(handler, ELEMENT_THREAD, m_callerInfo.getThreadName());
    }
    handler.endObject();
  }

  /**
   * Writes the fields of this message as elements into the open element.
   *
   * @param writer  The stream writer.
   */
  public void toXml(final XMLStreamWriter writer) throws XMLStreamException
  {
    LocalizableMessage.writeElement(writer, ELEMENT_TEXT, m_message);
    LocalizableMessage.writeElement(writer, ELEMENT_LEVEL, m_level.getName());
    LocalizableMessage.writeElement(writer, ELEMENT_CORRELATIONID, m_correlationId);
    LocalizableMessage.writeElement(writer, ELEMENT_CODE, m_callerInfo.toString());
    LocalizableMessage.writeElement(writer, ELEMENT_THREAD, m_callerInfo.getThreadName());
  }

  /**
   * @param level  The indent level.
   *
   * @return The fields of this message, one indented line each.
   */
  public String toText(final int level)
  {
    StringBuilder buf = new StringBuilder();
    LocalizableMessage.appendLine(buf, ELEMENT_TEXT, m_message, level);
    LocalizableMessage.appendLine(buf, ELEMENT_LEVEL, m_level.getName(), level);
    LocalizableMessage.appendLine(buf, ELEMENT_CORRELATIONID, m_correlationId, level);
    LocalizableMessage.appendLine(buf, ELEMENT_CODE, m_callerInfo.toString(), level);
    LocalizableMessage.appendLine(buf, ELEMENT_THREAD, m_callerInfo.getThreadName(), level);
    return buf.toString();
  }

  @Override
  public StringBuilder buildString(
    final StringBuilder buf,
    final int level)
  {
    StringUtil.toStringSimpleClass(buf, this, level);
    StringUtil.toString(buf, ELEMENT_TEXT, m_message, level + 1);
    StringUtil.toString(buf, ELEMENT_LEVEL, m_level, level + 1);
    if (null != m_correlationId) {
      StringUtil.toString(buf, ELEMENT_CORRELATIONID, m_correlationId, level + 1);
    }
    if (m_callerInfo.isValid()) {
      StringUtil.toString(buf, ELEMENT_CODE, m_callerInfo, level + 1);
      StringUtil.toString(buf, ELEMENT_THREAD, m_callerInfo.getThreadName(), level + 1);
    }
    return buf;
  }

  /**
   * The code location and thread that created a message.
   */
  public static final class CallerInfo
      implements Serializable
  {
    private static final long serialVersionUID = 1L;

    /** The code location, as a stack trace line shows it. */
    private final String m_code;

    /** The thread name. */
    private final String m_threadName;

    CallerInfo(
      final String code,
      final String threadName)
    {
      m_code       = code;
      m_threadName = threadName;
    }

    /**
     * @return {@code true} if the code location is known.
     */
    public boolean isValid()
    {
      return StringUtil.isDefined(m_code);
    }

    /**
     * @return The name of the creating thread.
     */
    public String getThreadName()
    {
      return m_threadName;
    }

    /**
     * @return The code location.
     */
    @Override
    public String toString()
    {
      return m_code;
    }
  }
}
