/*
 * Checks LocaleUtil's handling of locale lists separated by '#'. It covers splitting a list and
 * the '*' wildcard, checking membership, writing one message line per invalid part, matching two
 * Locale objects, building codes from a language and a country, and parsing codes into Locale
 * values.
 */
package internal.atlaslite.jcce.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import internal.atlaslite.jcce.util.LocaleUtil.eLocaleMatch;

class LocaleUtilTest
{
	@Test
	void parseAndSupport()
	{
		// Entries are trimmed and empty ones are dropped, and a '*' anywhere replaces the whole
		// list with just "*".
		assertEquals(List.of("en_US", "fr"), LocaleUtil.parseLocales("en_US# fr##"));
		assertEquals(List.of("*"), LocaleUtil.parseLocales("en#*#fr"));
		assertTrue(LocaleUtil.supportsAllLocales("en#*"));
		assertFalse(LocaleUtil.supportsAllLocales("en#fr"));
		// Matching ignores case but needs the whole code, so "en" does not match en_US; '*'
		// matches only when the last argument is true.
		assertTrue(LocaleUtil.supportsLocale(LocaleUtil.parseLocales("en_US#fr"), "EN_us", false));
		assertFalse(LocaleUtil.supportsLocale(LocaleUtil.parseLocales("en_US#fr"), "en", false));
		assertTrue(LocaleUtil.supportsLocale(List.of("fr", "*"), "de", true));
		assertFalse(LocaleUtil.supportsLocale(List.of("fr", "*"), "de", false));
	}

	@Test
	void validateAppendsOneLinePerProblem()
	{
		StringBuilder b = new StringBuilder();
		// A hyphen or an underscore can separate language and country, case is accepted either
		// way, and '*' is valid.
		assertTrue(LocaleUtil.areValidLocales("en-US#FR#*#de_ch", b));
		assertEquals("", b.toString());

		// Each problem adds its own line ending in a newline, so qq-YY adds two lines, one for the
		// language and one for the country. A three-letter language such as eng fails on format,
		// as does enU_S.
		assertFalse(LocaleUtil.areValidLocales("xx#eng#en_ZZ#enU_S#qq-YY", b));
		assertEquals(String.join("\n",
				"Invalid locale: invalid locale language code: xx",
				"Invalid locale: improperly formatted locale code: eng",
				"Invalid locale: invalid locale country code: ZZ",
				"Invalid locale: improperly formatted locale code: enU_S",
				"Invalid locale: invalid locale language code: qq",
				"Invalid locale: invalid locale country code: YY", ""), b.toString());
		b.setLength(0);
		// A blank string counts as null or empty.
		assertFalse(LocaleUtil.isValidLocale(" ", b));
		assertEquals("Invalid locale: null or empty locale.\n", b.toString());
	}

	@Test
	void matchBuildAndGetLocale()
	{
		assertEquals(eLocaleMatch.LOCALE_MATCH_LANGUAGE_AND_COUNTRY, LocaleUtil.matchLocales(Locale.US, new Locale("en", "US")));
		assertEquals(eLocaleMatch.LOCALE_MATCH_LANGUAGE_ONLY, LocaleUtil.matchLocales(Locale.US, Locale.UK));
		// ROOT as the first locale matches anything as a wildcard, and null matches nothing.
		assertEquals(eLocaleMatch.LOCALE_MATCH_WILDCARD, LocaleUtil.matchLocales(Locale.ROOT, Locale.FRENCH));
		assertEquals(eLocaleMatch.LOCALE_MATCH_NONE, LocaleUtil.matchLocales(Locale.GERMAN, Locale.FRENCH));
		assertEquals(eLocaleMatch.LOCALE_MATCH_NONE, LocaleUtil.matchLocales(null, Locale.FRENCH));

		// The language is lower-cased and the country upper-cased, joined by a hyphen unless the
		// third argument is true; an unknown code on either side gives null.
		assertEquals("en-US", LocaleUtil.buildLocale("EN", "us"));
		assertEquals("en_US", LocaleUtil.buildLocale("en", "US", true));
		assertEquals("fr", LocaleUtil.buildLocale("fr", null));
		assertNull(LocaleUtil.buildLocale("en", "ZZ"));
		assertNull(LocaleUtil.buildLocale("xx", "US"));

		assertEquals(Locale.US, LocaleUtil.getLocale("en-US"));
		assertEquals(Locale.CANADA_FRENCH, LocaleUtil.getLocale("fr_CA"));
		assertEquals(Locale.FRENCH, LocaleUtil.getLocale("fr"));
		// Both "*" and the unparsable "e" give Locale.ROOT.
		assertEquals(Locale.ROOT, LocaleUtil.getLocale("*"));
		assertEquals(Locale.ROOT, LocaleUtil.getLocale("e"));
		assertEquals("en", LocaleUtil.getLanguage("en_US"));
		assertEquals("US", LocaleUtil.getCountry("en-US"));
	}
}
