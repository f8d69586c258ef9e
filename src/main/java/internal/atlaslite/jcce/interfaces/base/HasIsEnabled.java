package internal.atlaslite.jcce.interfaces.base;

/**
 * An object that can be disabled.
 */
public interface HasIsEnabled
{
	/** @return true when the object is enabled */
	public boolean isEnabled();
}
