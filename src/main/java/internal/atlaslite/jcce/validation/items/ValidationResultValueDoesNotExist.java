/*
 * Result for an item whose value is absent; it passes a null value.
 */
package internal.atlaslite.jcce.validation.items;

/**
 * The value is absent.
 */
public class ValidationResultValueDoesNotExist extends ValidationResultValue {

	public ValidationResultValueDoesNotExist(final ValidationItem item) {
		super(item, null);
	}
}
