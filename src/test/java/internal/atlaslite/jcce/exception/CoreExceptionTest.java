/*
 * Builds a two-level CoreException chain with peers, metadata, a Java root cause and a message
 * read from an XML element. It then checks how the chain is walked for localized and loggable
 * text, filtered by level, logged through LogMessageBuilder into a recording CommonLogger, written
 * as XML, JSON, StAX and text, and rebuilt from XML. Localizable keys resolve through one resolver
 * that maps every key to a descriptor of a class-path bundle. Throughout, the messages appear in
 * the order top, cause, the cause's Java exception, then the peers.
 */
package internal.atlaslite.jcce.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.i18n.resources.IResourceKeyResolver;
import internal.atlaslite.jcce.i18n.resources.ResBundleDesc;
import internal.atlaslite.jcce.i18n.resources.ResDesc;
import internal.atlaslite.jcce.i18n.resources.ResLocaleType;
import internal.atlaslite.jcce.i18n.resources.localization.LocalizableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessage;
import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * CoreException chains and their XML, JSON, StAX and text forms. The user messages
 * come from the bundle coreexception/CoreTestRsrc on the test class path.
 */
class CoreExceptionTest
{
  /**
   * The empty braces make an anonymous subclass of ResDesc. Lookups try the exact locale, then its
   * language alone, then the bundle without a locale.
   */
  static final ResDesc DESC = new ResDesc("core-test", "core",
      List.of(new ResBundleDesc("CoreTestRsrc", List.of("%AS-CLASSPATH-RESOURCE%coreexception"))),
      List.of(ResLocaleType.SPECIFIED, ResLocaleType.SPECIFIED_LANGUAGE_ONLY, ResLocaleType.NO_LOCALE))
  {
  };

  /**
   * Every key maps to DESC, whatever its prefix.
   */
  static final IResourceKeyResolver RESOLVER = key -> DESC;

  /** A logger that keeps what it is given. */
  static final class Recorder implements CommonLogger
  {
    final List<String> m_records = new ArrayList<String>();

    @Override
    public boolean isLoggable(final Level level)
    {
      // Accepts every level, so only the builder's own thresholds decide what reaches m_records.
      return true;
    }

    @Override
    public void log(final Level level, final String message)
    {
      // Each record is stored as level|message, the form the assertions compare.
      m_records.add(level + "|" + message);
    }
  }

  /** top (user + system message, metadata) -> cause (user message, Java cause); peers, one read from XML. */
  static CoreException chain() throws Exception
  {
    // A LOGM element with level attribute l and correlation attribute c becomes the second peer's
    // message, and it is the chain's only source of a correlation id.
    Element logm = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("LOGM");
    logm.setAttribute("l", "SEVERE");
    logm.setAttribute("c", "corr-1");
    logm.setTextContent("init failed");
    CoreException cause = new CoreException(new LocalizableMessage(RESOLVER, "core.cause"),
        "disk full", new IOException("no space"));
    CoreException top = new CoreException(new LocalizableMessage(RESOLVER, "core.failed", "j7"),
        new LoggableMessageBuilder("job failed", true).level(Level.WARNING).build(),
        cause);
    // The name value holds an accent and XML-special characters to test escaping in the round
    // trips; count parses as an integer and flag as a boolean.
    top.addMetadata("name", "n\u00e9e <x>");
    top.addMetadata("count", "42");
    top.addMetadata("flag", "true");
    top.addPeer(new CoreLimitExceededException("limit hit"));
    top.addPeer(new CoreInitializationException(new LoggableMessage(logm)));
    return top;
  }

  static List<String> texts(final CoreException e)
  {
    // Keeps only the first line of each unformatted text, since some messages span more than one
    // line.
    return e.getLoggableMessages(null).stream().map(LoggableMessage::getUnformattedMessage)
        .map(t -> t.split("\n")[0]).collect(Collectors.toList());
  }

  @Test
  void chainIsWalkedResolvedAndLogged() throws Exception
  {
    CoreException top = chain();

    // The localized messages of top and cause are joined by the separator; FRANCE (fr_FR) resolves
    // through the fr bundle by the language-only fallback.
    assertEquals("Job j7 failed; The disk is full", top.resolveLocalizableMessage(RESOLVER, Locale.ENGLISH, "; "));
    assertEquals("La t\u00e2che j7 a \u00e9chou\u00e9; Le disque est plein",
        top.resolveLocalizableMessage(RESOLVER, Locale.FRANCE, "; "));
    assertEquals(2, top.getLocalizableMessages(null).size());
    // The system ids are the keys with the "core." prefix removed: core.failed gives failed.
    assertEquals(List.of("failed", "cause"), top.getSystemIds(null));
    assertEquals(List.of("corr-1"), top.getCorrelationIds(null));
    // The IOException appears as a message of its own between the cause and the peers.
    assertEquals(List.of("job failed", "disk full", "Root cause exception: java.io.IOException", "limit hit",
        "init failed"), texts(top));
    assertEquals(42, top.getIntegerMetadata("count", 0));
    // name isn't numeric, so the default -1 is returned.
    assertEquals(-1, top.getIntegerMetadata("name", -1));
    assertTrue(top.getBooleanMetadata("flag", false));
    assertEquals("CoreException: job failed (Proximate cause: CoreException: disk full"
        + " (Proximate cause: java.io.IOException))", top.getLoggableName());

    // INFO drops the cause's INFO message and the FINEST Java cause; the peers are SEVERE
    String resolved = top.resolveLoggableMessage(0, "\n", Level.WARNING);
    // Peer lines are indented by two spaces, and each line ends with the separator.
    assertEquals("job failed\n  limit hit\n  init failed\n", resolved);

    Recorder recorder = new Recorder();
    // The single record is written when try-with-resources closes the builder, at FINE, the
    // builder's first level. The 1 passed to log shows up as one leading space on each top-level
    // line.
    try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINE, Level.FINEST, recorder)) {
      top.log(builder, 1, Level.WARNING);
    }
    assertEquals(1, recorder.m_records.size());
    // caller info names the code that built the message; messages at other levels show theirs
    String code = "Code: " + CoreExceptionTest.class.getName() + ".chain()\n";
    // replaceAll removes the source line number from the caller info, so the expected text doesn't
    // depend on where chain() sits in this file.
    assertEquals("FINE| " + code + " Text: job failed\n  Level: SEVERE\n  " + code + "  Text: limit hit\n"
        + "   Level: SEVERE\n   Text: init failed\n Correlation IDs: corr-1",
        recorder.m_records.get(0).replaceAll("\\(CoreExceptionTest.java:\\d+\\)", "()"));
    assertTrue(top.toString().contains("Logged: false"));
  }

  @Test
  void xmlRoundTripKeepsCauseAndPeers() throws Exception
  {
    CoreException top = chain();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = (Element) doc.appendChild(doc.createElement("root"));
    // toXML appends the full form as root's first child, and toXmlConcise returns its own element;
    // both are read back through the same constructor.
    top.toXML(root);
    Element concise = top.toXmlConcise(root);

    for (Element element : List.of((Element) root.getFirstChild(), concise)) {
      CoreException back = new CoreException(element, RESOLVER);
      assertEquals(top.resolveLocalizableMessage(RESOLVER, Locale.FRENCH, "; "),
          back.resolveLocalizableMessage(RESOLVER, Locale.FRENCH, "; "));
      assertEquals(top.getMetadata(), back.getMetadata());
      assertEquals(top.getCorrelationIds(null), back.getCorrelationIds(null));
      assertEquals(2, back.getPeers().size());
      // the Java cause comes back as a Core cause holding its class name
      assertEquals(List.of("job failed", "disk full", "java.io.IOException", "limit hit", "init failed"),
          texts(back));
      // The rebuilt Java cause keeps its FINEST level, and the peer read from LOGM keeps SEVERE
      // from its l attribute.
      assertEquals(Level.FINEST, back.getLoggableMessages(null).get(2).getLevel());
      assertEquals(Level.SEVERE, back.getPeers().get(1).getLoggableMessages(null).get(0).getLevel());
    }
    // Only the full form keeps valid caller info; the concise form drops it.
    LoggableMessage full = new CoreException((Element) root.getFirstChild(), RESOLVER).getLoggableMessages(null).get(0);
    assertTrue(full.getCallerInfo().isValid());
    assertFalse(new CoreException(concise, RESOLVER).getLoggableMessages(null).get(0).getCallerInfo().isValid());
  }

  @Test
  void jsonStreamAndTextForms() throws Exception
  {
    // A LoggableMessage with a null level is written as INFO, and the IOException cause is written
    // as a nested CoreException that holds the class name at FINEST.
    CoreException top = new CoreException(new LocalizableMessage(RESOLVER, "core.failed", "j7"),
        new LoggableMessage("job failed", null), new IOException("no space"));
    top.addMetadata("k", "v");
    top.addPeer(new CoreException(new LoggableMessage("limit hit", Level.SEVERE)));

    StringWriter json = new StringWriter();
    JSONSerializer serializer = new JSONSerializer(json);
    serializer.startObject();
    top.toJson(serializer);
    serializer.endObject();
    // In JSON the metadata value appears in an encoded form, while the XML and text forms below
    // carry v as it is.
    assertEquals("{\"CoreException\":{\"UserMessage\":{\"Key\":\"core.failed\",\"Replacements\":[\"j7\"]},"
        + "\"SystemMessage\":{\"Text\":\"job failed\",\"Level\":\"INFO\"},"
        + "\"Metadata\":[{\"key\":\"k\",\"value\":\"dg==\"}],"
        + "\"Cause\":{\"CoreException\":{\"SystemMessage\":{\"Text\":\"java.io.IOException\",\"Level\":\"FINEST\"}}},"
        + "\"Peers\":[{\"CoreException\":{\"SystemMessage\":{\"Text\":\"limit hit\",\"Level\":\"SEVERE\"}}}]}}",
        json.toString());

    StringWriter xml = new StringWriter();
    XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
    top.toXml(writer);
    writer.close();
    assertEquals("<CoreException><UserMessage><Key>core.failed</Key><Replacement>j7</Replacement></UserMessage>"
        + "<SystemMessage><Text>job failed</Text><Level>INFO</Level></SystemMessage>"
        + "<Metadata key=\"k\">v</Metadata>"
        + "<Cause><CoreException><SystemMessage><Text>java.io.IOException</Text><Level>FINEST</Level></SystemMessage>"
        + "</CoreException></Cause>"
        + "<Peers><CoreException><SystemMessage><Text>limit hit</Text><Level>SEVERE</Level></SystemMessage>"
        + "</CoreException></Peers></CoreException>", xml.toString());
    // Parsing the StAX output checks that it is well-formed XML.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())));

    // toText indents by one space per level of nesting.
    assertEquals("CoreException:\n UserMessage:\n  Key: core.failed\n  Replacement: j7\n"
        + " SystemMessage:\n  Text: job failed\n  Level: INFO\n Metadata:\n  key: k\n  value: v\n"
        + " Cause:\n  CoreException:\n   SystemMessage:\n    Text: java.io.IOException\n    Level: FINEST\n"
        + " Peers:\n  CoreException:\n   SystemMessage:\n    Text: limit hit\n    Level: SEVERE\n", top.toText());
  }

  @Test
  void classSearchAndLevels()
  {
    CoreException inner = new CoreInitializationException(new LoggableMessage("init", Level.CONFIG),
        new IllegalStateException("bad"));
    CoreException peer = new CoreLimitExceededException("limit");
    inner.addPeer(peer);
    CoreException top = new CoreException(new LocalizableMessage(RESOLVER, "core.failed"), inner);

    // The search covers the chain and its peers. A CoreException class matches only exactly, so
    // from inner, whose own class and whose peer's class are subclasses, it finds nothing. A Java
    // class instead returns the CoreException holding that exception, as inner holds
    // IllegalStateException.
    assertSame(top, top.getExceptionOfClass(CoreException.class));
    assertSame(inner, top.getExceptionOfClass(new Class<?>[] {IllegalStateException.class}));
    assertSame(peer, top.getExceptionOfClass(List.of(IOException.class, CoreLimitExceededException.class)));
    assertNull(inner.getExceptionOfClass(CoreException.class));
    // An empty class array matches nothing and gives null.
    assertNull(top.getExceptionOfClass(new Class<?>[0]));

    // CONFIG init message, FINEST Java cause, SEVERE peer
    assertTrue(top.anyLoggableData(Level.SEVERE));
    // After inner's messages are cleared, a CONFIG query finds nothing while FINEST still does. A
    // CoreException holding only a localizable message has no loggable data at any level.
    inner.clearLoggableMessages();
    assertFalse(top.anyLoggableData(Level.CONFIG));
    assertTrue(top.anyLoggableData(Level.FINEST));
    assertFalse(new CoreException(new LocalizableMessage(RESOLVER, "core.failed")).anyLoggableData(Level.ALL));
  }

  @Test
  void builderLevels()
  {
    Recorder recorder = new Recorder();
    CoreException e = new CoreException(new LoggableMessage("limit", Level.SEVERE));
    try (LogMessageBuilder builder = new LogMessageBuilder(Level.FINE, Level.FINEST, recorder)) {
      // Messages logged while the pushed WARNING state is open never reach the logger: nothing is
      // recorded after the state closes, and the one record comes from the second call once the
      // builder closes.
      try (LogMessageBuilder.LevelState state = builder.pushLevel(Level.WARNING)) {
        e.log(builder, 0, Level.SEVERE);
        assertTrue(builder.isLoggableTerse());
      }
      assertTrue(recorder.m_records.isEmpty());
      e.log(builder, 0, Level.SEVERE);
    }
    assertEquals(List.of("FINE|Text: limit"), recorder.m_records);
    // NULL_INSTANCE logs nothing even at SEVERE, and a builder with a null logger is not
    // terse-loggable.
    assertFalse(LogMessageBuilder.NULL_INSTANCE.isLoggable(Level.SEVERE));
    assertFalse(new LogMessageBuilder(Level.FINE, Level.FINEST, null).isLoggableTerse());
  }
}
