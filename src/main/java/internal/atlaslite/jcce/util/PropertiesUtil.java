package internal.atlaslite.jcce.util;

import java.util.Properties;

/**
 * Properties helpers.
 */
public final class PropertiesUtil
{
	private PropertiesUtil()
	{
	}

	/**
	 * @param source the properties to copy, may be null
	 * @return a new Properties holding the source's own entries (its defaults are not copied),
	 *		null for null
	 */
	public static Properties copy(final Properties source)
	{
		if (null == source)
		{
			return null;
		}
		final Properties copy = new Properties();
		copy.putAll(source);
		return copy;
	}
}
