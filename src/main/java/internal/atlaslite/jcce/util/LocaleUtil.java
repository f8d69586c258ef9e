package internal.atlaslite.jcce.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Helpers for locale strings such as "en", "en_US" or "en-US", for lists of them joined by "#",
 * and for "*" as a match-all entry. The validators append one line per problem to the caller's
 * StringBuilder and report success as "nothing was appended", so the builder must not be null.
 */
public class LocaleUtil
{
	/**
	The ALL_LOCALES value is used to match all locales.
	 **/
	public static final String ALL_LOCALES = "*";

	// This is a constant string used to separate locales
	// within a single string.
	public static final String LOCALE_SEPARATOR = "#";

	// lists of all valid countries and languages.
	private static final Collection<? extends String> VALID_COUNTRY_CODES = CollectionUtil.finalSortedSet(
			StringUtil.CASE_IGNORE_COMPARATOR, Locale.getISOCountries());
			/**
			 * Both code sets compare ignoring case, so "EN" and "us" pass.
			 */
			private static final Collection<? extends String> VALID_LANGUAGE_CODES = CollectionUtil.finalSortedSet(
					StringUtil.CASE_IGNORE_COMPARATOR, Locale.getISOLanguages());

					public static boolean supportsAllLocales(final String p_LocalesString)
					{
						if (StringUtil.isDefined(p_LocalesString))
						{
							return supportsAllLocales(parseLocales(p_LocalesString));
						}
						return false;
					}

					/**
					 * Tokens are trimmed, and empty ones between repeated "#" are skipped. A "*"
					 * anywhere discards every other entry: "en#*#fr" gives ["*"], while "en_US#
					 * fr" gives ["en_US", "fr"]. Undefined input and the "*" case return immutable
					 * lists.
					 */
					public static Collection<? extends String> parseLocales(final String p_LocalesString)
					{
						final Collection<String> rtnVal = new ArrayList<>();
						if (StringUtil.isDefined(p_LocalesString))
						{
							final StringTokenizer tk = new StringTokenizer(p_LocalesString, LocaleUtil.LOCALE_SEPARATOR, false);
							for (int ii = 0, jj = tk.countTokens(); ii < jj; ++ii)
							{
								final String targetLocale = tk.nextToken().trim();
								if (LocaleUtil.ALL_LOCALES.equals(targetLocale))
								{
									return Collections.singletonList(LocaleUtil.ALL_LOCALES);
								}
								rtnVal.add(targetLocale);
							}
						}
						else
						{ return Collections.emptyList(); }
						return rtnVal;
					}

					/**
					 * Matching is whole-string and ignores case, so "en" does not match "en_US". A
					 * "*" entry counts only when matchAll is set. Empty lists or an undefined
					 * target give false.
					 */
					public static boolean supportsLocale(final Collection<? extends String> supportedLocales,
							final String targetLocale,
							final boolean matchAll)
					{
						if (!CollectionUtil.isEmpty(supportedLocales) && StringUtil.isDefined(targetLocale))
						{
							for (final String locale : supportedLocales)
							{
								if (targetLocale.equalsIgnoreCase(locale))
								{
									return true;
								}
								else
								{
									if (matchAll && LocaleUtil.ALL_LOCALES.equals(locale))
									{
										return true;
									}
								}
							}
						}
						return false;
					}

					/**
					 * Only an exact "*" entry counts, as parseLocales produces it.
					 */
					public static boolean supportsAllLocales(final Collection<? extends String> p_supportedLocales)
					{
						if (!CollectionUtil.isEmpty(p_supportedLocales))
						{
							return p_supportedLocales.contains(LocaleUtil.ALL_LOCALES);
						}
						else
						{ return false; }
					}

					/**
					 * An undefined or empty string parses to no locales and so counts as valid.
					 */
					public static boolean areValidLocales(final String localeString, final StringBuilder errorMessage)
					{
						final int errSize = errorMessage.length();
						final Collection<? extends String> localeList = parseLocales(localeString);
						areValidLocales(localeList, errorMessage);

						return errSize == errorMessage.length();
					}

					/***
					 * The 'errorMessage' will be augmented with appropriate reporting for if the list has any invalid locales.
					 * @param localeList The list of locales to check for validity.
					 * @param errorMessage The StringBuilder that receives descriptions for each invalid locale in the provided list.
					 * @return Every provided locale is valid if 'errorMessage' has not been changed, invalid locales otherwise.
					 */
					public static boolean areValidLocales(final Collection<? extends String> localeList, final StringBuilder errorMessage)
					{
						// Every entry is checked, so all invalid ones are reported, not just the
						// first.
						final int errSize = errorMessage.length();
						if (!CollectionUtil.isEmpty(localeList))
						{
							for (final String targetLocale : localeList)
							{
								isValidLocale(targetLocale, errorMessage);
							}
						}
						return errSize == errorMessage.length();
					}

					/**
					 * Accepted shapes are "*", a two-letter language, or five characters as
					 * language, '_' or '-', country. "eng" and "en_USA" are rejected as badly
					 * formatted.
					 */
					public static boolean isValidLocale(final String targetLocale, final StringBuilder errorMessage)
					{
						final int errSize = errorMessage.length();
						if (!StringUtil.isDefined(targetLocale))
						{
							errorMessage.append("Invalid locale: null or empty locale.\n");
						}
						else
						{
							if (!LocaleUtil.ALL_LOCALES.equals(targetLocale))
							{
								if (2 == targetLocale.length())
								{
									// This is a 2-letter language code.
									isValidLocaleLanguage(targetLocale, errorMessage);
								}
								else
									if (5 == targetLocale.length())
									{
										// This should be a 2-letter lang code, an underscore or dash, then a 2-letter country code.
										int delimiterIndex = targetLocale.indexOf('_');
										// The dash is looked for only when there is no underscore.
										if (0 > delimiterIndex)
										{
											delimiterIndex = targetLocale.indexOf('-');
										}
										// The delimiter must sit at index 2; "enU_S" has length 5
										// but is rejected.
										if (2 == delimiterIndex)
										{
											final String langCode = targetLocale.substring(0, delimiterIndex);
											// Length is 5, so this is the last two characters.
											final String countryCode = targetLocale.substring(3);
											isValidLocaleLanguage(langCode, errorMessage);
											isValidLocaleCountry(countryCode, errorMessage);
										}
										else
										{ errorMessage.append("Invalid locale: improperly formatted locale code: " + targetLocale + "\n"); }
									}
									else
									{ errorMessage.append("Invalid locale: improperly formatted locale code: " + targetLocale + "\n"); }
							}
						}
						return errSize == errorMessage.length();
					}

					/**
					 This verifies that the string represents a two-letter ISO-639 language code.
					 @param p_localeLanguage the ISO-639 language code to be verified
					 @return a result indicator or error
					 */

					public static boolean isValidLocaleLanguage(final String p_localeLanguage, final StringBuilder errorMessage)
					{
						final int errSize = errorMessage.length();
						if (!StringUtil.isDefined(p_localeLanguage))
						{
							errorMessage.append("Invalid locale: null or empty locale language.\n");
						}
						else
						{
							if (!LocaleUtil.ALL_LOCALES.equals(p_localeLanguage))
							{
								// The ISO language list holds two-letter codes, so three-letter
								// ones like "eng" fail.
								if (!VALID_LANGUAGE_CODES.contains(p_localeLanguage))
								{
									errorMessage.append("Invalid locale: invalid locale language code: " + p_localeLanguage + "\n");
								}
							}
						}

						return errSize == errorMessage.length();
					}

					/***
					 * This verifies that the string represents a two-letter ISO-3166-1 country code.
					 *
					 * @param localeCountry Locale country code to check for validity
					 * @return a result indicator or error
					 */

					public static boolean isValidLocaleCountry(final String localeCountry, final StringBuilder errorMessage)
					{
						final int errSize = errorMessage.length();
						if (!StringUtil.isDefined(localeCountry))
						{
							errorMessage.append("Invalid locale: null or empty locale country.\n");
						}
						else
						{
							if (!LocaleUtil.ALL_LOCALES.equals(localeCountry))
							{
								if (!VALID_COUNTRY_CODES.contains(localeCountry))
								{
									errorMessage.append("Invalid locale: invalid locale country code: " + localeCountry + "\n");
								}
							}
						}
						return errSize == errorMessage.length();
					}

					/***
					 * <div>Locale matching types for matchLocales</div>
					 */
					public enum eLocaleMatch
					{
						//@formatter:off
		LOCALE_MATCH_NONE               ,
		/**
		 * Returned only when the languages differ and one side is Locale.ROOT.
		 */
		LOCALE_MATCH_WILDCARD           ,
		LOCALE_MATCH_LANGUAGE_ONLY      ,
		LOCALE_MATCH_LANGUAGE_AND_COUNTRY
						//@formatter:on
					}// Enum eLocaleMatch.

					/***
					 * Match the two locales based on the following criteria:
					 *
					 * <UL>
					 * 		<LI> If the two code's language and country are the same, return that they match.
					 * 		<LI> If the two code's languages are the same, return that they match.
					 * 		<LI> If either of the two code is Locale.ROOT, return that they match.
					 * 		<LI> Otherwise, return that they do not match.
					 * </UL>
					 */
					public static eLocaleMatch matchLocales(final Locale p_leftCode, final Locale p_rightCode)
					{
						// Either argument null gives LOCALE_MATCH_NONE.
						eLocaleMatch rtnVal = eLocaleMatch.LOCALE_MATCH_NONE;

						if ((null != p_leftCode) && (null != p_rightCode))
						{
							// Match on encapsulated attributes - language...
							final String attLeft = p_leftCode.getCountry();
							final String langLeft = p_leftCode.getLanguage();
							final String attRight = p_rightCode.getCountry();
							final String langRight = p_rightCode.getLanguage();

							// The language decides any match; the country only separates
							// LANGUAGE_AND_COUNTRY from LANGUAGE_ONLY.
							if (StringUtil.areReferencesEqual(langLeft, langRight))
							{
								rtnVal = StringUtil.areReferencesEqual(attLeft, attRight)
										? eLocaleMatch.LOCALE_MATCH_LANGUAGE_AND_COUNTRY
												: eLocaleMatch.LOCALE_MATCH_LANGUAGE_ONLY;
							}
							else
							{
								if (p_leftCode.equals(Locale.ROOT) || p_rightCode.equals(Locale.ROOT))
								{ rtnVal = eLocaleMatch.LOCALE_MATCH_WILDCARD; }
							}
						} // ((null != p_leftCode) && (null != p_rightCode))

						return rtnVal;
					}// Method: matchLocales().

					/***
					 * Get the language part of the provided localeCode.
					 *
					 * @param localeCode Locale code to be parsed and worked with.
					 * @return Returns the two-character language code represented in the provided locale code, if one is found. Otherwise,
					 *         'null' is returned.
					 */
					public static String getLanguage(final String localeCode)
					{
						String rtnVal = null;

						// Returns the first token whatever its length, e.g. "eng-GB" gives "eng".
						// A string made only of delimiters gives null.
						if ((null != localeCode) && (2 <= localeCode.length()))
						{
							// Java locales come back with underscore, but here we will also account for dash being passed in.
							String tokenToUse = "_";
							// Underscore wins when present, so in "en-US_x" only "_" splits.
							final int delIdx = localeCode.indexOf('_');
							if (delIdx < 0)
							{ tokenToUse = "-"; }
							final StringTokenizer tk = new StringTokenizer(localeCode, tokenToUse, false);
							if (0 != tk.countTokens())
							{ rtnVal = tk.nextToken(); }
						} // ((null != localeCode) && (2 <= localeCode.length()))

						return rtnVal;
					}// Method: getLanguage().

					/***
					 * Get the country part of the provided localeCode.
					 *
					 * @param localeCode Locale code to be parsed and worked with.
					 * @return Returns the two-character country code represented in the provided locale code, if one is found. Otherwise,
					 *         'null' is returned.
					 */
					public static String getCountry(final String localeCode)
					{
						String rtnVal = null;

						// Needs at least five characters. "en_US_POSIX" gives "US" and later
						// tokens are ignored, while "e-US" gives null.
						if ((null != localeCode) && (5 <= localeCode.length()))
						{
							// Java locales come back with underscore, but here we will also account for dash being passed in.
							String tokenToUse = "_";
							final int delIdx = localeCode.indexOf('_');
							if (delIdx < 0)
							{ tokenToUse = "-"; }
							final StringTokenizer tk = new StringTokenizer(localeCode, tokenToUse, false);
							if (2 <= tk.countTokens())
							{
								// Skip the first one, eat the second.
								tk.nextToken();
								rtnVal = tk.nextToken();
							} // (2 <= tk.countTokens())
						} // ((null != localeCode) && (5 <= localeCode.length()))

						return rtnVal;
					}// Method: getCountry().

					/***
					 * <div>Builds a locale from the specified parts</div>.
					 * <ul>
					 * <li>Both {@code language} and {@code country} when defined and valid, eg invalid locale codes return {@code null} value results
					 * <li>Otherwise, only a {@code language} also produces a defined locale
					 *</ul>
					 * 
					 * @param language
					 * @param country
					 * @return a defined locale when possible
					 */
					public static String buildLocale(final String language, final String country)
					{
						return buildLocale(language, country, false);
					}

					/***
					 * <div>Builds a locale from the specified parts</div>.
					 * <ul>
					 * <li>Both {@code language} and {@code country} when defined and valid, eg invalid locale codes return {@code null} value results
					 * <li>Otherwise, only a {@code language} also produces a defined locale
					 *</ul>
					 * 
					 * @param language
					 * @param country
					 * @param useUnderscore
					 * @return a defined locale when possible
					 */
					public static String buildLocale(final String language, final String country, final boolean useUnderscore)
					{
						// message only collects errors for the validators and is dropped. An
						// undefined or invalid language gives null. An invalid country also gives
						// null rather than the bare language, while an undefined country gives the
						// language alone. ("EN", "us", false) gives "en-US"; with true it gives
						// "en_US". A language of "*" passes the check and is returned as is.
						final StringBuilder message = new StringBuilder();
						String rtnVal = null;
						if (StringUtil.isDefined(language) && LocaleUtil.isValidLocaleLanguage(language, message))
						{
							final StringBuilder tmp = new StringBuilder();
							tmp.append(language.toLowerCase(Locale.ENGLISH));
							if (StringUtil.isDefined(country))
							{
								if (LocaleUtil.isValidLocaleCountry(country, message))
								{
									tmp.append(useUnderscore? '_': '-');
									tmp.append(country.toUpperCase(Locale.ENGLISH));
								}
								else
								{ return null; }
							}
							rtnVal = tmp.toString();
						}

						return rtnVal;
					}

					/**
					 * Parses the specified locale code into a {@link Locale}.
					 * <UL>
					 * <LI> If the code has both a language and a country, a locale with both is returned.
					 * <LI> If the code has only a language, a locale with that language is returned.
					 * <LI> Otherwise, including for undefined codes and {@link #ALL_LOCALES}, {@link Locale#ROOT} is returned.
					 * </UL>
					 */
					@SuppressWarnings("deprecation")
					public static Locale getLocale(final String localeCode)
					{
						Locale rtnVal = Locale.ROOT;

						if (StringUtil.isDefined(localeCode) && !LocaleUtil.ALL_LOCALES.equals(localeCode))
						{
							// Parts are not validated, so "xx_YY" yields a locale with those
							// codes. "en_" yields language "en" only, and a one-letter code yields
							// Locale.ROOT.
							final String country = getCountry(localeCode);
							final String language = getLanguage(localeCode);

							if (StringUtil.isDefined(language) && StringUtil.isDefined(country))
							{
								// Uses the deprecated Locale constructors, which the
								// SuppressWarnings covers.
								rtnVal = new Locale(language, country);
							}
							else
							{
								if (StringUtil.isDefined(language))
								{
									rtnVal = new Locale(language);
								}
								else
								{ rtnVal = Locale.ROOT; }
							}
						} // (StringUtil.isDefined(localeCode) && !ALL_LOCALES.equals(localeCode))

						return rtnVal;
					}
}
