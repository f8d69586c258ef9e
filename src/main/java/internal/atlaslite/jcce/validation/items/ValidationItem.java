package internal.atlaslite.jcce.validation.items;

import internal.atlaslite.jcce.interfaces.base.HasBuildString;
import internal.atlaslite.jcce.validation.ValidationMessages;
import internal.atlaslite.jcce.xml.w3c.XMLBase;

/**
 * A rule checked against the element of an {@link XMLBase}.
 */
public interface ValidationItem extends HasBuildString {

	/**
	 * Checks the rule against the object's element.
	 *
	 * @param context the object being validated; it has an element
	 * @param messages where errors and warnings go
	 * @return the outcome
	 */
	public ValidationResultValue validate(XMLBase context, ValidationMessages messages);
}
