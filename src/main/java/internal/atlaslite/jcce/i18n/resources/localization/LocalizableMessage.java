package internal.atlaslite.jcce.i18n.resources.localization;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResourceManager;
import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONUtils;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

/**
 * A user message: a resource key and its replacement values, resolved to localized text through
 * the {@link ResourceManager} when it is shown.
 */
public class LocalizableMessage
    implements HasBuildString, Serializable
{
  private static final long serialVersionUID = 1L;

  private static final String ELEMENT              = "LOCM";
  private static final String KEY_ATTRIBUTE        = "k";
  private static final String REPLACEMENT_ELEMENT  = "R";

  private static final String ELEMENT_KEY          = "Key";
  private static final String ELEMENT_REPLACEMENT  = "Replacement";
  private static final String ELEMENT_REPLACEMENTS = "Replacements";

  /** The full resource key. */
  private final String m_resourceKey;

  /** The replacement values for the {0}, {1}... of the resource string. */
  private final String[] m_replacements;

  /** The resource key without the tag prefix of its descriptor. */
  private final String m_resourceKeyPostfix;

  /**
   * @param resolver  The resolver that maps the key to its resource descriptor.
   * @param resourceKey  The full resource key.
   * @param replacements  The replacement values, if any.
   */
  public LocalizableMessage(
    final IResourceKeyResolver resolver,
    final String resourceKey,
    final String... replacements)
  {
    m_resourceKey  = resourceKey;
    m_replacements = replacements;
    ResDesc resDesc = null != resolver ? resolver.resolve(resourceKey) : null;
    m_resourceKeyPostfix = null != resDesc ? resDesc.getTagPostfix(resourceKey) : resourceKey;
  }

  /**
   * Reads a message written by {@link #toXML(Element)}.
   *
   * @param element  The {@code LOCM} element.
   * @param resolver  The resolver that maps the key to its resource descriptor.
   */
  public LocalizableMessage(
    final Element element,
    final IResourceKeyResolver resolver)
  {
    this(resolver, XMLUtil.getAttributeNS(element, Namespace.NULL, KEY_ATTRIBUTE), replacements(element));
  }

  private static String[] replacements(final Element element)
  {
    List<String> values = new ArrayList<String>();
    for (Element child : XMLUtil.getChildElements(element, REPLACEMENT_ELEMENT)) {
      values.add(XMLUtil.getText(child));
    }
    return values.toArray(new String[values.size()]);
  }

  /**
   * @param resolver  The resolver that maps the key to its resource descriptor.
   * @param locale  The locale of the text.
   *
   * @return The localized text with its replacements, or {@code null} if the key has no string.
   */
  public String getMessage(
    final IResourceKeyResolver resolver,
    final Locale locale)
  {
    return ResourceManager.getInstance().getString(resolver, m_resourceKey, locale, m_replacements);
  }

  /**
   * @return The resource key without the tag prefix of its descriptor: the id of the message.
   */
  public String getResourceKeyPostfix()
  {
    return m_resourceKeyPostfix;
  }

  /**
   * Appends this message as a {@code LOCM} element.
   *
   * @param parent  The element to append to.
   *
   * @return The new element.
   */
  public Element toXML(final Element parent)
  {
    Element elem = XMLUtil.appendChildNS(parent, Namespace.NULL, ELEMENT);
    XMLUtil.setAttributeNS(elem, Namespace.NULL, KEY_ATTRIBUTE, m_resourceKey);
    if (null != m_replacements) {
      for (String value : m_replacements) {
        XMLUtil.setText(XMLUtil.appendChildNS(elem, Namespace.NULL, REPLACEMENT_ELEMENT), value);
      }
    }
    return elem;
  }

  /**
   * The same as {@link #toXML(Element)}: a user message has nothing to leave out.
   *
   * @param parent  The element to append to.
   *
   * @return The new element.
   */
  public Element toXmlConcise(final Element parent)
  {
    return toXML(parent);
  }

  /**
   * Writes this message as a JSON object.
   *
   * @param handler  The JSON handler.
   */
  public void toJson(final JSONHandler handler) throws IOException
  {
    handler.startObject();
    JSONUtils.value(handler, ELEMENT_KEY, m_resourceKey);
    if (null != m_replacements && 0 != m_replacements.length) {
      handler.name(ELEMENT_REPLACEMENTS);
      handler.startArray();
      for (String value : m_replacements) {
        if (null != value) {
          handler.stringValue(value);
        }
        else {
          handler.nullValue();
        }
      }
      handler.endArray();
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
    writeElement(writer, ELEMENT_KEY, m_resourceKey);
    if (null != m_replacements) {
      for (String value : m_replacements) {
        writeElement(writer, ELEMENT_REPLACEMENT, value);
      }
    }
  }

  /**
   * @param level  The indent level.
   *
   * @return The fields of this message, one indented line each.
   */
  public String toText(final int level)
  {
    StringBuilder buf = new StringBuilder();
    appendLine(buf, ELEMENT_KEY, m_resourceKey, level);
    if (null != m_replacements) {
      for (String value : m_replacements) {
        appendLine(buf, ELEMENT_REPLACEMENT, value, level);
      }
    }
    return buf.toString();
  }

  @Override
  public StringBuilder buildString(
    final StringBuilder buf,
    final int level)
  {
    StringUtil.toStringSimpleClass(buf, this, level);
    StringUtil.toString(buf, ELEMENT_KEY, m_resourceKey, level + 1);
    if (null != m_replacements) {
      for (String value : m_replacements) {
        StringUtil.toString(buf, ELEMENT_REPLACEMENT, value, level + 1);
      }
    }
    return buf;
  }

  /**
   * Writes a text element, unless the value is {@code null}.
   */
  static void writeElement(
    final XMLStreamWriter writer,
    final String name,
    final String value) throws XMLStreamException
  {
    if (null != value) {
      XMLUtil.startElementNS(writer, Namespace.NULL, name);
      writer.writeCharacters(XMLUtil.fixForXML(value));
      XMLUtil.endElementNS(writer);
    }
  }

  /**
   * Appends an indented "name: value" line, unless the value is {@code null}.
   */
  static void appendLine(
    final StringBuilder buf,
    final String name,
    final String value,
    final int level)
  {
    if (null != value) {
      StringUtil.toString(buf, name, value, level);
    }
  }
}
