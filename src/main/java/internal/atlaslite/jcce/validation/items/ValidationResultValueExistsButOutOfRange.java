package internal.atlaslite.jcce.validation.items;

/**
 * The value is present and readable but outside the allowed range.
 */
public class ValidationResultValueExistsButOutOfRange extends ValidationResultValue {

	public ValidationResultValueExistsButOutOfRange(final ValidationItem item, final ValidationValueString value) {
		super(item, value);
	}
}
