package internal.atlaslite.jcce.validation;

import internal.atlaslite.jcce.validation.items.ValidationItem;

import java.util.Collection;

/**
 * An object that can check its own configuration and report the problems it finds.
 */
public interface HasValidation
{
	/**
	 * Validates this object, adding its errors and warnings to the messages.
	 *
	 * @param messages the messages to add to
	 */
	public void validate(ValidationMessages messages);

	/**
	 * @return the name that identifies this object in validation messages
	 */
	public String getValidationName();

	/**
	 * Adds the items to run against this object.
	 *
	 * @param items the collection to add to, may be {@code null}
	 * @return the same collection
	 */
	public Collection<ValidationItem> getValidationItems(Collection<ValidationItem> items);
}
