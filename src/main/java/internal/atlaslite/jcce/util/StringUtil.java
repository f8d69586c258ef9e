package internal.atlaslite.jcce.util;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.interfaces.base.HasId;
import internal.atlaslite.jcce.logging.LogMessageBuilder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;

/**
 * String helpers used throughout the library.
 */
public final class StringUtil
{
	/** The UTF-8 character set. */
	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	/** Orders strings ignoring case. */
	public static final Comparator<String> CASE_IGNORE_COMPARATOR = String.CASE_INSENSITIVE_ORDER;

	/** Orders character sequences ignoring case. */
	public static final Comparator<CharSequence> CS_CASE_IGNORE_COMPARATOR =
			(left, right) -> String.CASE_INSENSITIVE_ORDER.compare(left.toString(), right.toString());

	private StringUtil()
	{
	}

	/**
	 * @param text the text to test
	 * @return true iff the text is not null and holds at least one character other than white space
	 */
	public static boolean isDefined(final CharSequence text)
	{
		if (null == text)
		{
			return false;
		}
		for (int i = 0; i < text.length(); i++)
		{
			if (!Character.isWhitespace(text.charAt(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @param text the text
	 * @return the text when it is defined, else null
	 */
	public static String notEmpty(final String text)
	{
		return isDefined(text) ? text : null;
	}

	/**
	 * @param count the number of spaces
	 * @return a string of that many spaces (empty for zero or less)
	 */
	public static String getSpaces(final int count)
	{
		return count > 0 ? " ".repeat(count) : "";
	}

	/**
	 * @param bytes UTF-8 bytes
	 * @return the decoded text; empty, never null, for null bytes
	 */
	public static String toUTF8String(final byte[] bytes)
	{
		return null == bytes ? "" : new String(bytes, UTF_8);
	}

	/**
	 * @param text the text
	 * @return its UTF-8 bytes, or null for null text
	 */
	public static byte[] toUTF8Bytes(final String text)
	{
		return null == text ? null : text.getBytes(UTF_8);
	}

	/**
	 * @param text the text
	 * @return true iff the trimmed text is "true", ignoring case
	 */
	public static boolean parseBoolean(final String text)
	{
		return null != text && Boolean.parseBoolean(text.trim());
	}

	/**
	 * Fills the {0}, {1}, ... place holders of a {@link MessageFormat} template.
	 *
	 * @param template the template
	 * @param args the replacement strings; null leaves the template unchanged
	 * @return the formatted text
	 */
	public static String format(final String template, final String... args)
	{
		return null == args ? template : MessageFormat.format(template, (Object[]) args);
	}

	/**
	 * @param left a string or null
	 * @param right a string or null
	 * @return true iff both are null or they are equal
	 */
	public static boolean areReferencesEqual(final String left, final String right)
	{
		return null == left ? null == right : left.equals(right);
	}

	/**
	 * @param text the text
	 * @param suffix the suffix
	 * @return true iff the text ends with the (non-empty) suffix
	 */
	public static boolean terminatedBy(final CharSequence text, final String suffix)
	{
		if (null == text || null == suffix || suffix.isEmpty() || text.length() < suffix.length())
		{
			return false;
		}
		return suffix.contentEquals(text.subSequence(text.length() - suffix.length(), text.length()));
	}

	/**
	 * @param text the text
	 * @return how many line endings (CR LF, LF or CR) end the text
	 */
	public static int terminatedByHowManyCrLf(final CharSequence text)
	{
		int count = 0;
		int i = null == text ? 0 : text.length();
		while (i > 0)
		{
			final char c = text.charAt(i - 1);
			if ('\n' == c)
			{
				i -= (i > 1 && '\r' == text.charAt(i - 2)) ? 2 : 1;
			}
			else if ('\r' == c)
			{
				i--;
			}
			else
			{
				break;
			}
			count++;
		}
		return count;
	}

	/**
	 * Appends text, indenting each line after the first by {@code indent} spaces.
	 *
	 * @param builder the builder
	 * @param text the text
	 * @param indent the indent of the following lines
	 * @return the builder
	 */
	public static StringBuilder appendWithIndent(final StringBuilder builder, final String text, final int indent)
	{
		return builder.append(String.valueOf(text).replace("\n", "\n" + getSpaces(indent)));
	}

	/**
	 * @param values the values
	 * @return the values joined with ", "; empty for null
	 */
	public static String toSingleString(final Collection<?> values)
	{
		return toSingleString(values, ", ");
	}

	/**
	 * @param values the values
	 * @return the values joined with ", "; empty for null
	 */
	public static String toSingleString(final Object[] values)
	{
		return null == values ? "" : toSingleString(Arrays.asList(values), ", ");
	}

	/**
	 * @param values the values
	 * @param separator the separator
	 * @return the values joined with the separator; empty for null
	 */
	public static String toSingleString(final Collection<?> values, final String separator)
	{
		final StringBuilder b = new StringBuilder();
		if (null != values)
		{
			for (final Object value : values)
			{
				if (0 != b.length())
				{
					b.append(separator);
				}
				b.append(value);
			}
		}
		return b.toString();
	}

	/**
	 * @param object the object
	 * @return its simple class name, followed by its id in brackets when it has one
	 */
	public static String buildLoggableName(final Object object)
	{
		if (null == object)
		{
			return "null";
		}
		final String name = object.getClass().getSimpleName();
		return object instanceof HasId ? name + '[' + ((HasId) object).getId() + ']' : name;
	}

	/**
	 * Appends "label:" on its own line.
	 *
	 * @param builder the builder
	 * @param label the label
	 * @param indent the indent
	 * @return the builder
	 */
	public static StringBuilder label(final StringBuilder builder, final String label, final int indent)
	{
		return builder.append(getSpaces(indent)).append(label).append(":\n");
	}

	/**
	 * Appends the simple class name of the object as a label.
	 *
	 * @param builder the builder
	 * @param object the object
	 * @param indent the indent
	 * @return the builder
	 */
	public static StringBuilder toStringSimpleClass(final StringBuilder builder, final Object object, final int indent)
	{
		return label(builder, null == object ? "null" : object.getClass().getSimpleName(), indent);
	}

	/**
	 * Appends "label: value" on its own line. A {@link HasBuildString} or a collection goes under the
	 * label, one level deeper.
	 *
	 * @param builder the builder
	 * @param label the label
	 * @param value the value, may be null
	 * @param indent the indent
	 * @return the builder
	 */
	public static StringBuilder toString(final StringBuilder builder, final String label, final Object value,
			final int indent)
	{
		if (value instanceof HasBuildString)
		{
			label(builder, label, indent);
			return ((HasBuildString) value).buildString(builder, indent + 1);
		}
		if (value instanceof Collection)
		{
			label(builder, label, indent);
			for (final Object item : (Collection<?>) value)
			{
				builder.append(getSpaces(indent + 1)).append(item).append('\n');
			}
			return builder;
		}
		return builder.append(getSpaces(indent)).append(label).append(": ").append(value).append('\n');
	}

	/**
	 * Appends the dump of the value; nothing for null.
	 *
	 * @param builder the builder
	 * @param value the value
	 * @param indent the indent
	 * @return the builder
	 */
	public static StringBuilder toString(final StringBuilder builder, final HasBuildString value, final int indent)
	{
		return null == value ? builder : value.buildString(builder, indent);
	}

	/**
	 * Appends the dump of each value; nothing for null.
	 *
	 * @param builder the builder
	 * @param values the values
	 * @param indent the indent
	 * @return the builder
	 */
	public static StringBuilder toString(final StringBuilder builder, final Collection<? extends HasBuildString> values,
			final int indent)
	{
		if (null != values)
		{
			for (final HasBuildString value : values)
			{
				toString(builder, value, indent);
			}
		}
		return builder;
	}

	/**
	 * Appends "label: size" with the size in bytes, and in binary units from 1 KB up.
	 *
	 * @param builder the builder
	 * @param label the label
	 * @param size the size in bytes
	 * @param indent the indent
	 * @return the builder
	 */
	public static StringBuilder toStringSize(final StringBuilder builder, final String label, final long size,
			final int indent)
	{
		builder.append(getSpaces(indent)).append(label).append(": ").append(size).append(" bytes");
		final String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
		int unit = -1;
		double scaled = size;
		while (Math.abs(scaled) >= 1024 && unit < units.length - 1)
		{
			scaled /= 1024;
			unit++;
		}
		if (unit >= 0)
		{
			builder.append(String.format(Locale.ROOT, " (%.1f %s)", Double.valueOf(scaled), units[unit]));
		}
		return builder.append('\n');
	}

	/**
	 * Appends "label: value" to the message of a log builder, as the StringBuilder form does; an
	 * array goes under the label like a collection.
	 *
	 * @param builder the log builder
	 * @param label the label
	 * @param value the value, may be null
	 * @param indent the indent
	 */
	public static void toString(final LogMessageBuilder builder, final String label, final Object value,
			final int indent)
	{
		toString(builder.getBuffer(), label, value instanceof Object[] ? Arrays.asList((Object[]) value) : value,
				indent);
	}

	/** Appends "label:" to the log builder's message when terse lines are loggable. */
	public static void labelTerse(final LogMessageBuilder builder, final String label, final int indent)
	{
		if (builder.isLoggableTerse())
		{
			label(builder.getBuffer(), label, indent);
		}
	}

	/** Appends "label:" to the log builder's message when verbose lines are loggable. */
	public static void labelVerbose(final LogMessageBuilder builder, final String label, final int indent)
	{
		if (builder.isLoggableVerbose())
		{
			label(builder.getBuffer(), label, indent);
		}
	}

	/** Appends the message line to the log builder's message when terse lines are loggable. */
	public static void messageTerse(final LogMessageBuilder builder, final String message, final int indent)
	{
		if (builder.isLoggableTerse())
		{
			builder.getBuffer().append(getSpaces(indent)).append(message).append('\n');
		}
	}

	/** Appends "label: value" to the log builder's message when terse lines are loggable. */
	public static void toStringTerse(final LogMessageBuilder builder, final String label, final Object value,
			final int indent)
	{
		if (builder.isLoggableTerse())
		{
			toString(builder, label, value, indent);
		}
	}

	/** Appends "label: value" to the log builder's message when verbose lines are loggable. */
	public static void toStringVerbose(final LogMessageBuilder builder, final String label, final Object value,
			final int indent)
	{
		if (builder.isLoggableVerbose())
		{
			toString(builder, label, value, indent);
		}
	}

	/** Appends "label: value", the value by its loggable name, when verbose lines are loggable. */
	public static void toStringAbbreviatedVerbose(final LogMessageBuilder builder, final String label,
			final Object value, final int indent)
	{
		toStringVerbose(builder, label, buildLoggableName(value), indent);
	}

	/** Appends "label: n ms" to the log builder's message when terse lines are loggable. */
	public static void toStringPeriodTerse(final LogMessageBuilder builder, final String label, final long millis,
			final int indent)
	{
		toStringTerse(builder, label, millis + " ms", indent);
	}

	/** Appends "label: n ms" to the log builder's message when verbose lines are loggable. */
	public static void toStringPeriodVerbose(final LogMessageBuilder builder, final String label,
			final long millis, final int indent)
	{
		toStringVerbose(builder, label, millis + " ms", indent);
	}
}
