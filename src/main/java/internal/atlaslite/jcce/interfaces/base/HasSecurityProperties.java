package internal.atlaslite.jcce.interfaces.base;

import java.util.Properties;

/**
 * An object that carries security properties.
 */
public interface HasSecurityProperties
{
	/** @return the security properties */
	public Properties getSecurityProperties();
}
