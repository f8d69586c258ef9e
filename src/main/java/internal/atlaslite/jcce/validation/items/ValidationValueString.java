package internal.atlaslite.jcce.validation.items;

/**
 * A value found by validation, as the text it was written with.
 */
public class ValidationValueString {

	private final String m_value;

	public ValidationValueString(final String value) {
		m_value = value;
	}

	public String getValue() {
		return m_value;
	}

	@Override public String toString() {
		return m_value;
	}
}
