package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.Namespace;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

import java.text.MessageFormat;
import java.util.Collection;

/**
 * Runs validation items and formats their messages. In every pattern {0} is the attribute's
 * qualified name and {1} its value.
 */
public final class ValidationEngine {

	private ValidationEngine() {
	}

	/**
	 * Runs each item against the object.
	 *
	 * @param context the object, which has an element
	 * @param items the items to run
	 * @param messages where errors and warnings go
	 */
	public static void validate(final XMLBase context, final Collection<? extends ValidationItem> items, final ValidationMessages messages) {
		for (final ValidationItem item : items) {
			item.validate(context, messages);
		}
	}

	/**
	 * @param pattern a pattern with {0} and {1}
	 */
	public static String createMessageAttrNameAndValue(final String pattern, final Namespace ns, final String name, final String value) {
		return createMessage(pattern, ns, name, value);
	}

	/**
	 * @param pattern a pattern with {0}, {1} and the default as {2}
	 */
	public static String createMessageAttrNameValueAndDefault(final String pattern, final Namespace ns, final String name, final String value, final String dflt) {
		return createMessage(pattern, ns, name, value, dflt);
	}

	/**
	 * @param pattern a pattern with {0}, {1} and the range as {2} to {3}
	 */
	public static String createMessageAttrNameValueAndRange(final String pattern, final Namespace ns, final String name, final String value, final String min, final String max) {
		return createMessage(pattern, ns, name, value, min, max);
	}

	/**
	 * @param pattern a pattern with {0}, {1}, the range as {2} to {3} and the default as {4}
	 */
	public static String createMessageAttrNameValueRangeAndDefault(final String pattern, final Namespace ns, final String name, final String value, final String min, final String max, final String dflt) {
		return createMessage(pattern, ns, name, value, min, max, dflt);
	}

	static String createMessage(final String pattern, final Namespace ns, final String name, final String... values) {
		final Object[] args = new Object[values.length + 1];
		args[0] = ns.constructQName(name);
		System.arraycopy(values, 0, args, 1, values.length);

		return MessageFormat.format(pattern, args);
	}
}
