package internal.atlaslite.jcce.logging.driver.configuration;

/**
 * What a cache does once it holds its maximum size.
 */
public enum CacheSizeLimitAction
{
	/** New entries are dropped. */
	DROP;

	/**
	 * @return the value as the {@code cacheSizeLimitAction} attribute holds it
	 */
	public String toXml()
	{
		return name();
	}
}
