package internal.atlaslite.jcce;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;

/**
 * Base of the configuration objects: a type identifier, validation and a dump.
 */
public abstract class ConfigBase
	implements HasValidation, HasBuildString
{
	private final String m_typeIdentifier;

	/**
	 * @param typeIdentifier identifies the kind of object, such as its element's local name
	 */
	protected ConfigBase(final String typeIdentifier)
	{
		m_typeIdentifier = typeIdentifier;
	}

	/**
	 * @param other the object being copied
	 * @param typeIdentifier the type identifier, or {@code null} (or empty) to keep the other's
	 */
	protected ConfigBase(final ConfigBase other, final String typeIdentifier)
	{
		m_typeIdentifier = StringUtil.isDefined(typeIdentifier) ? typeIdentifier : other.getTypeIdentifier();
	}

	public String getTypeIdentifier()
	{
		return m_typeIdentifier;
	}

	@Override
	public String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
