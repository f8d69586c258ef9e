package internal.atlaslite.jcce.interfaces.base;

/**
 * An object with an identifier.
 */
public interface HasId
{
	/** @return the identifier */
	public String getId();
}
