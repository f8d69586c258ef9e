package internal.atlaslite.jcce.ldap.jndi;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;

/**
 * A part of the JNDI store that describes itself as an XML element and as text, for monitoring.
 */
public interface IJNDIXML extends XMLUtil.HasToXml, HasBuildString
{
}
