package internal.atlaslite.jcce.util;

/**
 * String helpers used throughout the library.
 */
public final class StringUtil
{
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
}
