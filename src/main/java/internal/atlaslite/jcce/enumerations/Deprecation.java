package internal.atlaslite.jcce.enumerations;

/**
 * Whether an item is deprecated.
 */
public enum Deprecation
{
	/** The item is current. */
	NOT_DEPRECATED,
	/** The item is still accepted but should no longer be used. */
	DEPRECATED
}
