package internal.atlaslite.jcce.validation.items;

/**
 * The outcome of a {@link ValidationItem}; its kind is given by the subclass.
 */
public abstract class ValidationResultValue {

	/**
	 * @param item the item that was checked
	 * @param value the value found, {@code null} when there was none
	 */
	protected ValidationResultValue(final ValidationItem item, final ValidationValueString value) {
	}
}
