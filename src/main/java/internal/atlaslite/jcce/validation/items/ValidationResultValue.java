package internal.atlaslite.jcce.validation.items;

/**
 * The outcome of a {@link ValidationItem}; its kind is given by the subclass.
 */
public abstract class ValidationResultValue {

	private final ValidationValueString m_value;

	/**
	 * @param item the item that was checked
	 * @param value the value found, {@code null} when there was none
	 */
	protected ValidationResultValue(final ValidationItem item, final ValidationValueString value) {
		m_value = value;
	}

	/**
	 * @return the kind and the value, such as {@code ExistsButInvalid: abc}
	 */
	@Override public String toString() {
		return getClass().getSimpleName().substring(ValidationResultValue.class.getSimpleName().length()) + (null == m_value ? "" : ": " + m_value);
	}
}
