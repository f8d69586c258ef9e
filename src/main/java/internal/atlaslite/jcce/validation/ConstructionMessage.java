package internal.atlaslite.jcce.validation;

import java.util.logging.Level;

/**
 * A problem found while an object was built, kept until the object is validated.
 */
public class ConstructionMessage
{
	private final Level m_level;
	private final String m_message;
	private final Throwable m_cause;

	/**
	 * @param level the severity; {@link Level#SEVERE} for an error
	 * @param message the text
	 * @param cause the cause, may be {@code null}
	 */
	public ConstructionMessage(final Level level, final String message, final Throwable cause)
	{
		m_level = level;
		m_message = message;
		m_cause = cause;
	}

	public Level getLevel()
	{
		return m_level;
	}

	public String getMessage()
	{
		return m_message;
	}

	public Throwable getCause()
	{
		return m_cause;
	}
}
