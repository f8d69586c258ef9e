package internal.atlaslite.jcce.validation;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * The errors and warnings found by validation. {@link #pushContext(HasValidation)} gives a view
 * that adds to the same messages under the name of the object being validated, such as
 * {@code config/rule[r1]}; close the view when that object is done.
 */
public class ValidationMessages
	implements AutoCloseable, HasBuildString
{
	private final List<ConstructionMessage> m_messages;
	private final boolean m_mitigateErrors;
	private final String m_context;

	/**
	 * Messages that do not mitigate errors.
	 */
	public ValidationMessages()
	{
		this(false);
	}

	/**
	 * @param mitigateErrors {@code true} to let objects work around an error where they can, for
	 * example by ignoring a bad value or disabling a duplicate, with a warning
	 */
	public ValidationMessages(final boolean mitigateErrors)
	{
		this(new ArrayList<>(), mitigateErrors, null);
	}

	private ValidationMessages(final List<ConstructionMessage> messages, final boolean mitigateErrors,
		final String context)
	{
		m_messages = messages;
		m_mitigateErrors = mitigateErrors;
		m_context = context;
	}

	/**
	 * @param item the object about to be validated
	 * @return a view that adds messages under the item's validation name
	 */
	public ValidationMessages pushContext(final HasValidation item)
	{
		return push(item.getValidationName());
	}

	/**
	 * @param item an entity within the object being validated
	 * @param id the entity's identifier
	 * @return a view that adds messages under the item's validation name and identifier
	 */
	public ValidationMessages pushNestedEntityContext(final HasValidation item, final String id)
	{
		return push(item.getValidationName() + '[' + id + ']');
	}

	private ValidationMessages push(final String name)
	{
		return new ValidationMessages(m_messages, m_mitigateErrors, null == m_context ? name : m_context + '/' + name);
	}

	public boolean isMitigateErrors()
	{
		return m_mitigateErrors;
	}

	public void addError(final String message)
	{
		add(Level.SEVERE, message);
	}

	public void addWarning(final String message)
	{
		add(Level.WARNING, message);
	}

	public void add(final Level level, final String message)
	{
		add(level, message, null);
	}

	public void add(final Level level, final String message, final Throwable cause)
	{
		m_messages.add(new ConstructionMessage(level, null == m_context ? message : m_context + ": " + message, cause));
	}

	/**
	 * @return {@code true} if any message is an error
	 */
	public boolean anyErrors()
	{
		for (final ConstructionMessage message : m_messages)
		{
			if (message.getLevel().intValue() >= Level.SEVERE.intValue())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends this view. The messages stay with the ones it was pushed from.
	 */
	@Override
	public void close()
	{
	}

	/**
	 * Writes one line per message: {@code SEVERE: config/rule[r1]: text}.
	 */
	@Override
	public StringBuilder buildString(final StringBuilder builder, final int indent)
	{
		for (final ConstructionMessage message : m_messages)
		{
			builder.append(StringUtil.getSpaces(indent)).append(message.getLevel()).append(": ").append(message.getMessage());
			if (null != message.getCause())
			{
				builder.append(" (").append(message.getCause()).append(')');
			}
			builder.append('\n');
		}
		return builder;
	}

	@Override
	public String toString()
	{
		return buildString(new StringBuilder(), 0).toString();
	}
}
