package internal.atlaslite.jcce.configuration;

import internal.atlaslite.jcce.markup.MarkupItem;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.HasValidation;

/**
 * Marks a configuration object as disabled, for example because validation found it to be a
 * duplicate and mitigated the error.
 */
public class DisableItem
	extends MarkupItem
{
	private static final String KEY = DisableItem.class.getName();

	private final String m_disabledName;

	/**
	 * @param disabled the object that is disabled
	 */
	public DisableItem(final HasValidation disabled)
	{
		super(KEY, null);
		m_disabledName = disabled.getValidationName();
	}

	@Override
	public StringBuilder buildString(final StringBuilder builder, final int indent)
	{
		return StringUtil.toString(builder, "Disabled", m_disabledName, indent);
	}
}
