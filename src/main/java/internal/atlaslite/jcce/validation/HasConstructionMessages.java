package internal.atlaslite.jcce.validation;

import java.util.Collection;

/**
 * Collects the problems found while an object is built.
 */
public interface HasConstructionMessages
{
	/**
	 * @param message the text of an error
	 */
	public void addConstructionError(String message);

	/**
	 * Records an error caused by an exception.
	 *
	 * @param cause the exception
	 */
	public void addConstructionMessage(Throwable cause);

	/**
	 * @return the messages in the order they were added
	 */
	public Collection<ConstructionMessage> getConstructionMessages();
}
