package internal.atlaslite.jcce.validation.items;

/**
 * The value is present but cannot be read, such as a number that is not one.
 */
public class ValidationResultValueExistsButInvalid extends ValidationResultValue {

	public ValidationResultValueExistsButInvalid(final ValidationItem item, final ValidationValueString value) {
		super(item, value);
	}
}
