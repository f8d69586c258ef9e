package internal.atlaslite.jcce.logging.development;

/**
 * A developer log: takes lines of text and keeps them for the developer to read.
 */
public interface DevLogLogger
{
	/**
	 * Logs a line of text.
	 *
	 * @param loggable the text to log
	 */
	public void log(String loggable);
}
