package internal.atlaslite.jcce.enumerations;

/**
 * Whether an item must be present.
 */
public enum Required
{
	/** The item must be present. */
	REQUIRED,
	/** The item may be left out. */
	OPTIONAL
}
