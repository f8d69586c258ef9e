package internal.atlaslite.jcce.validation.items;

/**
 * The value is present and valid.
 */
public class ValidationResultValueExistsAndValid extends ValidationResultValue {

	public ValidationResultValueExistsAndValid(final ValidationItem item, final ValidationValueString value) {
		super(item, value);
	}
}
