/*
 * Keeps construction problems in an array list, in the order they are added; every message
 * recorded here is SEVERE.
 */
package internal.atlaslite.jcce.validation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

/**
 * A list of construction messages.
 */
public class ConstructionMessagesImpl
	implements HasConstructionMessages
{
	private final List<ConstructionMessage> m_messages = new ArrayList<>();

	@Override
	public void addConstructionError(final String message)
	{
		m_messages.add(new ConstructionMessage(Level.SEVERE, message, null));
	}

	@Override
	public void addConstructionMessage(final Throwable cause)
	{
		// The exception's toString text becomes the message, and the exception itself is kept as
		// the cause.
		m_messages.add(new ConstructionMessage(Level.SEVERE, cause.toString(), cause));
	}

	@Override
	public Collection<ConstructionMessage> getConstructionMessages()
	{
		// Returns the live list, so callers see later additions.
		return m_messages;
	}
}
