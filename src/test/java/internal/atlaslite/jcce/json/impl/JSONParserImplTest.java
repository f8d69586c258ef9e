/*
 * Drives the JSON parsers with a handler that records every event, and checks the event lists
 * against literals and each error's line, column and message. The Recorder turns each callback
 * into a short string, so a whole parse becomes one List<String> that can be compared in one
 * assertion. parse(...) installs a fresh Recorder with setHandler before calling parse, and every
 * test relies on that order. fails(...) runs a parse that must throw and checks its position both
 * through the getters and through the "Line L, column C:" message prefix. The last test passes
 * parser events to JSONSerializer and parses its output back to the same events.
 */
package internal.atlaslite.jcce.json.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import internal.atlaslite.jcce.json.JSONHandler;
import internal.atlaslite.jcce.json.JSONParseException;
import internal.atlaslite.jcce.json.JSONParser;
import internal.atlaslite.jcce.json.JSONParserFactory;
import internal.atlaslite.jcce.json.JSONSerializer;
import internal.atlaslite.jcce.json.impl.JSONParserImpl.JSONDuplicateMemberNameException;
import internal.atlaslite.jcce.json.impl.JSONParserImpl.JSONParseEOFException;
import internal.atlaslite.jcce.json.impl.JSONParserImpl.JSONParsePositionException;
import internal.atlaslite.jcce.json.impl.JSONParserImpl.JSONParseUnexpectedException;
import internal.atlaslite.jcce.json.impl.JSONParserImpl.JSONParseValueException;
import internal.atlaslite.jcce.util.AtomizedStrings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The JSON parsers, their errors and the serializer, through a handler that records each event.
 */
class JSONParserImplTest
{
	/**
	 * One document that covers every event kind: an escaped quote inside a member name, each value
	 * kind, the newline, accented-letter and slash escapes in one string, a CR LF pair between
	 * members, and an empty object and an empty array nested in an object.
	 */
	static final String DOC = "{\"a\\\"b\": [1, -2.5e3, true, false, null, \"x\\n\\u00e9\\/\"],\r\n"
			+ " \"o\": {\"p\": {}, \"q\": []}}";
	/**
	 * Expected events for DOC: escapes arrive decoded (the escaped slash as a plain /, the
	 * accented letter as é), and the number keeps its source text -2.5e3 rather than a converted
	 * value.
	 */
	static final List<String> DOC_EVENTS = List.of("{", "n:a\"b", "[", "#:1", "#:-2.5e3", "b:true", "b:false",
			"null", "s:x\n\u00e9/", "]", "n:o", "{", "n:p", "{", "}", "n:q", "[", "]", "}", "}");

	/** Records every event as a short string. */
	static class Recorder implements JSONHandler
	{
		final List<String> events = new ArrayList<>();

		/**
		 * Shared by all callbacks: it appends one entry and returns this Recorder as the
		 * callback's JSONHandler result.
		 */
		JSONHandler add(final String event)
		{
			events.add(event);
			return this;
		}

		@Override public JSONHandler startObject() { return add("{"); }
		@Override public JSONHandler endObject() { return add("}"); }
		@Override public JSONHandler startArray() { return add("["); }
		@Override public JSONHandler endArray() { return add("]"); }
		/**
		 * The prefixes keep kinds apart: a name a, a string a and a number 1 are recorded as n:a,
		 * s:a and #:1, and null as the bare word.
		 */
		@Override public JSONHandler name(final String name) { return add("n:" + name); }
		@Override public JSONHandler stringValue(final String string) { return add("s:" + string); }
		@Override public JSONHandler numberValue(final String number) throws IOException { return add("#:" + number); }
		@Override public JSONHandler booleanValue(final boolean value) { return add("b:" + value); }
		@Override public JSONHandler nullValue() { return add("null"); }
	}

	/**
	 * A handler has to be set before parse, as the no-handler case in errorsCarryTheirPosition
	 * shows; on a parse error the exception propagates and no list is returned.
	 */
	static List<String> parse(final JSONParser parser) throws JSONParseException
	{
		Recorder recorder = new Recorder();
		parser.setHandler(recorder);
		parser.parse();
		return recorder.events;
	}

	static List<String> parse(final String json, final boolean brokenMode, final boolean rejectDuplicates)
			throws JSONParseException
	{
		return parse(new JSONParserImpl(new StringReader(json), brokenMode, rejectDuplicates));
	}

	/**
	 * Always parses with duplicate names refused, so each input given to it either has no repeated
	 * name or expects that error; the exception is returned so callers can check its message.
	 */
	static <E extends JSONParsePositionException> E fails(final Class<E> kind, final String json,
			final boolean brokenMode, final int line, final int column)
	{
		E e = assertThrows(kind, () -> parse(json, brokenMode, true));
		assertEquals(line, e.getLineNumber(), e.getMessage());
		assertEquals(column, e.getColumnNumber(), e.getMessage());
		assertTrue(e.getMessage().startsWith("Line " + line + ", column " + column + ":"), e.getMessage());
		return e;
	}

	@Test
	void parsesEventsInOrder() throws Exception
	{
		assertEquals(DOC_EVENTS, parse(DOC, false, false));
		// The same document through the byte-stream constructor with an explicit UTF-8 charset
		// name, so the encoded é must decode to the same events as on the Reader path.
		assertEquals(DOC_EVENTS, parse(new JSONParserImpl(
				new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)), "UTF-8", false)));
		// lone CR line ends: the character after each one is kept
		assertEquals(List.of("{", "n:a", "b:true", "n:b", "null", "}"), parse("{\"a\": true\r,\"b\": null\r}", false, true));
	}

	@Test
	void brokenModeAcceptsUnquotedWords() throws Exception
	{
		assertEquals(List.of("{", "n:k", "s:word", "n:l", "[", "s:w1", "#:2", "]", "}"),
				parse("{\"k\": word, \"l\": [w1, 2]}", true, false));
		// Without broken mode the same word is refused, reported at column 1, the opening bracket
		// just before the word.
		fails(JSONParseUnexpectedException.class, "[word]", false, 1, 1);
	}

	@Test
	void duplicateNamesRefusedOnlyWhenAsked() throws Exception
	{
		String json = "{\"a\": {\"a\": 1},\n \"a\": 2}";
		// With the check off, all 9 events arrive: {, n:a, {, n:a, #:1, }, n:a, #:2, }.
		assertEquals(9, parse(json, false, false).size());
		JSONDuplicateMemberNameException e = fails(JSONDuplicateMemberNameException.class, json, false, 2, 4);
		assertTrue(e.getMessage().endsWith("duplicate object member 'a'."), e.getMessage());
	}

	@Test
	void conciseParserExpandsAtoms() throws Exception
	{
		// Only strings equal to a key are expanded, in names and values alike: n and v become name
		// and value, while w and x pass through unchanged and the number is untouched.
		AtomizedStrings atoms = new AtomizedStrings(Map.of("n", "name", "v", "value"));
		Recorder recorder = new Recorder();
		JSONConciseParserImpl parser = new JSONConciseParserImpl(new StringReader("{\"n\": [\"v\", \"w\", 1], \"x\": \"n\"}"),
				false, atoms);
		parser.setHandler(recorder);
		assertSame(recorder, parser.getHandler());
		parser.parse();
		assertEquals(List.of("{", "n:name", "[", "s:value", "s:w", "#:1", "]", "n:x", "s:name", "}"), recorder.events);
	}

	@Test
	void errorsCarryTheirPosition()
	{
		fails(JSONParseEOFException.class, "{\"a\": [1,\n  ", false, 2, 3);
		fails(JSONParseEOFException.class, "", false, 1, 1);
		// An unexpected token is placed at the last character of the token before it: in {"a" 1}
		// that is the name's closing quote at column 4, and in [1,] it is the comma at column 3.
		fails(JSONParseUnexpectedException.class, "{\"a\" 1}", false, 1, 4);
		fails(JSONParseUnexpectedException.class, "[1,]", false, 1, 3);
		// the same error on a later line keeps its column, also after a value ending a line
		fails(JSONParseUnexpectedException.class, "\n\n[1,]", false, 3, 3);
		fails(JSONParseUnexpectedException.class, "{\n  \"a\": 1\n  \"b\": 2}", false, 2, 8);
		fails(JSONParseUnexpectedException.class, "{\r  \"a\": 1\r  \"b\": 2}", false, 2, 8);
		// Two values with no comma between them: the error is placed at the 1 in column 2, and the
		// message names the token kind NUMBER rather than its text.
		assertTrue(fails(JSONParseUnexpectedException.class, "[1 2]", false, 1, 2).getMessage().endsWith("'NUMBER'"));
		// Content after the root value: the message quotes the character x itself, while a
		// trailing 2 is named by its kind.
		assertTrue(fails(JSONParseUnexpectedException.class, "[1] x", false, 1, 4).getMessage().endsWith("'x'"));
		// A bare string is refused as a whole document; the position is its closing quote at
		// column 3.
		fails(JSONParseUnexpectedException.class, "\"a\"", false, 1, 3);
		fails(JSONParseValueException.class, "[\n\"\\q\"]", false, 2, 1);
		// a string cut off by the end of input: the position survives the (message, cause) form
		fails(JSONParseUnexpectedException.class, "[\"abc", false, 1, 5);
		// No handler was set on this parser, and parse still fails with a positioned exception.
		assertThrows(JSONParsePositionException.class,
				() -> new JSONParserImpl(new StringReader("[]"), false).parse());
	}

	@Test
	void handlerFailureIsReportedWithItsCause()
	{
		JSONParserImpl parser = new JSONParserImpl(new StringReader("[1, 2]"), false);
		parser.setHandler(new Recorder()
		{
			@Override
			public JSONHandler numberValue(final String number)
			{
				throw new IllegalStateException("no " + number);
			}
		});
		// A runtime exception from the handler is not wrapped: the IllegalStateException itself
		// reaches the caller.
		assertThrows(IllegalStateException.class, parser::parse);
		parser = new JSONParserImpl(new StringReader("[1, 2]"), false);
		IOException cause = new IOException(new IllegalArgumentException("refused"));
		parser.setHandler(new Recorder()
		{
			@Override
			public JSONHandler numberValue(final String number) throws IOException
			{
				throw cause;
			}
		});
		JSONParsePositionException e = assertThrows(JSONParsePositionException.class, parser::parse);
		// The parse error carries the IOException's own cause, not the IOException, and its
		// message ends with that cause's text, refused.
		assertSame(cause.getCause(), e.getCause());
		assertEquals(1, e.getLineNumber());
		assertTrue(e.getMessage().endsWith("error from JSON handler: refused"), e.getMessage());
	}

	@Test
	void unquotedWordAtEndOfInputStops()
	{
		// The timeout makes a parser that never leaves an unquoted word at end of input fail
		// instead of hanging the build; EOF is at column 5, one past the c in column 4.
		assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> fails(JSONParseEOFException.class, "[abc", true, 1, 5));
	}

	@Test
	void trailingContentNamesTheExtraToken()
	{
		// Trailing content after a complete root is placed at the extra token itself, column 5,
		// unlike errors inside a structure.
		JSONParseUnexpectedException e = fails(JSONParseUnexpectedException.class, "[1] 2", false, 1, 5);
		assertTrue(e.getMessage().endsWith("'NUMBER'"), e.getMessage());
	}

	@Test
	void messagesKeepApostrophesAndBraces()
	{
		// The message quotes the raw string text with its apostrophe, {0} and backslash intact;
		// the position is the opening quote at column 2.
		JSONParseValueException e = fails(JSONParseValueException.class, "[\"it's {0} \\q\"]", false, 1, 2);
		assertTrue(e.getMessage().endsWith("invalid JSON value: 'it's {0} \\q'"), e.getMessage());
		// In broken mode x'{ is reported as the unexpected input, which stops before the closing
		// brace; the position is the 1 at column 6.
		JSONParseUnexpectedException u = fails(JSONParseUnexpectedException.class, "{\"a\":1 x'{}", true, 1, 6);
		assertTrue(u.getMessage().endsWith("unexpected input: 'x'{'"), u.getMessage());
	}

	@Test
	void separatorsAreRequiredOnceBetweenValues()
	{
		// Each case is placed at the last character of the token before the offending one: the
		// first comma at columns 3 and 7, the 1 at column 2, and the inner ] at column 3.
		fails(JSONParseUnexpectedException.class, "[1,,2]", false, 1, 3);
		fails(JSONParseUnexpectedException.class, "{\"a\":1,,\"b\":2}", false, 1, 7);
		fails(JSONParseUnexpectedException.class, "[1 {}]", false, 1, 2);
		fails(JSONParseUnexpectedException.class, "[[] []]", false, 1, 3);
	}

	@Test
	void serializerOutputParsesBackToTheSameEvents() throws Exception
	{
		StringWriter writer = new StringWriter();
		// A trailing space after the root is accepted; the serializer receives the events directly
		// as the handler.
		JSONParserImpl parser = new JSONParserImpl(new StringReader(DOC + " "), false);
		parser.setHandler(new JSONSerializer(writer));
		parser.parse();
		// The serializer writes no whitespace, keeps -2.5e3 as read, escapes the quote and the
		// newline, and writes the slash and é unescaped.
		assertEquals("{\"a\\\"b\":[1,-2.5e3,true,false,null,\"x\\n\u00e9/\"],\"o\":{\"p\":{},\"q\":[]}}",
				writer.toString());
		// Parsing the output again with the factory's parser must give DOC_EVENTS, so a write and
		// a read in turn lose nothing for this document.
		assertEquals(DOC_EVENTS, parse(JSONParserFactory.newInstance().newParser(new StringReader(writer.toString()))));
	}
}
