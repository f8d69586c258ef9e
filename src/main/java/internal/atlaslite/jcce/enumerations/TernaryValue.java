package internal.atlaslite.jcce.enumerations;

/**
 * A boolean that may also be left undefined.
 */
public enum TernaryValue
{
	/** True. */
	TRUE,
	/** False. */
	FALSE,
	/** Not set: a default applies. */
	UNDEFINED;

	/**
	 * @param dflt the value for {@link #UNDEFINED}
	 * @return true for {@link #TRUE}, false for {@link #FALSE}, dflt for {@link #UNDEFINED}
	 */
	public boolean getValue(final boolean dflt)
	{
		return (UNDEFINED == this) ? dflt : (TRUE == this);
	}
}
