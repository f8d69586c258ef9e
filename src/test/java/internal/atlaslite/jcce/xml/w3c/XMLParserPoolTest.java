/*
 * Exercises XMLParserPool, which parses from a stream, a reader or a URI string, with or without
 * checking against the registered schemas. A schema can be registered by file URI, or by bare name
 * once an XMLEntityResolver serves it from the class path. loadSchema reads a schema from the
 * class path, or from the directory named by a system property when that property is set.
 * XML.register adds a resolver to the shared pool only once, and XML's source ids are SHA-1
 * digests.
 */
package internal.atlaslite.jcce.xml.w3c;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.exception.CoreException;
import internal.atlaslite.jcce.xml.exception.XmlParseException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The parser pool, schema loading and resolving, source ids.
 */
class XMLParserPoolTest {

    static final String VALID = "<Rule xmlns=\"urn:test:rule\" count=\"3\"/>";
    /**
     * Only the count value differs from VALID, so a failure here comes from the schema check
     * alone.
     */
    static final String BREAKS_SCHEMA = "<Rule xmlns=\"urn:test:rule\" count=\"many\"/>";

    static InputStream stream(final String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void parsesWithAndWithoutSchemaValidation(@TempDir final Path dir) throws Exception {
        final XMLParserPool pool = new XMLParserPool();
        // The schema is read from the class path and written to a file, so it can be registered by
        // its file URI.
        final Path xsd = Files.write(dir.resolve("rule.xsd"), XMLParserPool.loadSchema("/schemas/", "rule.xsd"));
        pool.registerSchema(xsd.toUri().toString());

        assertEquals("Rule", pool.parse(stream(VALID), true).getDocumentElement().getLocalName());
        // With validation off, the schema is ignored and the bad value is read as written.
        assertEquals("many", pool.parse(new StringReader(BREAKS_SCHEMA), false).getDocumentElement().getAttribute("count"));
        final Path doc = Files.write(dir.resolve("doc.xml"), VALID.getBytes(StandardCharsets.UTF_8));
        assertEquals("3", pool.parse(doc.toUri().toString(), true).getDocumentElement().getAttribute("count"));

        assertThrows(XmlParseException.class, () -> pool.parse(stream(BREAKS_SCHEMA), true));
        // An unclosed tag fails even without schema validation.
        assertThrows(XmlParseException.class, () -> pool.parse(new StringReader("<Rule count=\"3\">"), false));

        final Document empty = pool.newDocument();
        assertNull(empty.getDocumentElement());
    }

    @Test
    void resolverServesRegisteredSchemaFromTheClassPath() throws Exception {
        final XMLParserPool pool = new XMLParserPool();
        assertFalse(pool.existsResolver(XMLEntityResolver.class));
        pool.registerResolver(new XMLEntityResolver("/schemas"));
        // A bare name works here because the resolver looks it up under /schemas.
        pool.registerSchema("rule.xsd");

        assertTrue(pool.existsResolver(XMLEntityResolver.class));
        assertEquals(1, pool.getResolverCount());
        assertEquals("Rule", pool.parse(stream(VALID), true).getDocumentElement().getLocalName());
        assertThrows(XmlParseException.class, () -> pool.parse(stream(BREAKS_SCHEMA), true));
    }

    @Test
    void loadsSchemaFromClassPathOrAlternateBase(@TempDir final Path dir) throws Exception {
        assertTrue(new String(XMLParserPool.loadSchema("/schemas/", "rule.xsd"), StandardCharsets.UTF_8).contains("urn:test:rule"));
        // A schema that is not on the class path gives CoreException.
        assertThrows(CoreException.class, () -> XMLParserPool.loadSchema("/schemas/", "none.xsd"));

        Files.createDirectories(dir.resolve("schemas"));
        Files.write(dir.resolve("schemas/rule.xsd"), new byte[] {'x'});
        // With the property set, loadSchema reads dir/schemas/rule.xsd instead of the class-path
        // copy; the single byte 'x' shows which one was read.
        System.setProperty(XMLParserPool.NAME_ALTERNATE_SCHEMA_BASE, dir.toString());
        try {
            assertArrayEquals(new byte[] {'x'}, XMLParserPool.loadSchema("/schemas/", "rule.xsd"));
        } finally {
            // Clearing the property in finally keeps the class-path lookup in place for other
            // tests.
            System.clearProperty(XMLParserPool.NAME_ALTERNATE_SCHEMA_BASE);
        }
    }

    @Test
    void registerAddsOneResolverToTheSharedPool() throws Exception {
        // The pool is shared, so the first check below expects that nothing has registered a
        // resolver on it before this test.
        final XMLParserPool pool = XMLParserPoolInstance.getPool();
        // An empty base is rejected.
        assertThrows(CoreException.class, () -> XML.register(""));
        assertFalse(pool.existsResolver(XMLEntityResolver.class));

        XML.register("/schemas/");
        // Registering the same base a second time adds no second resolver.
        XML.register("/schemas/");
        assertTrue(pool.existsResolver(XMLEntityResolver.class));
        assertEquals(1, pool.getResolverCount());
    }

    @Test
    void sourceIdsAreSha1Digests() throws Exception {
        // A SHA-1 digest is 20 bytes; the hex form is the standard SHA-1 test value for "abc", and
        // the base64 form encodes the same 20 bytes.
        assertEquals(20, XML.createSourceID("abc").length);
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", XML.createHexSourceID("abc"));
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", XML.createB64SourceID("abc"));
        // The bytes 0, -1 and 16 are 00, ff and 10 in lower-case hex, and decoding accepts
        // upper-case digits.
        assertEquals("00ff10", XML.encodeHex(new byte[] {0, -1, 16}));
        assertArrayEquals(new byte[] {0, -1, 16}, XML.decodeHex("00FF10"));
    }
}
