package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.enumerations.Deprecation;
import internal.atlaslite.jcce.enumerations.Required;
import internal.atlaslite.jcce.xml.w3c.Namespace;

/**
 * Attribute definition for a string; any value is valid.
 */
public class AttrDefString extends AttrDefItem {

	/**
	 * Construct an optional string attribute.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 */
	public AttrDefString(final String name) {
		this(name, Required.OPTIONAL);
	}

	/**
	 * Construct a string attribute.
	 *
	 * @param name The name of the attribute, in the empty namespace.
	 * @param required A flag indicating whether or not the attribute must be present.
	 */
	public AttrDefString(final String name, final Required required) {
		super(name, Namespace.NULL, required, Deprecation.NOT_DEPRECATED, null);
	}
}
