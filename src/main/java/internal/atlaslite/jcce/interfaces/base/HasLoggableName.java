package internal.atlaslite.jcce.interfaces.base;

/**
 * An object with a name to show in log messages.
 */
public interface HasLoggableName
{
	/** @return the name to log this object by */
	public String getLoggableName();
}
