package internal.atlaslite.jcce.validation.items;

/**
 * A value found by validation, as the text it was written with.
 */
public class ValidationValueString {

	public ValidationValueString(final String value) {
	}
}
